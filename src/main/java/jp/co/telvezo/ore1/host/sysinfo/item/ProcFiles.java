/*
 * Reads small text files line by line for the item classes. read() returns every line, and field()
 * builds on it to pick the value of a "name : value" line. Neither throws for an unreadable file:
 * the failure is logged and an empty list or null comes back.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Reads the text files of /proc and /sys the items show. */
final class ProcFiles {
    private static final String TAG = "ProcFiles";

    private ProcFiles() {
    }

    /** The lines of path; none when it cannot be read. */
    static List<String> read(String path) {
        List<String> lines = new ArrayList<String>();
        // try-with-resources closes the reader even when readLine fails part way; lines read
        // before the failure stay in the result.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        catch (IOException e) {
            Log.d(TAG, e.toString());
        }
        return lines;
    }

    /** The value of the first "name : value" line of path whose name is one of names, in their order; null when none. */
    static String field(String path, String... names) {
        List<String> lines = read(path);
        // The outer loop runs over names, so an earlier name wins even when a later one appears
        // first in the file. E.g. names ("a", "b") over lines "b : 1" and "a : 2" give "2".
        for (String name : names) {
            for (String line : lines) {
                int colon = line.indexOf(':');
                // colon > 0 skips lines with no colon or with nothing before it. The name is
                // trimmed, so "a   : 2" matches "a".
                if (colon > 0 && line.substring(0, colon).trim().equals(name)) {
                    return line.substring(colon + 1).trim();
                }
            }
        }
        return null;
    }
}
