/*
 * Operations the engine calls on a screen source. getMonitorInfo() and start() report through the
 * caller's FrameBufferInfo rather than through the return value.
 */
package jp.co.telvezo.android.framebuffer;

/**
 * The screen as the remote-support engine reads it. Every int method returns 0 on success;
 * update() returns 7 when the screen size differs from the one start() reported, so the engine
 * starts again.
 */
public interface IFrameBuffer {
    int connect();
    int shutdown();
    int setScale(double scale);
    int getMonitorInfo(int monitorIndex, FrameBufferInfo outInfo);
    int start(int monitorIndex, FrameBufferInfo outInfo);
    int stop();
    int update();
}
