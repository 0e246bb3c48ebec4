/*
 * Runs a small set of allowed shell commands in a child process and polls their output, or opens
 * Android settings screens by shortcut id, and reports progress through ICallback. onExecuteStart
 * does one of three things: it starts the process, stores an immediate Result in the pending slot,
 * or fires a shortcut intent. The caller then polls onCheckExecuted again and again. That call
 * hands back the pending Result first; otherwise it reads at most one 1024-byte chunk of process
 * output and returns null until the process exits or runs past the timeout. Only one process runs
 * at a time, and the process, its stream and the output buffer are shared between the start and
 * poll calls and cleared together when a command finishes.
 */
package jp.co.telvezo.oru.peer;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import jp.co.telvezo.orcp1.host.SysInfo;

/**
 * Each instance owns its own running process and its own shortcut table, which is built once in
 * the constructor from the device SDK level.
 */
public class Command {
	private static final String TAG = "Command";

	
	/**
	 * onExecuteStarted fires once a command passes the allow-list check, before the busy check and
	 * the process start. onExecuteFinished fires when the process is cleared after a read failure,
	 * a normal exit or a timeout. onShortcutExecuted fires before a shortcut activity is started.
	 */
	public interface ICallback {
		void onExecuteStarted();
		void onExecuteFinished();
		void onShortcutExecuted();
	};
	
	/**
	 * Holds the fixed values that onGetVersion returns; because it is a non-static inner class, it
	 * can only be created through a Command instance.
	 */
	public class Version {
		private final String mIeVersion;
		private final int mOsBriefVersion;
		
		public Version(String ieVersion, int osBriefVersion) {
			mIeVersion = ieVersion;
			mOsBriefVersion = osBriefVersion;
		}
		
		public String getIeVersion() {
			return mIeVersion;
		}
		
		public int getOsBriefVersion() {
			return mOsBriefVersion;
		}
	}
	
	/**
	 * The outcome of one command. It is a non-static inner class because its constructor reads the
	 * enclosing Command's mCallbackProtocolEncoding, so every Result belongs to a Command.
	 */
	public class Result {
		private final boolean mIsExecuted;
		private final int mErrorCode;
		private final int mProcessExitCode;
		private final boolean mIsCommand;
		private final String mResult;
		
		/**
		 * Placeholder state: IsExecuted is false and both codes are -1. This is the only
		 * constructor that leaves IsExecuted false.
		 */
		public Result() {
			mIsExecuted = false;
			mErrorCode = -1;
			mProcessExitCode = -1;
			mIsCommand = false;
			mResult = null;
		}
		
		/**
		 * Any Result built with text is marked executed. Error code 0 with the process exit code
		 * means the command finished; -1/-1 with empty text marks a busy or failed start.
		 */
		public Result(int errorCode, int processExitCode, boolean isCommand, String result) {
			mIsExecuted = true;
			mErrorCode = errorCode;
			mProcessExitCode = processExitCode;
			mIsCommand = isCommand;
			
			String tmp;
			// When a protocol encoding name is available, the text is encoded to bytes in that
			// charset and decoded back, so characters the charset cannot represent come out as its
			// replacement character. A missing callback, a null name or an unknown charset all
			// keep the text as given.
			if (mCallbackProtocolEncoding == null) {
				tmp = result;
			} else {
				String pe = mCallbackProtocolEncoding.getProtocolEncoding();
				if (pe == null) {
					tmp = result;
				} else {
					try {
						tmp = new String(result.getBytes(pe), pe);
					} catch (UnsupportedEncodingException e) {
						tmp = result;
					}
				}
			}
			
			mResult = tmp;
		}
		
		public boolean IsExecuted() {
			return mIsExecuted;
		}
		public int getErrorCode() {
			return mErrorCode;
		}
		public int getProcessExitCode() {
			return mProcessExitCode;
		}
		public boolean IsCommand() {
			return mIsCommand;
		}
		public String getResult() {
			return mResult;
		}
	}
	
