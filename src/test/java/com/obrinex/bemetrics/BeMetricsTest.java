/*
 * Covers the analytics module's sending behaviour against the analytics server's hosts, and holds
 * helpers the policy test reuses. GameActivity loads the analytics adapter and privacy module.
 * start loads their classes, settles the bus, and builds the activity with KEYS. Events are
 * generated, the looper is idled until records arrive, and then the server's received list or the
 * local block storage is read. Host failures set with stub are always undone in finally, because
 * the server keeps that state between tests.
 */
package com.obrinex.bemetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ad.bemetricadapter.BemetricAdapter;
import com.ad.gdpr.GDPRHandler;
import com.ad.wrapper.BusTestSupport;
import com.ad.wrapper.Wrapper;
import com.mirorix.analytics.EventGenerator;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import device.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BeMetricsTest {

    /** The app's keys JSON, as UnityPlayerActivity hands it to the wrapper. */
    static final String KEYS = "{\"InnerID\":\"android.YOUR_APP_ID.google-play\",\"ad_nets\":{\"interstitial\":[\"crosspromo\"],\"native\":[],\"rewarded_video\":[],\"banner\":[]},\"orientation\":\"landscape\",\"inner_id\":\"android.YOUR_APP_ID.google-play\",\"build_name\":\"1.1.0\",\"platform\":\"android\",\"gdpr_support\":\"default\",\"auth_gdpr\":false,\"company_id\":30,\"public_api_key\":\"YOUR_PUBLIC_API_KEY\",\"main_privacy_domain\":\"https://privacy0.gamestudio.example/api/v3/privacy/\",\"reserve_privacy_domain\":\"https://privacy1.gamestudio.example/api/v3/privacy/\",\"main_analytics_domain\":\"https://bh0.gamestudio.example/receiver/api/v2/events\",\"reserve_analytics_domain\":\"https://bh1.gamestudio.example/receiver/api/v2/events\",\"test_analytics_domain\":\"https://bh-test.gamestudio.example/receiver/api/v2/events\",\"build_tech_version\":4,\"crosspromo_url\":\"https://acs0.gamestudio.example/api/v1/banners\",\"versions\":{\"bemetric-adapter\":\"1.1.3\",\"crosspromo\":\"3.2.7\",\"gdpr\":\"2.0.0\",\"dummywrapper\":\"10.1.3\",\"internetChecking\":\"2.0.2\",\"hardpromo\":\"3.2.6\"},\"project_type\":\"unity\"}";

    /** The game's activity with the analytics and privacy modules. */
    public static class GameActivity extends Device.Game {
        @Override
        @SuppressWarnings("unchecked")
        protected Class<? extends Wrapper>[] modules() {
            return new Class[]{BemetricAdapter.class, GDPRHandler.class};
        }
    }

    static void settle() throws InterruptedException {
        BusTestSupport.settle();
    }

    /** The records the analytics server stand-in received on host whose event name holds token. */
    static List<JSONObject> received(String host, String token) throws Exception {
        // Sorted by sequence_number, so callers can check order by index; a record without one
        // counts as 0.
        List<JSONObject> records = new ArrayList<>();
        try (InputStream in = new URL("https://" + host + "/_analytics/received").openStream()) {
            JSONArray all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < all.length(); i++) {
                // The token is matched anywhere in the record's JSON text, not only in the event
                // name.
                if (all.getJSONObject(i).toString().contains(token)) records.add(all.getJSONObject(i));
            }
        }
        records.sort(Comparator.comparingInt(record -> record.optInt("sequence_number")));
        return records;
    }

    /** Idles the main looper until host received count records holding token, or 25 s pass (blocks go every 15 s). */
    static List<JSONObject> awaitReceived(String host, String token, int count) throws Exception {
        List<JSONObject> records = received(host, token);
        // At most 100 rounds of 250 ms each, which is about 25 s. Idling the main looper each
        // round lets the send tasks queued there run.
        for (int i = 0; i < 100 && records.size() < count; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
            records = received(host, token);
        }
        return records;
    }

    static final String MAIN = "bh0.gamestudio.example";
    static final String RESERVE = "bh1.gamestudio.example";

    /** Tells the stub backend to fail (or serve again) host. */
    static void stub(String control, String host) throws Exception {
        // Always calls MAIN's control path; the host parameter names which host changes state, so
        // even RESERVE is switched through MAIN.
        new URL("https://" + MAIN + "/_stub/" + control + "?host=" + host).openStream().close();
    }

    /**
     * Starts the game's activity. The bridge's class is loaded first: its bus subscriptions settle
     * on a computation thread, while the game's other modules load in the app.
     */
    static ActivityController<GameActivity> start() throws Exception {
        // Loading both classes first lets their static bus subscriptions settle before the
        // activity publishes anything.
        Class.forName(BemetricAdapter.class.getName());
        Class.forName(GDPRHandler.class.getName());
        settle();
        // The keys reach the activity as the "keys" intent extra; setup drives the activity
        // through create, start and resume.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("keys", KEYS)).setup();
        settle();
        return controller;
    }

    /** Starts the game's activity with the policy accepted, as the framework publishes it on agree. */
    static String startAccepted() throws Exception {
        start();
        com.obrinex.rxbase.Rx.publish("policy_accepted", "GDPRContentActivity", "base");
        // The first eight characters of a random UUID serve as this test's token.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** The lines of the stored blocks that hold token. */
    static List<String> stored(String token) throws Exception {
        List<String> lines = new ArrayList<>();
        // Reads every stored block line by line, so a line counts whichever block holds it.
        for (String blockId : BeMetrics.eventsStorage.readBlocksIds()) {
            for (String line : BeMetrics.eventsStorage.readBlock(blockId)) {
                if (line.contains(token)) lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void failingMainDomainFallsBackToTheReserveOne() throws Exception {
        String token = startAccepted();
        try {
            // With MAIN failing, the event must go to RESERVE.
            stub("fail", MAIN);
            EventGenerator.generateLogEvent("fallback_" + token);
            assertEquals(1, awaitReceived(RESERVE, token, 1).size());
        } finally {
            stub("ok", MAIN);
        }
        // Checked after MAIN is serving again, to confirm the event was not also sent there.
        assertEquals(0, received(MAIN, token).size());
    }

    @Test
    public void unsentBlocksStayStoredUntilAServerTakesThem() throws Exception {
        String token = startAccepted();
        try {
            // Both hosts fail, so the block has nowhere to go and must stay stored past a
            // 15-second send cycle.
            stub("fail", MAIN);
            stub("fail", RESERVE);
            EventGenerator.generateLogEvent("kept_" + token);
            Thread.sleep(16000);
            settle();
            assertEquals(1, stored(token).size());
        } finally {
            stub("ok", MAIN);
            stub("ok", RESERVE);
        }
        // Once MAIN serves again, the kept block is sent there on a later cycle.
        assertEquals(1, awaitReceived(MAIN, token, 1).size());
        // A short pause lets the stored block be removed after the send is confirmed.
        Thread.sleep(500);
        assertEquals(0, stored(token).size());
    }

    @Test
    public void disableAdTurnsTheAdStatusToNothing() throws Exception {
        String token = startAccepted();
        List<String> statuses = new ArrayList<>();
        // Subscribed and settled before disable_ad is published, so the status change is not
        // missed.
        com.obrinex.rxbase.Rx.subscribe("ad_status_changed", String.class).subscribe(statuses::add);
        settle();
        com.ad.wrapper.Rx.publish("disable_ad", "game");
        try {
            // Settles up to 100 times until the "nothing" status is seen; the event below must be
            // generated only after the change.
            for (int i = 0; i < 100 && !statuses.contains("nothing"); i++) settle();
            EventGenerator.generateLogEvent("no_ads_" + token);
            JSONObject record = awaitReceived(MAIN, token, 1).get(0);
            assertEquals("nothing", record.getString("ad_status"));
            assertTrue(record.getBoolean("disable_ad"));
        } finally {
            // Ad display is turned back on even on failure, so later tests in this process start
            // with ads enabled.
            com.ad.wrapper.Rx.publish("enable_ad", "game");
            settle();
        }
    }

    @Test
    public void sessionCountersGrowWhenTheAppComesBack() throws Exception {
        ActivityController<GameActivity> game = start();
        List<Map<String, Object>> events = new ArrayList<>();
        com.ad.wrapper.Rx.subscribe("analytic_log_event").subscribe(events::add);
        settle();
        EventGenerator.generateLogEvent("before");
        // Pause and stop send the app to the background; each step is settled so its bus work
        // finishes before the next.
        game.pause();
        settle();
        game.stop();
        settle();
        // app_background is published in that idle; its wait for the next resume settles after it.
        settle();
        // Coming back starts a new session; the two settles let session bookkeeping finish before
        // the "after" event.
        game.start().resume();
        settle();
        settle();
        EventGenerator.generateLogEvent("after");
        settle();
        JSONObject before = ((JSONObject) events.get(0).get("sessions_json")).getJSONObject("SessionManager");
        JSONObject after = ((JSONObject) events.get(1).get("sessions_json")).getJSONObject("SessionManager");
        // Both the overall session number and the per-day session number grow by exactly one
        // across the background and return.
        assertEquals(before.getInt("session_number") + 1, after.getInt("session_number"));
        assertEquals(before.getInt("session_day_number") + 1, after.getInt("session_day_number"));
    }
}
