/*
 * Per-session access to the frame buffer, the input and the power control.
 */
package jp.co.telvezo.oda;

import jp.co.telvezo.android.framebuffer.IFrameBuffer;
import jp.co.telvezo.android.userinput.IUserInput;

/**
 * What one remote-support session uses of the device. Never returns null.
 */
public interface IOdaSession {
    IFrameBuffer getFrameBuffer();
    IUserInput getUserInput();
    void close();
    IPowerManager getPowerManager();
}
