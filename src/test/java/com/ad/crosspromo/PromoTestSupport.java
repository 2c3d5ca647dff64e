/*
 * Harness shared by the cross-promo tests. Constructing it starts recording every ad-bus event
 * into a thread-safe list. start and sync drive the game through policy acceptance and the
 * catalogue download, and the lookups read the latest recorded event by id. stop must be called
 * after each test, or the recording subscription keeps filling a list left over from an earlier
 * test. All waiting goes through BusTestSupport's await and settle.
 */
package com.ad.crosspromo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.ad.wrapper.BusTestSupport;
import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import rx.Subscription;

/**
 * Starts PromoGameActivity as a game would, syncs the cross-promo catalogue from the stub server,
 * records every ad-bus event, and lets the paused main looper and the Rx threads run.
 */
public final class PromoTestSupport {

    /** The app's keys JSON (UnityPlayerActivity): cross-promo for interstitials only. */
    public static final String APP_KEYS = "{\"InnerID\":\"android.YOUR_APP_ID.google-play\",\"ad_nets\":{\"interstitial\":[\"crosspromo\"],\"native\":[],\"rewarded_video\":[],\"banner\":[]},\"orientation\":\"landscape\",\"inner_id\":\"android.YOUR_APP_ID.google-play\",\"build_name\":\"1.1.0\",\"platform\":\"android\",\"gdpr_support\":\"default\",\"auth_gdpr\":false,\"company_id\":30,\"build_tech_version\":4,\"crosspromo_url\":\"https://acs0.gamestudio.example/api/v1/banners\",\"versions\":{\"crosspromo\":\"3.2.7\"},\"project_type\":\"unity\"}";
    /** Another game's keys JSON whose ad_nets name crosspromo for rewarded videos too. */
    public static final String REWARDED_KEYS = APP_KEYS.replace("\"rewarded_video\":[]", "\"rewarded_video\":[\"crosspromo\"]");

    /**
     * A CopyOnWriteArrayList, because events arrive on Rx threads while the test thread iterates
     * the list in last.
     */
    public final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    private final Subscription recording = Wrapper.events.subscribe(events::add);

    /** Starts the game's activity; the privacy policy is accepted and ads enabled, as the bridge and the game would. */
    public ActivityController<PromoGameActivity> start(String keys) throws Exception {
        ActivityController<PromoGameActivity> game = Robolectric.buildActivity(PromoGameActivity.class,
                new Intent().putExtra("keys", keys)).setup();
        // Settles first so the activity's startup work has run before the policy and enable_ad
        // events below are published.
        settle();
        Rx.publish("policy_accepted", "test", "base");
        Rx.publish("policy_closed", "test");
        Rx.publish("enable_ad", "test");
        settle();
        return game;
    }

    /** Runs PartnerPromo's sync for this activity and waits until it announces a video. */
    public void sync(ActivityController<PromoGameActivity> game, String keys) throws Exception {
        events.clear();
        // Calls the sync with the parsed keys and true. Events are cleared first, so last and
        // value see only the events of this sync.
        PartnerPromo.syncCache(game.get(), new JSONObject(keys), true);
        // The result of await is not asserted, so a sync that never announces a video returns
        // normally, and the caller's own checks fail instead.
        await(() -> last("promo_video_available") != null);
    }

    /** The device's part: the video view's player prepares the 3 s video and starts. */
    public static MediaPlayer play(VideoView view) throws Exception {
        ShadowVideoView video = shadowOf(view);
        MediaPlayer player = new MediaPlayer();
        // Registers a 3000 ms duration with no preparation delay for the view's path before the
        // player is pointed at it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getVideoPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        player.setDataSource(video.getVideoPath());
        player.prepare();
        player.start();
        // Hands the prepared player to the view's listener, as the real VideoView would once its
        // player is ready.
        video.getOnPreparedListener().onPrepared(player);
        return player;
    }

    public Map<String, Object> last(String id) {
        Map<String, Object> found = null;
        for (Map<String, Object> event : events) {
            // found is overwritten on every match, so the latest matching event wins; the result
            // is null when none matched.
            if (event.get("id").equals(id)) found = event;
        }
        return found;
    }

    /** The value of the last event with this id, or null. */
    public Object value(String id) {
        Map<String, Object> event = last(id);
        return event == null ? null : event.get("value");
    }

    public void stop() {
        recording.unsubscribe();
    }

    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        return BusTestSupport.await(condition);
    }

    public static void settle() throws InterruptedException {
        BusTestSupport.settle();
    }

    /** A control or log path of the stub backend, e.g. "/_stub/fail?host=acs0.gamestudio.example". */
    public static String stub(String path) throws Exception {
        // Joins the path onto the stub host and returns the whole response body, decoded with the
        // platform's default charset.
        try (InputStream in = new URL("https://acs0.gamestudio.example" + path).openStream()) {
            return new String(in.readAllBytes());
        }
    }
}