	/**
	 * Milliseconds (60 × 1000 = 60,000), counted with SystemClock.uptimeMillis from the moment the
	 * process starts, so time in deep sleep does not count.
	 */
	private static final long TIMEOUT = 60 * 1000;

	/**
	 * Collects output across polls; it is emptied when a command finishes so that the next command
	 * starts from nothing.
	 */
	private final StringBuilder mCommandResult = new StringBuilder();
	/**
	 * Reused read buffer. One poll reads at most 1024 bytes, so an output of 3000 bytes needs at
	 * least three polls before the exit can be reported.
	 */
	private final byte[] mCommandResultAtOnce = new byte[1024];
	/**
	 * Non-null exactly while a command is running. onCheckExecuted uses it to pick the polling
	 * path, and onExecuteStart uses it to refuse a second command.
	 */
	private Process mCommandProcess = null;
	private InputStream mCommandResultStream = null;
	/**
	 * One-slot result that the next onCheckExecuted returns and clears. A second immediate result
	 * set before that call replaces the first.
	 */
	private Result mPendingResult = null;
	/**
	 * Uptime in milliseconds recorded just after the process starts; the timeout is measured from
	 * here.
	 */
	private long mCommandStartTime = 0;
	
	private final ICallback mCallback;
	private final Context mContext;
	private final int mResIdNotPermitted;
	private final int mResIdTimeout;
	/**
	 * True when the Context is a Service. Shortcut intents then get FLAG_ACTIVITY_NEW_TASK,
	 * because an activity started from outside an activity context needs a new task.
	 */
	private final boolean mContextIsService;
	/**
	 * Maps each shortcut id to three strings: a kind, then either two action strings or a package
	 * and class name. createShortcutIntent reads it.
	 */
	private final Hashtable<String, String[]> mShortcutHashtable = new Hashtable<String, String[]>();
	private final SysInfo.CallbackProtocolEncoding mCallbackProtocolEncoding;

	public Command(Context context, ICallback callback, int resIdNotPermitted, int resIdTimeout) {
		this(context, callback, null, resIdNotPermitted, resIdTimeout);
	}
	
	/**
	 * A null context or callback is rejected at once. A null protocol encoding is allowed and
	 * leaves Result text unchanged.
	 */
	public Command(Context context, ICallback callback, SysInfo.CallbackProtocolEncoding callbackProtocolEncoding, int resIdNotPermitted, int resIdTimeout) {
		if (context == null) {
			throw new IllegalArgumentException("context must be not null.");
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback must be not null.");
		}
		
		mContext = context;
		mCallback = callback;
		mCallbackProtocolEncoding = callbackProtocolEncoding;
		mResIdNotPermitted = resIdNotPermitted;
		mResIdTimeout = resIdTimeout;
		mContextIsService = (mContext instanceof Service);
		
		initializeShortcutHashtable();
	}

	void onInitialized() {
	}

	/**
	 * Always returns the same constants, whatever device it runs on.
	 */
	Version onGetVersion() {
		int     osVersionCode = 393216006;
		String  ieVersion     = "8.0";
		return new Version(ieVersion, osVersionCode);
	}
	
