/*
 * Checks two Banner rules: how the banner size is chosen from the screen, and how the substrate is
 * torn down when no ad net supplies a banner. startGame subscribes to the banner events and to
 * HardPromo.randomPromoObservable first. It then launches a GameActivity whose keys have an empty
 * banner list. Events are recorded as maps with id, sender and value, and has looks for an id
 * carrying a given value.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ad.hardpromo.HardPromo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BannerRulesTest {

    /** A game whose keys JSON names no banner source. */
    static final String KEYS = BannerTest.KEYS.replace("\"banner\":[\"crosspromo\"]", "\"banner\":[]");

    /**
     * Synchronized: bus callbacks add from other threads while has streams the list under the same
     * lock.
     */
    private final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());

    private boolean has(String id, Object value) {
        synchronized (events) {
            // value is the receiver of equals, so an event with a null value simply does not
            // match.
            return events.stream().anyMatch(e -> e.get("id").equals(id) && value.equals(e.get("value")));
        }
    }

    private void startGame() throws Exception {
        for (String id : new String[]{"is_standard_banner_type", "substrate_remove", "banner_width"}) {
            // Subscribed before the activity starts so the first banner decisions are recorded.
            Rx.subscribe(id).subscribe(events::add);
        }
        HardPromo.randomPromoObservable.subscribe();
        BusTestSupport.settle();
        Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("keys", KEYS)).setup();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-xhdpi")
    public void wideLandscapeTabletGetsTheLargeBanner() throws Exception {
        startGame();
        // 2560 px at density 2 fits 728 dp (1456 px) with room to spare: not the 320x50 standard type
        assertTrue(BusTestSupport.await(() -> has("is_standard_banner_type", false)));
        assertTrue(events.stream().noneMatch(e -> e.get("id").equals("is_standard_banner_type") && Boolean.TRUE.equals(e.get("value"))));
    }

    @Test
    public void bannerWithNoSourceIsTornDown() throws Exception {
        startGame();
        // the substrate is removed 15 s after ads are enabled when nothing inits a banner
        assertTrue(BusTestSupport.await(() -> has("banner_width", 0)) || BusTestSupport.await(() -> has("banner_width", 0)));
        // The first substrate_remove must come from Banner; get() fails the test if none was
        // published.
        assertEquals("Banner", events.stream().filter(e -> e.get("id").equals("substrate_remove")).findFirst().get().get("sender"));
    }
}
