/*
 * Polls a condition while running the main looper, so that work background threads post to the
 * main thread gets done; fails with "timed out" after 10 s of wall time, sleeping 20 ms between
 * checks.
 */
package jp.co.telvezo.orusoxp01.activity;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Runs the main looper while background threads work, until a condition holds (10 s at most). */
final class Idle {
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
