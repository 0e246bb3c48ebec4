/*
 * Session for contexts that supply only a screen source. Input and power calls get do-nothing
 * objects, and closing stops the frame buffer.
 */
package jp.co.telvezo.oda;

import jp.co.telvezo.android.framebuffer.IFrameBuffer;
import jp.co.telvezo.android.userinput.IUserInput;

/**
 * A session of a context that has a frame buffer of its own and no input or power control.
 */
public class FrameBufferSession implements IOdaSession {
    private final IFrameBuffer mFrameBuffer;

    public FrameBufferSession(IFrameBuffer frameBuffer) {
        mFrameBuffer = frameBuffer;
    }

    @Override
    public IFrameBuffer getFrameBuffer() {
        return mFrameBuffer;
    }

    @Override
    public IUserInput getUserInput() {
        // A new do-nothing object is made on each call, so two calls give distinct instances.
        return new NullUserInput();
    }

    @Override
    public void close() {
        // Only stop() is called here; shutdown() is not.
        mFrameBuffer.stop();
    }

    @Override
    public IPowerManager getPowerManager() {
        return new NullPowerManager();
    }
}
