package jp.co.telvezo.ore1.host.widget;

/**
 * An overlay on which the operator draws. Coordinates are screen coordinates. Each method returns
 * false when it did nothing.
 */
public interface IPaintView {
    /** Removes the overlay for good. */
    boolean close();
    /** Shows the overlay. */
    boolean start();
    /** Hides the overlay. */
    boolean stop();
    /** Begins a stroke. */
    boolean press(int x, int y);
    /** Continues the stroke. */
    boolean move(int x, int y);
    /** Ends the stroke. */
    boolean release(int x, int y);
    /** Erases all strokes. */
    boolean clear();
}
