package jp.co.telvezo.oda;

/**
 * For a context that cannot control the power: does nothing.
 */
public class NullPowerManager implements IPowerManager {
}
