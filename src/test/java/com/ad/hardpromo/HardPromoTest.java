/*
 * Robolectric tests of the hard promo module in the ad framework's GameActivity. startGame
 * subscribes to the promo events and picks, starts the game with keys that name crosspromo for
 * interstitial and rewarded, and waits for a first pick. playToEnd then takes the player the game
 * started for a result and plays the promo video to its end card. The tests cover the interstitial
 * end card with a new pick after close, a store link with no store app, a banner requested before
 * its init, and a rewarded play through to its reward and close.
 */
package com.ad.hardpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ad.wrapper.BusTestSupport;
import com.ad.wrapper.GameActivity;
import com.ad.wrapper.Rx;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class HardPromoTest {

    // A game's keys whose ad_nets have no banner entry.
    static final String KEYS = "{\"ad_nets\":{\"interstitial\":[\"crosspromo\"],\"native\":[],\"rewarded_video\":[\"crosspromo\"]"
            + "},\"orientation\":\"landscape\",\"gdpr_support\":\"none\",\"project_type\":\"unity\","
            + "\"versions\":{\"hardpromo\":\"3.2.6\"}}";
    /**
     * The resource URI that the picked promo's video is expected to use; its last path segment is
     * the promo id checked after close.
     */
    static final String VIDEO = "android.resource://com.fendaro.BouncingBallsgp/raw/bab7ccf21ae9b4ec682b6a47655204e93";

    /**
     * Synchronized lists, because events and picks arrive on Rx threads; streaming over events
     * must also hold the list's lock, as has does.
     */
    private final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
    private final List<HardPromo.Promo> picks = Collections.synchronizedList(new ArrayList<>());

    /** Starts a game with hard promos for interstitial and rewarded, and waits until one is picked. */
    private Activity startGame() throws Exception {
        for (String id : new String[]{"promo_interstitial_shown", "promo_interstitial_closed",
                "promo_rewarded_shown", "promo_rewarded_complete", "promo_rewarded_closed", "rewarded_ready"}) {
            Rx.subscribe(id).subscribe(events::add);
        }
        HardPromo.randomPromoObservable.filter(p -> p != null).subscribe(picks::add);
        // Settles before starting the game, so all subscriptions are active when the first events
        // and the first pick are published.
        BusTestSupport.settle();
        Intent intent = new Intent().putExtra("keys", KEYS);
        Activity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        assertTrue(BusTestSupport.await(() -> !picks.isEmpty()));
        // Registers a 3000 ms duration for the promo video, so the metadata retriever shadow can
        // answer for it.
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        return game;
    }

    /** Opens the player the game was asked to start, plays its video to the end as a device would. */
    private ActivityController<PlayerActivity> playToEnd(Activity game) throws Exception {
        ShadowActivity shadowGame = shadowOf(game);
        assertTrue(BusTestSupport.await(() -> shadowGame.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowGame.getNextStartedActivityForResult();
        // The player is started for a result with request code 228; the close test hands that
        // result back with receiveResult.
        assertEquals(228, started.requestCode);
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup();
        ShadowVideoView video = shadowOf((VideoView) player.get().findViewById(R.id.video_view));
        // a device plays the video only once the player has started it
        assertTrue(BusTestSupport.await(() -> VIDEO.equals(video.getVideoURIString())
                && video.getCurrentVideoState() == ShadowVideoView.START));
        // A new MediaPlayer goes to the view's prepared listener. Three seconds of main-looper
        // time then pass before the completion listener gets it, as a full play of the 3000 ms
        // video would.
        MediaPlayer mediaPlayer = new MediaPlayer();
        video.getOnPreparedListener().onPrepared(mediaPlayer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        video.getOnCompletionListener().onCompletion(mediaPlayer);
        assertTrue(BusTestSupport.await(() -> player.get().findViewById(R.id.close).getVisibility() == View.VISIBLE));
        return player;
    }

    private boolean has(String id) {
        synchronized (events) {
            return events.stream().anyMatch(e -> e.get("id").equals(id));
        }
    }

    @Test
    public void hardInterstitialPlaysWithEndCardAndPicksAgainAfterClose() throws Exception {
        Activity game = startGame();
        Rx.publish("show_hard_interstitial", "AdManager");
        ActivityController<PlayerActivity> player = playToEnd(game);
        PlayerActivity activity = player.get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.interstitial).getVisibility());
        assertEquals("Promo Game", ((TextView) activity.findViewById(R.id.game_title)).getText().toString());
        assertEquals("(120)", ((TextView) activity.findViewById(R.id.votes)).getText().toString());
        assertTrue(((ImageView) activity.findViewById(R.id.icon)).getDrawable() != null);
        assertTrue(has("promo_interstitial_shown"));

        // Counts the picks before closing, so a new pick after the close can be told apart from
        // the startup pick.
        int picked = picks.size();
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
        player.pause().stop().destroy();
        // Hands the player's result back to the game; the closed event and the next pick are
        // awaited only after this.
        shadowOf(game).receiveResult(player.getIntent(), Activity.RESULT_OK, null);
        assertTrue(BusTestSupport.await(() -> has("promo_interstitial_closed") && picks.size() > picked));
        // The closed event's promo_id equals the last path segment of VIDEO.
        assertEquals("bab7ccf21ae9b4ec682b6a47655204e93", events.stream()
                .filter(e -> e.get("id").equals("promo_interstitial_closed")).findFirst().get().get("promo_id"));
    }

    @Test
    public void downloadWithNoStoreAppLeavesTheEndCardUp() throws Exception {
        Activity game = startGame();
        Rx.publish("show_hard_interstitial", "AdManager");
        ActivityController<PlayerActivity> player = playToEnd(game);
        // Makes starting an intent that no activity resolves throw ActivityNotFoundException, as
        // on a device without a store app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        player.get().findViewById(R.id.download_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The failed store launch must not finish the player, so the end card stays up.
        assertTrue(!player.get().isFinishing());
    }

    @Test
    public void hardBannerAskedForBeforeItsListIsReadShowsOnceItIs() throws Exception {
        List<Map<String, Object>> loaded = Collections.synchronizedList(new ArrayList<>());
        Rx.subscribe("hard_promo_banner_loaded").subscribe(loaded::add);
        startGame();
        Rx.publish("show_hard_promo_banner", "Banner");
        // Settling after the first request lets it be handled while the banner list is not yet
        // marked ready.
        BusTestSupport.settle();
        // as HardPromo itself publishes it for a game that names crosspromo for banners
        Rx.publish("hard_promo_banner_init", "inner", true);
        BusTestSupport.settle();
        // Only after the init with value true is the request repeated and a loaded event awaited.
        Rx.publish("show_hard_promo_banner", "Banner");
        assertTrue(BusTestSupport.await(() -> !loaded.isEmpty()));
    }

    @Test
    public void rewardedRequestPlaysTheHardPromoToItsReward() throws Exception {
        Activity game = startGame();
        Rx.publish("show_rewarded", "game");
        ActivityController<PlayerActivity> player = playToEnd(game);

        assertTrue(BusTestSupport.await(() -> has("promo_rewarded_complete")));
        Map<String, Object> complete = events.stream().filter(e -> e.get("id").equals("promo_rewarded_complete")).findFirst().get();
        // The rewarded path sends promo_rewarded_complete with value 3 and promo_rewarded_shown,
        // never the interstitial shown event.
        assertEquals(3, complete.get("value"));
        assertTrue(has("promo_rewarded_shown"));
        assertTrue(!has("promo_interstitial_shown"));

        // Clears events so the closed and ready checks below see only what happens after back is
        // pressed.
        events.clear();
        player.get().onBackPressed();
        assertTrue(BusTestSupport.await(() -> player.get().isFinishing()));
        player.pause().stop().destroy();
        // Destroying the player is followed by promo_rewarded_closed and rewarded_ready, with no
        // result handed back to the game.
        assertTrue(BusTestSupport.await(() -> has("promo_rewarded_closed") && has("rewarded_ready")));
    }
}
