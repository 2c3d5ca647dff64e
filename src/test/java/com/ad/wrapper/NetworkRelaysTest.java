/*
 * Checks the relays that turn network events for interstitial, rewarded and flex into load and
 * show requests. startNetworks starts a PromoGameActivity and publishes each net's _init. It waits
 * for the first loads, then pauses and resumes twice until the interstitial relay issues a load
 * tagged @OnResume. Tests then publish network outcomes such as loaded, shown, closed or failed.
 * They watch bus.last and bus.value for the requests and readiness flags that follow.
 */
package com.ad.wrapper;

import static com.ad.crosspromo.PromoTestSupport.APP_KEYS;
import static com.ad.crosspromo.PromoTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ad.crosspromo.PromoGameActivity;
import com.ad.crosspromo.PromoTestSupport;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class NetworkRelaysTest {

    /**
     * Each name is both the prefix of a network event and the middle of its load_<name>_network
     * request.
     */
    private static final String[] NETS = {"interstitial", "rewarded", "flex"};

    private final PromoTestSupport bus = new PromoTestSupport();

    @After
    public void tearDown() {
        bus.stop();
    }

    private ActivityController<PromoGameActivity> startNetworks() throws Exception {
        ActivityController<PromoGameActivity> game = bus.start(APP_KEYS);
        for (String net : NETS) {
            Rx.publish(net + "_init", "network");
        }
        for (String net : NETS) {
            // Every init must produce a load request before the resume cycles begin.
            assertTrue(await(() -> bus.last("load_" + net + "_network") != null));
        }
        // The interstitial relay loads for the activity last resumed; the first resume it sees may
        // only give it that activity.
        game.pause().resume();
        PromoTestSupport.settle();
        // Cleared between the two resumes so the final check sees only the load from the second
        // one.
        bus.events.clear();
        game.pause().resume();
        assertTrue(await(() -> bus.last("load_interstitial_network") != null
                && bus.last("load_interstitial_network").get("sender").toString().endsWith("@OnResume")));
        return game;
    }

    @Test
    public void relaysTurnANetworksInitIntoLoadsAndShows() throws Exception {
        ActivityController<PromoGameActivity> game = startNetworks();

        Rx.publish("show_flex", "game");
        assertTrue(await(() -> bus.last("show_flex_network") != null));
        Rx.publish("rewarded_loaded", "network");
        assertTrue(await(() -> Boolean.TRUE.equals(bus.value("rewarded_ready"))));
        // A promo rewarded closing leaves the loaded network video ready.
        bus.events.clear();
        // Closing a promo rewarded publishes rewarded_ready again, and it must stay true because a
        // network video is still loaded.
        Rx.publish("promo_rewarded_closed", "promo");
        assertTrue(await(() -> bus.value("rewarded_ready") != null));
        assertEquals(true, bus.value("rewarded_ready"));
        Rx.publish("rewarded_shown", "network");
        assertTrue(await(() -> Boolean.FALSE.equals(bus.value("rewarded_ready"))));

        bus.events.clear();
        Rx.publish("rewarded_closed", "network");
        Rx.publish("flex_close", "network");
        // After the network closes, a resume must bring a fresh load for every net.
        game.pause().resume();
        for (String net : NETS) {
            assertTrue(await(() -> bus.last("load_" + net + "_network") != null));
        }
    }

    @Test
    public void failedLoadsAreRetriedAfter15Seconds() throws Exception {
        startNetworks();
        // The hook swaps in a virtual clock only while the failures are published, so only the
        // retry timers they create run on it.
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        try {
            bus.events.clear();
            for (String net : NETS) {
                Rx.publish(net + "_failed", "network");
            }
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Reset in finally so the real computation scheduler comes back even if publishing
            // throws.
            RxJavaHooks.setOnComputationScheduler(null);
        }
        // At 14 s no retry may have fired yet; the next second crosses the 15 s mark.
        clock.advanceTimeBy(14, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        for (String net : NETS) {
            assertNull(bus.last("load_" + net + "_network"));
        }
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        for (String net : NETS) {
            // The due retries are polled with await, which idles the main looper between checks.
            assertTrue(await(() -> bus.last("load_" + net + "_network") != null));
        }
        // The interstitial retry carries the @Failed tag, unlike the @OnResume load seen during
        // setup.
        assertTrue(((String) bus.last("load_interstitial_network").get("sender")).endsWith("@Failed"));
    }
}