	/**
	 * wantsResult chooses between a shell command whose output is collected by later polls and a
	 * shortcut launch that returns nothing.
	 */
	void onExecuteStart(String command, boolean wantsResult) {
		Log.d("Command.onExecuteStart()", "command = " + command + ", wantsResult = " + wantsResult);
		
		if (wantsResult) {
			// The command is split on single spaces, and only the first token is checked against
			// the allow-list. So "ping -c 1 host" passes, while a leading space gives an empty
			// first token and is refused. A refusal is queued as a Result with the not-permitted
			// message and exit code -1.
			String [] commandString = command.split(" ");
			if (!isCommandPermitted(commandString[0])) {
				mPendingResult = new Result(0, -1, true, mContext.getString(mResIdNotPermitted));
			} else {
				mCallback.onExecuteStarted();

				// Only one process may run at a time. A second request while one runs gets an
				// error Result (-1, -1), and the running command carries on.
				if (mCommandProcess != null) {
					Log.e(TAG, String.format("command is still runnning. ignore '%s'.", command));
					mPendingResult = new Result(-1, -1, true, "");
				} else {
					// The tokens go to ProcessBuilder directly, with no shell, so quotes or pipes
					// are passed as literal arguments. Only standard output is read, because
					// stderr is not merged by default.
					ProcessBuilder pb = new ProcessBuilder(command.split(" "));
					
					try {
						mCommandProcess = pb.start();
						mCommandResultStream = mCommandProcess.getInputStream();
						mCommandStartTime = SystemClock.uptimeMillis();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						mPendingResult = new Result(-1, -1, true, "");
					}
				}
			}
		} else {
			// Shortcut path: the command string is used as a key of mShortcutHashtable.
			Log.v(TAG, String.format("onExecuteStart(%s, %s)", command, String.valueOf(wantsResult)));
			
			mCallback.onShortcutExecuted();
			
			// An unknown id makes the lookup return null. The NullPointerException that follows in
			// createShortcutIntent is caught here and only logged, as is a missing activity.
			try {
				mContext.startActivity(createShortcutIntent(command));
			} catch (ActivityNotFoundException ane) {
				Log.e(TAG, "startActivity():" + ane);
			} catch (NullPointerException npe) {
				Log.e(TAG, npe.toString());
			}
		}
	}
	
	/**
	 * The poll entry point. Null means nothing to report yet, so the caller must keep calling
	 * until a Result arrives. An immediate result always wins, so a refusal or a start failure is
	 * reported before any polling.
	 */
	Result onCheckExecuted() {
		Result result = null;
		
		if (mPendingResult != null) {
			result = mPendingResult;
			mPendingResult = null;
		} else if (mCommandProcess != null) {
			result = onCheckExecutedForCommand();
		} else {
			result = onCheckExecutedForIntent();
		}
		
		return result;
	}

	/**
	 * Each call does one step: it reads one chunk, or finishes on exit, or finishes on timeout. A
	 * call that reads a chunk returns null even if the process has already exited, so the final
	 * Result comes on a later call once the stream is drained.
	 */
	private Result onCheckExecutedForCommand() {
		Result result = null;
		
		int readLength = 0;
		// Taken before the stream is checked, so output written just before the exit is still read.
		boolean terminated = isCommandProcessTerminated();

		try {
			// Checking available() keeps the read from blocking the poll; when nothing is
			// buffered, readLength stays 0.
			if(mCommandResultStream.available() > 0) {
				readLength = mCommandResultStream.read(mCommandResultAtOnce);
			}
		} catch (IOException e) {
			// A read failure ends the command: the process is destroyed, the state is cleared, and
			// the output so far is returned with exit code 0.
			Log.e(TAG, "failed to read command result." + e.toString());
			String commandResult = mCommandResult.toString();
			mCommandResult.delete(0, mCommandResult.length());
			mCommandProcess.destroy();
			mCommandProcess = null;
			mCommandResultStream = null;
			mCallback.onExecuteFinished();
			return new Result(0, 0, true, commandResult);
		}
		if (readLength > 0) {
			String body = new String(mCommandResultAtOnce, 0, readLength);
			mCommandResult.append(body);
		} else if (terminated) {
			// Example: a process prints 100 bytes and exits. The first poll appends them and
			// returns null; the second finds nothing available and the process terminated, and
			// returns Result(0, exit code, text).
			int exitcode = mCommandProcess.exitValue();
			// The process has exited, so this only closes its streams.
			mCommandProcess.destroy();
			
			String commandResult = mCommandResult.toString();
			if (mCommandResult.length() > 0) {
				mCommandResult.delete(0, mCommandResult.length());
			}
			mCommandProcess = null;
			mCommandResultStream = null;
			
			mCallback.onExecuteFinished();
			
			result = new Result(0, exitcode, true, commandResult);
		} else if (SystemClock.uptimeMillis() > mCommandStartTime + TIMEOUT) {
			// Partial output is thrown away; the timeout message replaces it and exit code -1 is
			// reported.
			if (mCommandResult.length() > 0) {
				mCommandResult.delete(0, mCommandResult.length());
			}
			
			mCommandProcess.destroy();
			
			try {
				mCommandResultStream.close();
			} catch (IOException e) {
				Log.e(TAG, "failed to close mCommandResultStream." + e.toString());
			}
			
			mCommandProcess = null;
			mCommandResultStream = null;
			
			mCallback.onExecuteFinished();
			
			result = new Result(0, -1, true, mContext.getString(mResIdTimeout));
		}
		
		return result;
	}

