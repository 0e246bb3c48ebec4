/*
 * Declares the pointer view: switched by start() and stop(), placed by show(), moved by move(),
 * hidden by hide().
 */
package jp.co.telvezo.ore1.host.widget;

/**
 * The operator's pointer over the screen, in one of several forms. Coordinates are screen
 * coordinates. Each method returns false when it did nothing.
 */
public interface IPointView {
    boolean start();
    boolean stop();
    boolean show(int form, int x, int y);
    boolean hide();
    boolean move(int x, int y);
}
