package jp.co.telvezo.oda;

/**
 * One way of reaching the device's screen, input and power (ODA): enterprise API, system app,
 * remote-control service. The app takes the first one that is available.
 */
public interface IOdaContext {
    /**
     * A new session with everything the engine needs; call only when isAvailable().
     */
    IOdaSession create();

    /**
     * True when what this context needs holds on this device.
     */
    boolean isAvailable();
}
