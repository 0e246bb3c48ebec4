/*
 * Immutable pair of host name and company code that each task passes to the Client it builds.
 */
package jp.co.telvezo.oru.webapi;

/**
 * The reception web API server (its host name) and the company code sent with reservations.
 */
public class ServerConfig {
    private final String mHostName;
    private final String mCompanyCode;

    /**
     * Values are stored as given, with no check.
     */
    public ServerConfig(String hostName, String companyCode) {
        mHostName = hostName;
        mCompanyCode = companyCode;
    }

    public String getHostName() { return mHostName; }
    public String getCompanyCode() { return mCompanyCode; }
}
