/*
 * Immutable result of a reserve call whose public final fields are read directly. ReserveTask
 * hands it to its callback on success, or on an abort that came after the reservation was made.
 */
package jp.co.telvezo.oru.webapi;

/**
 * A reservation: the cookie that names it in later calls, the receipt number the user reads to the
 * operator, and the page the server sent with it (may be null).
 */
public class ReserveResult {
    public final String cookie;
    public final String receiptNumber;
    public final String html;

    /**
     * Values are stored as given; nothing checks them.
     */
    public ReserveResult(String cookie, String receiptNumber, String html) {
        this.cookie = cookie;
        this.receiptNumber = receiptNumber;
        this.html = html;
    }
}
