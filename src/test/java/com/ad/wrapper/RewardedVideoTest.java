/*
 * Follows one promo rewarded video from show_rewarded to its reward and close. The test starts a
 * PromoGameActivity with rewarded keys and waits until the promo rewarded net is initialised and
 * AdManager reports it available. It then publishes show_rewarded and launches the captured
 * VideoActivity intent itself. Play starts through PromoTestSupport.play, and completion is fired
 * by hand. The checks are that the interstitial view is hidden during play and shown afterwards,
 * that promo_rewarded_complete carries 3, and that closing makes rewarded_ready true.
 */
package com.ad.wrapper;

import static com.ad.crosspromo.PromoTestSupport.REWARDED_KEYS;
import static com.ad.crosspromo.PromoTestSupport.await;
import static com.ad.crosspromo.PromoTestSupport.play;
import static com.ad.crosspromo.PromoTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import com.ad.crosspromo.PromoGameActivity;
import com.ad.crosspromo.PromoTestSupport;
import com.ad.crosspromo.VideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    private final PromoTestSupport bus = new PromoTestSupport();

    @After
    public void tearDown() {
        bus.stop();
    }

    @Test
    public void showRewardedPlaysThePromoVideoToItsReward() throws Exception {
        ActivityController<PromoGameActivity> game = bus.start(REWARDED_KEYS);
        bus.sync(game, REWARDED_KEYS);
        assertTrue(await(() -> bus.last("promo_rewarded_init") != null && AdManager.promoRewardedAvailable.getValue()));

        Rx.publish("show_rewarded", "game");
        assertTrue(await(() -> shadowOf(game.get()).peekNextStartedActivity() != null));
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        // The rewarded flag in the Bundle extra marks this VideoActivity launch as rewarded.
        assertTrue(intent.getBundleExtra("Bundle").getBoolean("rewarded"));
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity activity = screen.get();
        VideoView video = activity.findViewById(com.ad.crosspromo.R.id.video_view);
        assertTrue(await(() -> bus.last("promo_rewarded_shown") != null));
        MediaPlayer player = play(video);
        settle();
        assertEquals(View.INVISIBLE, activity.findViewById(com.ad.crosspromo.R.id.interstitial).getVisibility());

        // Robolectric plays no media, so completion is driven through the listener the activity
        // registered on the VideoView.
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        assertTrue(await(() -> bus.last("promo_rewarded_complete") != null));
        assertEquals(3, bus.value("promo_rewarded_complete"));
        assertEquals(View.VISIBLE, activity.findViewById(com.ad.crosspromo.R.id.interstitial).getVisibility());
        activity.onBackPressed();
        screen.pause().stop().destroy();
        assertTrue(await(() -> bus.last("promo_rewarded_closed") != null && Boolean.TRUE.equals(bus.value("rewarded_ready"))));
    }
}
