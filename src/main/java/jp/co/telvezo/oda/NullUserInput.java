package jp.co.telvezo.oda;

import jp.co.telvezo.android.userinput.IUserInput;

/**
 * For a context that cannot inject input: does nothing.
 */
public class NullUserInput implements IUserInput {
}
