/*
 * Checks that a promo banner appears with its close cross when the keys enable it, and that a
 * rewarded promo then completes. The scripted actions are split at the rewarded step. The first
 * part runs with the keys, the on-screen popup is inspected, and then the rest is fed action by
 * action to the same device.
 */
package com.fendaro.BouncingBallsgp;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class PromoBannerTest {

    @Test
    public void withKeysEnablingThemThePromoBannerShowsWithItsCrossAndTheRewardedPromoCompletes() throws Exception {
        String keys = new String(Files.readAllBytes(Paths.get("stubs/host/examples/keys.json")));
        List<String> actions = Files.readAllLines(Paths.get("stubs/host/examples/banner.txt"));
        // If the script lacks this action, indexOf gives -1 and subList(0, -1) throws; the script
        // must contain it.
        int rewarded = actions.indexOf("publish show_rewarded");
        Device device = new Device().run(actions.subList(0, rewarded), keys);
        assertTrue(device.saw("ad: banner_shown from promo", "_320x50 ad_type=banner"));
        // A PopupWindow puts on screen a view whose class is nested inside PopupWindow. Matching
        // on the enclosing class picks the banner's popup among all window views.
        // findFirst().get() throws if no popup is showing.
        View popup = WindowManagerGlobal.getInstance().getWindowViews().stream()
                .filter(view -> view.getClass().getEnclosingClass() == PopupWindow.class).findFirst().get();
        ImageView cross = Device.find(popup, ImageView.class);
        assertTrue(cross.isShown() && cross.getDrawable() != null);

        // The remaining actions go one at a time through act on the already-running device, so the
        // banner state from the first part carries over into the rewarded flow.
        for (String action : actions.subList(rewarded, actions.size())) device.act(action);
        assertTrue(device.saw("ad: promo_rewarded_complete from crosspromo value=3"));
        assertTrue(device.saw("ad: rewarded_ready", "value=true"));
    }
}
