/*
 * Answers the engine's per-category requests from registered iterators. collect() rewinds the
 * iterator for the id and drains it into key and value pairs. It polls when an item is not ready
 * yet and passes each value through the console's encoding. setRoles() only forwards the console's
 * roles to the app's callback.
 */
package jp.co.telvezo.ore1.host.sysinfo;

import android.util.Log;
import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.orcp1.host.SysInfo;

/**
 * Gives the engine the system information items. Each iterator is registered under the category
 * id the engine asks for (OruServiceBase: 0 os, 1 hardware, 2 network, 3 installed apps,
 * 4 running apps); the id is also the "NN//" prefix of the items' keys.
 */
public class SysInfoAdaptor implements SysInfo.IProvider {
    private static final String TAG = "SysInfoAdaptor";
    /** How long collect waits before asking an iterator still collecting again. */
    private static final long POLL_MS = 20;

    public interface ICallback {
        void onRoles(String[] roles);
    }

    private final ICallback mCallback;
    private final SysInfo.CallbackProtocolEncoding mProtocolEncoding;
    /**
     * Keyed by the byte id widened to int. add() with an id already present replaces its iterator.
     */
    private final SparseArray<IItemIterator> mIterators = new SparseArray<IItemIterator>();

    public SysInfoAdaptor(ICallback callback, SysInfo.CallbackProtocolEncoding protocolEncoding) {
        super();
        mCallback = callback;
        mProtocolEncoding = protocolEncoding;
    }

    public void add(byte id, IItemIterator iterator) {
        mIterators.put(id, iterator);
    }

    /** Engine side: the roles the console announced (e.g. "Unicode"). */
    public void setRoles(String[] roles) {
        mCallback.onRoles(roles);
    }

    /**
     * Engine side: lists the category id from the start and returns its items as {key, value}
     * pairs, the values passed through the protocol encoding. Waits for items still being
     * collected. Null for an id with no iterator.
     */
    @Override
    public synchronized String[][] collect(byte id) {
        IItemIterator iterator = mIterators.get(id);
        if (iterator == null) {
            return null;
        }
        List<String[]> items = new ArrayList<String[]>();
        // Its result is ignored: a false update() still lists whatever the iterator then reports.
        iterator.update();
        while (iterator.hasNext()) {
            SysInfo.IItem item = iterator.next();
            // A null item while hasNext() is still true means the item is not collected yet, so
            // the loop waits 20 ms and asks again. The loop ends only when hasNext() turns false
            // or the thread is interrupted.
            if (item != null) {
                items.add(new String[] { item.getKey(), encode(item.getValue()) });
                continue;
            }
            try {
                Thread.sleep(POLL_MS);
            }
            catch (InterruptedException e) {
                // Interruption stops the listing and restores the interrupt flag for the caller.
                // The items gathered so far are returned.
                iterator.abort();
                Thread.currentThread().interrupt();
                break;
            }
        }
        return items.toArray(new String[items.size()][]);
    }

    /** Makes text safe inside a double-quoted attribute value, as in label="...". */
    public static String escape(String text) {
        // & goes first so the entities added after it are not escaped again: a"<b becomes
        // a&quot;&lt;b.
        return text.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    private String encode(String value) {
        String pe = mProtocolEncoding.getProtocolEncoding();
        // No console encoding, or a null value, passes the value through unchanged; the encoding
        // is asked again for every item.
        if (pe == null || value == null) {
            return value;
        }
        try {
            // Encodes and decodes with the console's charset, so the value holds only what that
            // charset can carry.
            return new String(value.getBytes(pe), pe);
        }
        catch (UnsupportedEncodingException e) {
            // An unknown charset name leaves the value unchanged.
            Log.d(TAG, e.toString());
            return value;
        }
    }
}
