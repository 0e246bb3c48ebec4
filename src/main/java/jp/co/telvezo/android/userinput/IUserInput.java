package jp.co.telvezo.android.userinput;

/**
 * Input injection that the remote-support engine uses for the operator's remote control.
 */
public interface IUserInput {
}