	private Result onCheckExecutedForIntent() {
		Log.v(TAG, "onCheckExecuted()");
		return new Result(0, 0, true, "result test");
	}

	/**
	 * exitValue throws IllegalThreadStateException while the process is still running, which gives
	 * a check that does not block. Having no process at all counts as terminated.
	 */
	private boolean isCommandProcessTerminated() {
		boolean result = true;

		if (mCommandProcess != null) {
			try {
				mCommandProcess.exitValue();
			} catch (IllegalThreadStateException e) {
				result = false;
			}
		}

		return result;
	}
	
	/**
	 * For "ACTION" entries, setAction overrides the action given to the constructor, so the action
	 * that takes effect is shortcut[2]; for "[ANDROID]SoundSettings" that is
	 * "android.settings.SOUND_SETTINGS". Any other kind builds an explicit ACTION_MAIN intent for
	 * package shortcut[1] and class shortcut[2].
	 */
	private Intent createShortcutIntent(String shortcutId) throws NullPointerException { 
		Intent intent = null;
		
		String[] shortcut = mShortcutHashtable.get(shortcutId); 
		
		if (shortcut[0].equals("ACTION")) {
			intent = new Intent(shortcut[1]);
			if (mContextIsService)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.setAction(shortcut[2]);
		} else {
			Intent rootIntent = new Intent(Intent.ACTION_MAIN);
			if (mContextIsService)
				rootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent = rootIntent.setClassName(shortcut[1], shortcut[2]);
		} 
		
		return intent; 
	} 
	
