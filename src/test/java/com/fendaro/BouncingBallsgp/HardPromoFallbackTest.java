/*
 * Checks the fallback taken when the cross-promo host answers a banner request with 503. The
 * AdManager then shows the hard-promo interstitial. The assertions follow its whole path: the
 * player activity opens, plays a raw video resource to the end, reports closure, and closes.
 */
package com.fendaro.BouncingBallsgp;

import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class HardPromoFallbackTest {

    @Test
    public void withTheCrossPromoHostFailingTheInterstitialIsTheHardPromo() throws Exception {
        try {
            // Each saw call only checks that the line appears in the log, not the order, so the
            // ordering is carried only by the assertions' reading, not enforced.
            Device device = new Device().run(Files.readAllLines(Paths.get("stubs/host/examples/hardpromo.txt")), null);
            assertTrue(device.saw("served: acs0.gamestudio.example POST /api/v1/banners 503"));
            assertTrue(device.saw("ad: show_hard_interstitial from AdManager"));
            assertTrue(device.saw("activity: opened com.ad.hardpromo.PlayerActivity"));
            assertTrue(device.saw("video: ended android.resource://com.fendaro.BouncingBallsgp/raw/"));
            assertTrue(device.saw("ad: promo_interstitial_closed from inner"));
            assertTrue(device.saw("activity: closed com.ad.hardpromo.PlayerActivity"));
        } finally {
            // Runs even when an assertion fails and tells the host's control path to serve the
            // host normally again. Without it, the 503 state would leak into later tests sharing
            // the same server.
            new URL("https://acs0.gamestudio.example/_stub/ok?host=acs0.gamestudio.example").openStream().close();
        }
    }
}
