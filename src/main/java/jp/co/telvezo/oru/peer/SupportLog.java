/*
 * Appends each line the operator writes to a log file under the app's files directory. A separate
 * file name is chosen at construction when the session is an escalation. Each write opens the file
 * in append mode, writes the line plus a newline as UTF-8, and closes the file again.
 */
package jp.co.telvezo.oru.peer;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The support log the operator writes on the device, appended to a file in the app's files
 * directory; an escalated session writes to a file of its own.
 */
public class SupportLog {
    private static final String TAG = "SupportLog";
    private static final String FILE_NAME = "support.log";
    private static final String ESCALATION_FILE_NAME = "support-escalation.log";

    private final File mFile;

    public SupportLog(Context context, boolean escalating) {
        if (context == null) {
            throw new IllegalArgumentException("context must be not null.");
        }
        mFile = new File(context.getFilesDir(), escalating ? ESCALATION_FILE_NAME : FILE_NAME);
    }

    void onWritten(String line) {
        // The file is opened anew for each line and closed by try-with-resources. An IOException
        // is only logged, so that line is lost and the caller is not told.
        try (FileOutputStream out = new FileOutputStream(mFile, true)) {
            out.write((line + "\n").getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }
}
