/*
 * Wraps the request text. toString returns that text unchanged, so logging the object or showing
 * it gives the text itself.
 */
package jp.co.telvezo.oru.peer;

/**
 * An escalation request as the operator's console words it; the text is handed to the escalated
 * session so that its operator sees where it comes from.
 */
public class EscalationRequest {
    private final String mText;

    EscalationRequest(String text) {
        mText = text;
    }

    @Override
    public String toString() {
        return mText;
    }
}
