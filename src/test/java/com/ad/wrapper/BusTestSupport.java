/*
 * Helpers that let bus work finish inside Robolectric tests, whose main looper runs tasks only
 * when idled. await polls a condition while idling the looper, and settle sleeps once and then
 * idles. KEYS is a minimal keys JSON with no ad nets.
 */
package com.ad.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Lets the ad bus and its threads run: the main looper is paused under Robolectric.
 */
public final class BusTestSupport {

    public static final String KEYS = "{\"ad_nets\":{\"interstitial\":[],\"native\":[],\"rewarded_video\":[],\"banner\":[]},"
            + "\"orientation\":\"landscape\",\"inner_id\":\"android.YOUR_APP_ID.google-play\",\"platform\":\"android\","
            + "\"gdpr_support\":\"none\",\"versions\":{},\"project_type\":\"unity\"}";

    private BusTestSupport() {
    }

    /** Idles the main looper until the condition holds or ten seconds pass; returns the condition. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds. Each round sleeps first so background threads
        // can post work before the looper is drained.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop so the caller asserts on the final state rather than on how
        // the loop ended.
        return condition.getAsBoolean();
    }

    /** Gives subscriptions made on the computation scheduler time to settle. */
    public static void settle() throws InterruptedException {
        // 300 ms is a fixed wait with no condition; tests that need a result use await.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