    /**
     * Every SDK range gets the same fourteen ids. The ranges differ only in LanguageSettings and
     * VoiceInputOutputSettings: settings actions from O on, one combined settings activity from
     * HONEYCOMB up to O, and separate activities below HONEYCOMB.
     */
    private void initializeShortcutHashtable() { 

    	// Build.VERSION.SDK holds the SDK level as a string, so it is parsed before comparing it
    	// with VERSION_CODES.
    	int sdkInt = Integer.parseInt(android.os.Build.VERSION.SDK);
    	Log.d("Command.initializeShortcutHashtable()", "sdkInt = " + sdkInt);
    	
    	if (sdkInt >= Build.VERSION_CODES.O) {
	       mShortcutHashtable.put( "[ANDROID]WirelessSettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.WIRELESS_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]CallFeaturesSetting"
	    								, new String[] { "CATEGORY", "com.android.phone", "com.android.phone.CallFeaturesSetting" } );
	       mShortcutHashtable.put( "[ANDROID]SoundSettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SOUND_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]DisplaySettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DISPLAY_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]SecuritySettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SECURITY_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]ApplicationSettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.APPLICATION_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]ManageAccountsSettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SYNC_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]PrivacySettings"
				 				 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.PRIVACY_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]Memory"
				 				 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.INTERNAL_STORAGE_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]LanguageSettings"
				 				 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.LOCALE_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]VoiceInputOutputSettings"
				 				 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.VOICE_INPUT_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]AccessibilitySettings"
				 				 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.ACCESSIBILITY_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]DateTimeSettings"
								 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DATE_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]DeviceInfoSettings"
								 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DEVICE_INFO_SETTINGS" } );
    	} else if (sdkInt >= Build.VERSION_CODES.HONEYCOMB && sdkInt < Build.VERSION_CODES.O) {
	       mShortcutHashtable.put( "[ANDROID]WirelessSettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.WIRELESS_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]CallFeaturesSetting"
	    								, new String[] { "CATEGORY", "com.android.phone", "com.android.phone.CallFeaturesSetting" } );
	       mShortcutHashtable.put( "[ANDROID]SoundSettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SOUND_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]DisplaySettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DISPLAY_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]SecuritySettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SECURITY_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]ApplicationSettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.APPLICATION_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]ManageAccountsSettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SYNC_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]PrivacySettings"
				 				 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.PRIVACY_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]Memory"
				 				 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.INTERNAL_STORAGE_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]LanguageSettings"
				 				 	, new String[] { "CATEGORY", "com.android.settings", "com.android.settings.Settings$InputMethodAndLanguageSettingsActivity" } );
	       mShortcutHashtable.put( "[ANDROID]VoiceInputOutputSettings"
				 				 	, new String[] { "CATEGORY", "com.android.settings", "com.android.settings.Settings$InputMethodAndLanguageSettingsActivity" } );
	       mShortcutHashtable.put( "[ANDROID]AccessibilitySettings"
				 				 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.ACCESSIBILITY_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]DateTimeSettings"
								 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DATE_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]DeviceInfoSettings"
								 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DEVICE_INFO_SETTINGS" } );
    	} else {
	       mShortcutHashtable.put( "[ANDROID]WirelessSettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.WIRELESS_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]CallFeaturesSetting"
	    								, new String[] { "CATEGORY", "com.android.phone", "com.android.phone.CallFeaturesSetting" } );
	       mShortcutHashtable.put( "[ANDROID]SoundSettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SOUND_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]DisplaySettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DISPLAY_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]SecuritySettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SECURITY_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]ApplicationSettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.APPLICATION_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]ManageAccountsSettings"
	    								, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SYNC_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]PrivacySettings"
				 				 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.PRIVACY_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]Memory"
				 				 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.INTERNAL_STORAGE_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]LanguageSettings"
				 				 	, new String[] { "CATEGORY", "com.android.settings", "com.android.settings.LanguageSettings" } );
	       mShortcutHashtable.put( "[ANDROID]VoiceInputOutputSettings"
				 				 	, new String[] { "CATEGORY", "com.android.settings", "com.android.settings.VoiceInputOutputSettings" } );
	       mShortcutHashtable.put( "[ANDROID]AccessibilitySettings"
				 				 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.ACCESSIBILITY_SETTINGS" } );	    
	       mShortcutHashtable.put( "[ANDROID]DateTimeSettings"
								 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DATE_SETTINGS" } );
	       mShortcutHashtable.put( "[ANDROID]DeviceInfoSettings"
								 	, new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DEVICE_INFO_SETTINGS" } );
    	}
    } 
    
	void onClosed() {
	}

	/**
	 * Exact, case-sensitive match against a fixed list, so "Ping" or "/system/bin/ping" is
	 * refused.
	 */
	private boolean isCommandPermitted(String command) {
		final String[] PERMITTED_COMMANDS = {
			"netcfg"
			, "ifconfig"
			, "netstat"
			, "ping"
			, "route"
		};

		boolean result = false;

		for (String permittedCommand : PERMITTED_COMMANDS) {
			if (command.equals(permittedCommand)) {
				result = true;
				break;
			}
		}

		return result;
	}
}
