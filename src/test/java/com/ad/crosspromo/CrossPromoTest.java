/*
 * Robolectric tests of the cross-promo catalogue sync. Each test starts the promo game activity
 * through PromoTestSupport, runs PartnerPromo's sync against the stub backend, and checks the
 * files downloaded into the external cache, the list kept in the promo preferences and the stub's
 * request log. Recording of events is stopped after each test. The failure test switches the stub
 * host to failing and restores it in a finally block, so later tests see a working server.
 */
package com.ad.crosspromo;

import static com.ad.crosspromo.PromoTestSupport.APP_KEYS;
import static com.ad.crosspromo.PromoTestSupport.await;
import static com.ad.crosspromo.PromoTestSupport.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoTest {

    private final PromoTestSupport bus = new PromoTestSupport();

    @After
    public void tearDown() {
        bus.stop();
    }

    /**
     * Wraps stub's checked exception in an AssertionError so the log can be read inside await's
     * BooleanSupplier lambdas, which cannot throw checked exceptions.
     */
    private static String log() {
        try {
            return stub("/_stub/log");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void catalogueSyncDownloadsEachAdAndKeepsTheList() throws Exception {
        ActivityController<PromoGameActivity> game = bus.start(APP_KEYS);
        bus.sync(game, APP_KEYS);

        assertEquals(true, bus.last("promo_video_available").get("value"));
        File cache = game.get().getExternalCacheDir();
        for (String name : new String[]{"block_tower", "red_ball", "green_garden"}) {
            assertTrue(new File(cache, name + ".png").exists());
            assertTrue(new File(cache, name + "_landscape.mp4").exists());
        }
        // The app asks for interstitial videos only, so no banner images come down.
        assertFalse(new File(cache, "block_tower_320x50.png").exists());
        SharedPreferences promo = game.get().getSharedPreferences("promo", Context.MODE_PRIVATE);
        // Polled through await rather than read once, so the test does not depend on the list
        // being stored by the time the announcement arrives.
        assertTrue(await(() -> promo.getString("cache", "").contains("Green Garden")));
        assertTrue(log().contains("acs0.gamestudio.example POST /api/v1/banners 200"));
    }

    @Test
    public void keysWithoutABannerEntryStillSyncTheCatalogue() throws Exception {
        // Removes the banner entry together with its leading comma, so the JSON stays valid and
        // ad_nets has no banner key at all.
        String keys = APP_KEYS.replace(",\"banner\":[]", "");
        ActivityController<PromoGameActivity> game = bus.start(keys);
        bus.sync(game, keys);
        assertEquals(true, bus.value("promo_video_available"));
    }

    @Test
    public void adsWithNoPriorityArePickedAlike() throws Exception {
        JSONArray ads = new JSONArray().put(new JSONObject().put("title", "A")).put(new JSONObject().put("title", "B").put("priority", 0));
        // One ad has no priority and the other has 0; the pick must still return an ad with a
        // title.
        assertTrue(PartnerPromo.getItemByOrderWeight(ads).has("title"));
    }

    @Test
    public void serverFailureFallsBackToTheKeptList() throws Exception {
        ActivityController<PromoGameActivity> game = bus.start(APP_KEYS);
        bus.sync(game, APP_KEYS);
        SharedPreferences promo = game.get().getSharedPreferences("promo", Context.MODE_PRIVATE);
        assertTrue(await(() -> promo.getString("cache", "").contains("Red Ball Run")
                && promo.getString("cache", "").contains("Block Tower") && promo.getString("cache", "").contains("Green Garden")));

        stub("/_stub/fail?host=acs0.gamestudio.example");
        try {
            bus.sync(game, APP_KEYS);
            // sync cleared the recorded events, so this sender belongs to the announcement made
            // after the failed request.
            assertEquals("crosspromo@Cache", bus.last("promo_video_available").get("sender"));
            assertTrue(await(() -> log().contains("acs0.gamestudio.example POST /api/v1/banners 503")));
            JSONObject ad = PartnerPromo.getInterstitialJson().toBlocking().first();
            assertTrue(promo.getString("cache", "").contains(ad.getString("title")));
        } finally {
            stub("/_stub/ok?host=acs0.gamestudio.example");
        }
    }
}
