/*
 * Exercises Banner with the hard-promo module as the only banner source. startGame records
 * selected bus events and subscribes to HardPromo.randomPromoObservable. It publishes an
 * ad_sdk_config_json that excludes NoBannerActivity, then launches the chosen GameActivity
 * subclass with KEYS. The first test follows a banner from show_banner to a loaded WebView in an
 * attached substrate, clicks its cross and waits for the scheduled reshow. The second test checks
 * that the excluded screen is hidden and never asked to show. last returns the newest recorded
 * event for an id.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ad.hardpromo.HardPromo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    /**
     * BannerRulesTest rewrites this banner entry to an empty list with an exact string replace, so
     * the entry must keep this spelling.
     */
    static final String KEYS = "{\"ad_nets\":{\"interstitial\":[],\"native\":[],\"rewarded_video\":[],\"banner\":[\"crosspromo\"]},"
            + "\"orientation\":\"landscape\",\"gdpr_support\":\"none\",\"project_type\":\"unity\",\"versions\":{\"hardpromo\":\"3.2.6\"}}";

    private final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());

    private Map<String, Object> last(String id) {
        synchronized (events) {
            // reduce((a, b) -> b) keeps the latest match; the result is null when the id was never
            // seen.
            return events.stream().filter(e -> e.get("id").equals(id)).reduce((a, b) -> b).orElse(null);
        }
    }

    /** A game screen that ad_sdk_config.txt keeps free of banners. */
    public static class NoBannerActivity extends GameActivity {
    }

    /**
     * Starts a game with a hard-promo banner. The config is the one Wrapper.create publishes from
     * assets/ad_sdk_config.txt; Banner takes the first one only.
     */
    private void startGame(Class<? extends GameActivity> screen) throws Exception {
        for (String id : new String[]{"hard_promo_banner_loaded", "banner_shown", "banner_visible", "show_banner",
                "cross_clicked", "show_inner_inapp"}) {
            Rx.subscribe(id).subscribe(events::add);
        }
        HardPromo.randomPromoObservable.subscribe();
        BusTestSupport.settle();
        // Published before buildActivity, so this config comes ahead of the one Wrapper.create
        // publishes during activity setup.
        Rx.publish("ad_sdk_config_json", "Wrapper", new JSONObject()
                .put("excluded_classes", new JSONArray().put(new JSONObject().put("name", NoBannerActivity.class.getName()))));
        Robolectric.buildActivity(screen, new Intent().putExtra("keys", KEYS)).setup();
    }

    @Test
    public void showBannerPlacesTheHardPromoBannerWithItsCross() throws Exception {
        startGame(GameActivity.class);
        // A short refresh rate lets the scheduled reshow land within await's ten seconds.
        Rx.publish("set_banner_refresh_rate", "game", 1000);
        // enable_cross makes the banner carry the cross view that is checked below.
        Rx.publish("enable_cross", "game");
        Rx.publish("show_banner", "game");

        assertTrue(BusTestSupport.await(() -> last("banner_shown") != null));
        assertEquals("inner", last("banner_shown").get("sender"));
        assertEquals("promo_banner_320x50", last("banner_shown").get("promo_id"));
        // The loaded event's value is a map whose "view" entry is the banner WebView.
        WebView banner = (WebView) ((Map<?, ?>) last("hard_promo_banner_loaded").get("value")).get("view");
        assertEquals("file:///android_asset/promo_banner_320x50.png", org.robolectric.Shadows.shadowOf(banner).getLastLoadedUrl());
        ViewGroup substrate = (ViewGroup) banner.getParent();
        assertTrue(substrate.isAttachedToWindow());
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The cross is the first view inside the substrate's second child.
        ImageView cross = (ImageView) ((ViewGroup) substrate.getChildAt(1)).getChildAt(0);
        assertTrue(cross.getDrawable() != null);
        // Clicking the cross must publish both cross_clicked and show_inner_inapp.
        cross.performClick();
        assertTrue(BusTestSupport.await(() -> last("cross_clicked") != null && last("show_inner_inapp") != null));
        // the next show comes after the refresh rate
        assertTrue(BusTestSupport.await(() -> last("show_banner") != null && last("show_banner").get("sender").equals("Banner@Scheduled")));
    }

    @Test
    public void excludedScreenGetsNoBanner() throws Exception {
        startGame(NoBannerActivity.class);
        // For the excluded screen, Banner publishes banner_visible with value false and sender
        // Banner@ExcludedClass.
        assertTrue(BusTestSupport.await(() -> last("banner_visible") != null && last("banner_visible").get("sender").equals("Banner@ExcludedClass")));
        assertEquals(false, last("banner_visible").get("value"));
        // Settling gives any stray show_banner time to appear before asserting there is none.
        BusTestSupport.settle();
        assertTrue(events.stream().noneMatch(e -> e.get("id").equals("show_banner")));
    }
}
