/*
 * Declares the remote-control cursor view: start() and stop() switch it, and show() draws a form
 * at x, y.
 */
package jp.co.telvezo.ore1.host.widget;

/**
 * What the operator's remote control shows on the device's screen: the operator's cursor, in
 * IPointView's terms. Each method returns false when it did nothing.
 */
public interface IInputView {
    boolean start();
    boolean stop();
    boolean show(int form, int x, int y);
}
