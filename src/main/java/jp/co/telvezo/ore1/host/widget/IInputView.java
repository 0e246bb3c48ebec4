package jp.co.telvezo.ore1.host.widget;

/**
 * What the operator's remote control shows on the device's screen.
 */
public interface IInputView {
}
