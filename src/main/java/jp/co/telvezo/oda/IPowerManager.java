package jp.co.telvezo.oda;

/**
 * Power control (such as a reboot) of the device, when the context can do it.
 */
public interface IPowerManager {
}
