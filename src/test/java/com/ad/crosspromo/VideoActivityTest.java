/*
 * Robolectric tests of the cross-promo video screen. After a real catalogue sync, each test opens
 * VideoActivity, either from the intent the game starts or from one built by hand. It plays the
 * cached video through PromoTestSupport.play and moves playback time by seeking and advancing the
 * paused main looper. The tests check the countdown, muting, back-press blocking, the end card
 * filled from the catalogue, the store link, and the shown, click and closed events.
 */
package com.ad.crosspromo;

import static com.ad.crosspromo.PromoTestSupport.APP_KEYS;
import static com.ad.crosspromo.PromoTestSupport.await;
import static com.ad.crosspromo.PromoTestSupport.play;
import static com.ad.crosspromo.PromoTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ad.wrapper.Rx;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    // The catalogue's ads as the end card shows them: votes, stars (F full, H half, E empty), store link.
    private static final Map<String, String[]> ADS = Map.of(
            "Block Tower", new String[]{"(1520)", "FFFFH", "market://details?id=com.example.blocktower"},
            "Red Ball Run", new String[]{"(860)", "FFFFE", "market://details?id=com.example.redballrun"},
            "Green Garden", new String[]{"(240)", "FFFHE", "market://details?id=com.example.greengarden"});

    private final PromoTestSupport bus = new PromoTestSupport();

    @After
    public void tearDown() {
        bus.stop();
    }

    @Test
    public void promoInterstitialPlaysTheCachedVideoAndShowsTheEndCard() throws Exception {
        ActivityController<PromoGameActivity> game = bus.start(APP_KEYS);
        bus.sync(game, APP_KEYS);
        // Asks for the promo interstitial on the ad bus; the game answers by starting
        // VideoActivity, which the test catches as the next started activity.
        Rx.publish("show_promo_interstitial", "test");
        assertTrue(await(() -> shadowOf(game.get()).peekNextStartedActivity() != null));
        // The screen is built from the intent the game actually started, so it carries the extras
        // the module sends.
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(game.get()).getNextStartedActivity()).setup();
        VideoActivity activity = screen.get();
        VideoView video = activity.findViewById(R.id.video_view);
        assertTrue(await(() -> shadowOf(video).getVideoPath() != null));
        File file = new File(shadowOf(video).getVideoPath());
        assertTrue(file.exists());
        assertTrue(await(() -> bus.last("promo_interstitial_shown") != null));
        // promo_id is the video file name without its extension; for example,
        // red_ball_landscape.mp4 gives red_ball_landscape.
        assertEquals(file.getName().replace(".mp4", ""), bus.last("promo_interstitial_shown").get("promo_id"));

        MediaPlayer player = play(video);
        // Advances the paused main looper by one second so the UI work scheduled up to then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Counts down to the 9 s skip interval (plus a second) from the player's position.
        assertEquals("9", ((TextView) activity.findViewById(R.id.video_downcounter)).getText().toString());
        // Clicking the sound button mutes the player; the left volume is read from its shadow
        // after the looper drains.
        activity.findViewById(R.id.sound_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        activity.onBackPressed();
        // While the video plays, back is swallowed and the activity keeps running.
        assertFalse(activity.isFinishing());

        // Completing the video switches the screen to the end card with the close cross.
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        settle();
        String title = ((TextView) activity.findViewById(R.id.game_title)).getText().toString();
        // The title picks the expected row; a title outside ADS gives null, and the next assertion
        // throws NullPointerException.
        String[] ad = ADS.get(title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.interstitial).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.close).getVisibility());
        assertEquals(ad[0], ((TextView) activity.findViewById(R.id.votes)).getText().toString());
        assertEquals(ad[1], stars(activity));

        // Only an ACTION_DOWN touch at (1, 1) is sent, with no click, and that alone must start
        // the store's ACTION_VIEW intent.
        activity.findViewById(R.id.download_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse(ad[2]), market.getData());
        // The click event and finishing are awaited only after pause and stop; the closed event is
        // awaited only after destroy.
        screen.pause().stop();
        assertTrue(await(() -> bus.last("promo_interstitial_click") != null));
        assertTrue(activity.isFinishing());
        screen.destroy();
        assertTrue(await(() -> bus.last("promo_interstitial_closed") != null));
    }

    @Test
    public void closeCrossAppearsOnceTheSkipIntervalHasPassed() throws Exception {
        ActivityController<PromoGameActivity> game = bus.start(APP_KEYS);
        bus.sync(game, APP_KEYS);
        Bundle bundle = new Bundle();
        // Sets the skip interval to 1000 ms through the Bundle extra, with the intent built
        // directly rather than started by the game.
        bundle.putInt("skip_interval", 1000);
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class,
                new Intent(game.get(), VideoActivity.class).putExtra("Bundle", bundle)).setup();
        VideoActivity activity = screen.get();
        VideoView video = activity.findViewById(R.id.video_view);
        assertTrue(await(() -> shadowOf(video).getVideoPath() != null));
        play(video);
        // The view's position as the playing video moves it (the host's VideoView keeps it still).
        video.seekTo(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // At 500 ms the position is still under the 1000 ms interval, so the cross stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.close).getVisibility());
        video.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // At 1500 ms the interval has passed and the cross shows; clicking it finishes the screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.close).getVisibility());
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutABundleTheVideoPlaysAndKeepsItsSkipInterval() throws Exception {
        ActivityController<PromoGameActivity> game = bus.start(APP_KEYS);
        bus.sync(game, APP_KEYS);
        // No Bundle extra at all: the screen must still start and play the video.
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class,
                new Intent(game.get(), VideoActivity.class)).setup();
        VideoActivity activity = screen.get();
        VideoView video = activity.findViewById(R.id.video_view);
        assertTrue(await(() -> shadowOf(video).getVideoPath() != null));
        play(video);
        settle();
        video.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(activity.isFinishing());
        // At 1500 ms the cross is still hidden, so without a Bundle the interval did not fall to
        // zero or to the 1000 ms of the previous test.
        assertEquals(View.GONE, activity.findViewById(R.id.close).getVisibility());
    }

    private static String stars(VideoActivity activity) {
        StringBuilder stars = new StringBuilder();
        for (int id : new int[]{R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5}) {
            // Reads the resource each star bitmap was created from; the cast fails if a star holds
            // a drawable other than a BitmapDrawable.
            int res = shadowOf(((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap()).getCreatedFromResId();
            // Anything that is neither the full nor the half star counts as E.
            stars.append(res == R.drawable.full_star ? 'F' : res == R.drawable.half_star ? 'H' : 'E');
        }
        return stars.toString();
    }
}
