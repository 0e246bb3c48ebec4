/*
 * Builds every Intent that this app passes between its screens, the remote support service and the
 * floating icon service, and reads those intents back. Extras and actions use private keys, so the
 * code that reads an intent must go through the matching getter or is...() method here. Screens
 * that replace an ended session use NEW_TASK together with CLEAR_TASK, and the resume intent uses
 * CLEAR_TOP and SINGLE_TOP so that the control screen is reused.
 */
package jp.co.telvezo.orusoxp01;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import jp.co.telvezo.oru.base.SessionState;
import jp.co.telvezo.orusoxp01.activity.ConnectActivity;
import jp.co.telvezo.orusoxp01.activity.InformationActivity;
import jp.co.telvezo.orusoxp01.activity.RemoteSupportControlActivity;
import jp.co.telvezo.orusoxp01.activity.ThankyouActivity;

/**
 * The intents that start the app's screens and services. A session state travels as one
 * serializable extra. Intents started from a service or the application context carry
 * FLAG_ACTIVITY_NEW_TASK.
 */
public class IntentFactory {

    /**
     * Public so that the end screen can read the log array under the same key.
     */
    public static final String EXTRA_OPERATION_LOG = "jp.co.telvezo.orusoxp01.extra.OPERATION_LOG";

    private static final String ACTION_CLEAR = "jp.co.telvezo.orusoxp01.action.CLEAR";
    private static final String ACTION_STOP_INTERRUPTED_VIEW =
            "jp.co.telvezo.orusoxp01.action.STOP_INTERRUPTED_VIEW";
    private static final String EXTRA_INTERRUPTED_WAIT = "jp.co.telvezo.orusoxp01.extra.INTERRUPTED_WAIT";
    private static final String EXTRA_SESSION_STATE = "jp.co.telvezo.orusoxp01.extra.SESSION_STATE";

    /**
     * ConnectActivity connecting with the given session state.
     * @param newTask true when started from outside an activity (a receiver or a service)
     */
    public static Intent createAutoReconnectIntent(Context context, SessionState state, boolean newTask) {
        Intent intent = new Intent(context, ConnectActivity.class)
                .putExtra(EXTRA_SESSION_STATE, state);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * The service's reconnect after a failed session: the state with the log given.
     */
    public static Intent createReconnectIntent(Context context, SessionState state, String[] operationLog) {
        // The state is rebuilt with the same end point, active function and permanent-acceptance
        // flag, but with the given log (Arrays.asList wraps the array). newTask is always true
        // because the caller is a service.
        return createAutoReconnectIntent(context, new SessionState(state.getEndPoint(),
                state.getActiveFunction(), state.getAcceptesRemoteControlPermanently(),
                Arrays.asList(operationLog)), true);
    }

    public static SessionState getSessionState(Intent intent) {
        // Returns null when the intent has no session state extra.
        return (SessionState) intent.getSerializableExtra(EXTRA_SESSION_STATE);
    }

    /**
     * The control screen in interrupt-wait mode. It replaces the screens of the ended session.
     */
    public static Intent createRemoteControlInterruptIntent(Context context) {
        // NEW_TASK together with CLEAR_TASK first empties the app's task, so back cannot return to
        // the screens of the ended session.
        return new Intent(context, RemoteSupportControlActivity.class)
                .putExtra(EXTRA_INTERRUPTED_WAIT, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    public static boolean isRemoteControlInterruptedWait(Intent intent) {
        // Defaults to false, so an ordinary start of the control screen is not in interrupt-wait
        // mode.
        return intent.getBooleanExtra(EXTRA_INTERRUPTED_WAIT, false);
    }

    /**
     * Brings the control screen back to the front, closing the screens above it, or opens it.
     */
    public static Intent createResumeIntent(Context context) {
        // With CLEAR_TOP plus SINGLE_TOP, a running control screen is kept and gets onNewIntent
        // instead of being recreated.
        return new Intent(context, RemoteSupportControlActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * The end screen with the operation log. It replaces the screens of the ended session.
     */
    public static Intent createThankyouIntent(Context context, String[] operationLog) {
        return new Intent(context, ThankyouActivity.class)
                .putExtra(EXTRA_OPERATION_LOG, operationLog)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * Tells FloatingIconViewService to remove its icon and stop.
     */
    public static Intent createStopInterruptedViewIntent(Context context) {
        // The action is what lets onStartCommand tell this stop request apart from an ordinary
        // start.
        return new Intent(ACTION_STOP_INTERRUPTED_VIEW, null, context, FloatingIconViewService.class);
    }

    static boolean isStopInterruptedViewIntent(Intent intent) {
        // A service can get a null intent in onStartCommand, so null counts as "not this action".
        return intent != null && ACTION_STOP_INTERRUPTED_VIEW.equals(intent.getAction());
    }

    /**
     * Tells OruService to clear the operation log, restore the wallpaper and stop.
     */
    public static Intent createClearIntent(Context context) {
        return new Intent(ACTION_CLEAR, null, context, OruService.class);
    }

    static boolean isClearIntent(Intent intent) {
        // Same null rule as isStopInterruptedViewIntent; OruService reaches this through its
        // isClearIntent override.
        return intent != null && ACTION_CLEAR.equals(intent.getAction());
    }

    /**
     * The information screen, which shows the same in interrupt-wait mode (interruptedWait).
     */
    public static Intent createRemoteSupportInformationIntent(Context context, boolean interruptedWait) {
        return new Intent(context, InformationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
