/*
 * Checks that ads stay limited while ad display is disabled. The Device replays a scripted session
 * and returns its log lines. The log is split at the line where enable_ad is published: before it,
 * only the game's own interstitial may show; after it, the cross-promo video may open.
 */
package com.fendaro.BouncingBallsgp;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class DisableAdTest {

    @Test
    public void disableAdStopsInterstitialsUntilEnableAd() throws Exception {
        List<String> lines = new Device().run(Files.readAllLines(Paths.get("stubs/host/examples/disable.txt")), null).lines;
        // The split index is a precondition: if the script never publishes enable_ad, indexOf
        // gives -1 and the subList calls below throw instead of failing an assertion.
        int enabled = lines.indexOf("action: publish enable_ad");
        assertTrue(lines.subList(0, enabled).contains("ad: show_interstitial from game"));
        assertTrue(lines.subList(0, enabled).stream().noneMatch(line -> line.contains("VideoActivity") || line.contains("show_promo_interstitial")));
        assertTrue(lines.subList(enabled, lines.size()).contains("activity: opened com.ad.crosspromo.VideoActivity"));
    }
}
