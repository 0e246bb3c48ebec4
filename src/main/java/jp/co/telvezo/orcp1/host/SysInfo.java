/*
 * Namespace for the system information contracts: items as key and value strings, a provider that
 * returns them per category as arrays, and a source for the console's encoding.
 */
package jp.co.telvezo.orcp1.host;

/**
 * The types of the system information push: the app provides items, the engine sends them.
 */
public class SysInfo {

    /**
     * Holds only nested types and cannot be instantiated.
     */
    private SysInfo() {
    }

    /** One key and value; the key carries its category ("NN//name"). */
    public interface IItem {
        String getKey();
        String getValue();
    }

    /** Gives the engine the items. */
    public interface IProvider {
        /** The items of a category as {key, value} pairs, or null for an unknown category. */
        String[][] collect(byte id);
    }

    /** Told about the push by the engine. */
    public interface ICallback {
    }

    /** The character encoding the operator's console expects, or null for none. */
    public interface CallbackProtocolEncoding {
        String getProtocolEncoding();
    }
}
