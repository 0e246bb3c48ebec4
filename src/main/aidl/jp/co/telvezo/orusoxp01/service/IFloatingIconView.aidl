package jp.co.telvezo.orusoxp01.service;

/**
 * The floating icon shown while the control screen is hidden.
 */
interface IFloatingIconView {
    void start();
    void stop();
    void interrupt(boolean interrupt);
}
