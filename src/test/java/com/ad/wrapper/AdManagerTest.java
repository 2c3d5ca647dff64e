/*
 * Checks how AdManager gates interstitials on a delay, with the cross-promo video as the
 * interstitial source. Each test starts a PromoGameActivity through PromoTestSupport and syncs it
 * with the app keys. It then publishes set_interstitial_delay and show_interstitial and watches
 * for show_promo_interstitial or a started VideoActivity. The delay counts from the last
 * promo_interstitial_closed. Requests are also throttled to one per 3 s across the process, which
 * is why tests sleep before showing.
 */
package com.ad.wrapper;

import static com.ad.crosspromo.PromoTestSupport.APP_KEYS;
import static com.ad.crosspromo.PromoTestSupport.await;
import static com.ad.crosspromo.PromoTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ad.crosspromo.PromoGameActivity;
import com.ad.crosspromo.PromoTestSupport;
import com.ad.crosspromo.VideoActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    private final PromoTestSupport bus = new PromoTestSupport();

    @After
    public void tearDown() {
        bus.stop();
    }

    @Test
    public void showInterstitialOpensThePromoVideoThenWaitsForTheDelay() throws Exception {
        ActivityController<PromoGameActivity> game = bus.start(APP_KEYS);
        // Before any override, the project default is 60 s; toBlocking().single() blocks until
        // that one value arrives.
        assertEquals(60L, (long) AdManager.getDelayFromAmProject(game.get()).toBlocking().single());
        bus.sync(game, APP_KEYS);
        // A zero delay removes the wait since the last close, which leaves only the 3 s throttle.
        Rx.publish("set_interstitial_delay", "game", 0L);
        assertTrue(await(() -> bus.last("set_current_interstitial_delay") != null));
        assertEquals(0L, bus.last("set_current_interstitial_delay").get("value"));

        Thread.sleep(3000); // past the 3 s throttle of any earlier request in this process
        Rx.publish("show_interstitial", "game");
        assertTrue(await(() -> shadowOf(game.get()).peekNextStartedActivity() != null));
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // The same VideoActivity also serves rewarded video; the bundle flag false marks this
        // launch as an interstitial.
        assertFalse(intent.getBundleExtra("Bundle").getBoolean("rewarded"));
        assertEquals("AdManager", bus.last("show_promo_interstitial").get("sender"));

        // Robolectric records started activities but does not launch them, so the screen is built
        // from the captured intent. Once it is up, the interstitial is reported shown and not
        // ready.
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        assertTrue(await(() -> bus.last("promo_interstitial_shown") != null && Boolean.FALSE.equals(bus.value("interstitial_ready"))));
        // Destroying the screen closes the promo, after which interstitial_ready must turn true
        // again.
        screen.pause().stop().destroy();
        assertTrue(await(() -> Boolean.TRUE.equals(bus.value("interstitial_ready"))));
    }

    @Test
    public void interstitialIsRefusedUntilTheDelayHasPassedSinceTheLastClose() throws Exception {
        ActivityController<PromoGameActivity> game = bus.start(APP_KEYS);
        bus.sync(game, APP_KEYS);
        // A 2 s delay followed by a shown-and-closed pair starts the delay clock from now.
        Rx.publish("set_interstitial_delay", "game", 2L);
        Rx.publish("promo_interstitial_shown", "crosspromo");
        Rx.publish("promo_interstitial_closed", "crosspromo");
        settle();
        Rx.publish("show_interstitial", "game");
        settle();
        // 700 ms is still inside the 2 s delay, so the refused request must publish nothing.
        Thread.sleep(700);
        settle();
        assertNull(bus.last("show_promo_interstitial"));

        Thread.sleep(3000); // past the 2 s delay and the 3 s throttle of requests
        Rx.publish("show_interstitial", "game");
        assertTrue(await(() -> bus.last("show_promo_interstitial") != null));
    }
}
