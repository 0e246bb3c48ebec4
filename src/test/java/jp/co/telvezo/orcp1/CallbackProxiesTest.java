/*
 * Checks four engine callback proxies with one reflective routine, so it needs no knowledge of
 * each interface's methods. check makes a handle, fires onCreate, then calls every other interface
 * method three times: with no delegate, after setting a recording delegate, and after replacing
 * that delegate with a second. It compares what each recorder saw with the expected call strings.
 * Recorders are dynamic proxies that log each call as its name followed by its arguments, which is
 * the same form invoke returns. Finally onDestroy must reach the current delegate and clear the
 * handle.
 */
package jp.co.telvezo.orcp1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import jp.co.telvezo.orcp1.common.Filex;
import jp.co.telvezo.orcp1.common.FilexCallbackProxy;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.common.RtcCallbackProxy;
import jp.co.telvezo.orcp1.host.Input;
import jp.co.telvezo.orcp1.host.InputCallbackProxy;
import jp.co.telvezo.orcp1.host.Textchat;
import jp.co.telvezo.orcp1.host.TextchatCallbackProxy;

/**
 * The engine's callbacks reach the delegate set at that moment, are dropped while none is
 * set, and the proxy keeps the engine's handle from onCreate to onDestroy.
 */
public class CallbackProxiesTest {

    @Test
    public void forwardsToCurrentDelegateDropsWithoutAndKeepsHandle() throws Exception {
        check(new RtcCallbackProxy(), Rtc.ICallback.class, Rtc.class);
        check(new FilexCallbackProxy(), Filex.ICallback.class, Filex.class);
        check(new InputCallbackProxy(), Input.ICallback.class, Input.class);
        check(new TextchatCallbackProxy(), Textchat.ICallback.class, Textchat.class);
    }

    private static void check(Object proxy, Class<?> iface, Class<?> handleClass) throws Exception {
        // The engine makes handles through their private (long objectId) constructor.
        Constructor<?> c = handleClass.getDeclaredConstructor(long.class);
        // 1L is an arbitrary id; the handle is only compared by identity.
        c.setAccessible(true);
        Object handle = c.newInstance(1L);
        // getMethod with the interface type requires setCallback to be public and declared with
        // exactly that parameter type.
        Method setCallback = proxy.getClass().getMethod("setCallback", iface);
        Method getHandle = proxy.getClass().getMethod("getHandle");

        // onCreate is the call that hands the proxy its handle, as the getHandle check right after
        // shows.
        invoke(proxy, iface, "onCreate", handle);
        assertSame(handle, getHandle.invoke(proxy));
        // This round runs with no delegate. Its strings are still what a delegate would record,
        // since invoke and recorder format calls alike.
        List<String> expected = fireEvents(proxy, iface, handle);
        List<String> first = new ArrayList<String>();
        setCallback.invoke(proxy, recorder(iface, first));
        assertTrue("dropped, not queued", first.isEmpty());

        assertEquals(expected, fireEvents(proxy, iface, handle));
        // first holds exactly one round, so the round fired before any delegate was set was
        // dropped, not delivered late.
        assertEquals(expected, first);
        List<String> second = new ArrayList<String>();
        setCallback.invoke(proxy, recorder(iface, second));
        fireEvents(proxy, iface, handle);
        assertEquals(expected, second);
        // first did not grow after the delegate was replaced, so calls reach only the current
        // delegate.
        assertEquals(expected.size(), first.size());

        assertSame(handle, getHandle.invoke(proxy));
        // onDestroy is forwarded too and must be the last call the second recorder saw; after it
        // getHandle returns null.
        String destroyed = invoke(proxy, iface, "onDestroy", handle);
        assertNull(getHandle.invoke(proxy));
        assertEquals(destroyed, second.get(second.size() - 1));
    }

    /** Calls every callback but onCreate and onDestroy; returns what a delegate should see. */
    private static List<String> fireEvents(Object proxy, Class<?> iface, Object handle)
            throws Exception {
        List<String> calls = new ArrayList<String>();
        for (Method m : iface.getMethods()) {
            // onCreate and onDestroy are left out because they set and clear the handle the other
            // checks rely on.
            if (!m.getName().equals("onCreate") && !m.getName().equals("onDestroy")) {
                calls.add(invoke(proxy, iface, m.getName(), handle));
            }
        }
        return calls;
    }

    private static String invoke(Object proxy, Class<?> iface, String name, Object handle)
            throws Exception {
        for (Method m : iface.getMethods()) {
            // The first method with a matching name is the one called.
            if (m.getName().equals(name)) {
                Class<?>[] types = m.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // A parameter that accepts the handle gets it; this is tried first, so an
                    // Object parameter also gets the handle. Other types get values tied to their
                    // position: ints 7 + i and longs 100 + i, so an int in second place is 8, plus
                    // true, "message", or null.
                    args[i] = types[i].isInstance(handle) ? handle
                            : types[i] == int.class ? (Object) (7 + i)
                            : types[i] == long.class ? (Object) (100L + i)
                            : types[i] == boolean.class ? (Object) Boolean.TRUE
                            : types[i] == String.class ? "message" : null;
                }
                m.invoke(proxy, args);
                return name + Arrays.deepToString(args);
            }
        }
        // A name missing from the interface fails the test with that name.
        throw new AssertionError(name);
    }

    private static Object recorder(Class<?> iface, final List<String> calls) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface },
                (p, m, args) -> {
                    // A no-argument call arrives with args null; an empty array makes the string
                    // "name[]", matching invoke's output.
                    calls.add(m.getName() + Arrays.deepToString(args == null ? new Object[0] : args));
                    // Returning null suits void callbacks; a callback returning a primitive would
                    // fail on unboxing null.
                    return null;
                });
    }
}
