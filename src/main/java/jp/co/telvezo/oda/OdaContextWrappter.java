/*
 * Static selection over an ordered array of contexts, in which earlier entries take priority.
 */
package jp.co.telvezo.oda;

/**
 * Choosing among the contexts, in the order given.
 */
public class OdaContextWrappter {

    private OdaContextWrappter() {
    }

    /**
     * @return the first available context, or null when none is
     */
    public static IOdaContext findFirstAvailable(IOdaContext[] contexts) {
        // Null entries are skipped and an empty array gives null. A null array throws
        // NullPointerException.
        for (IOdaContext context : contexts) {
            if (context != null && context.isAvailable()) {
                return context;
            }
        }
        return null;
    }

    /**
     * Runs the same scan and only reports whether it found a context.
     */
    public static boolean hasAvailable(IOdaContext[] contexts) {
        return findFirstAvailable(contexts) != null;
    }
}
