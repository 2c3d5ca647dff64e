/*
 * Checks that analytics events are held back until the privacy policy is accepted. Before
 * acceptance, the game's events must be stored locally and none may reach the main server. After
 * the policy activity's agree button is clicked, the four stored events must arrive in order, with
 * one session, consecutive sequence numbers and the app's device and build fields. Shared helpers
 * and host names come from BeMetricsTest.
 */
package com.obrinex.bemetrics;

import static com.obrinex.bemetrics.BeMetricsTest.MAIN;
import static com.obrinex.bemetrics.BeMetricsTest.awaitReceived;
import static com.obrinex.bemetrics.BeMetricsTest.received;
import static com.obrinex.bemetrics.BeMetricsTest.settle;
import static com.obrinex.bemetrics.BeMetricsTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.mirorix.analytics.EventGenerator;
import com.obrinex.gdpr.R;
import com.obrinex.gdpr.activity.GDPRBaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The policy, once accepted, stays accepted for the process, so this test has a class (and so a
 * JVM) of its own: the app starts as on a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public class BeMetricsPolicyTest {

    @Test
    public void gameEventsReachTheServerOnlyAfterThePolicyIsAccepted() throws Exception {
        List<String> firstLaunches = new ArrayList<>();
        // Subscribed before the app starts, so the first-launch event published during start-up is
        // caught.
        com.ad.wrapper.Rx.subscribePublisher("first_launch_event").subscribe(firstLaunches::add);
        Activity game = BeMetricsTest.start().get();
        // A token unique to this run, put into every event name, lets the received and stored
        // lookups pick out only this test's records.
        String token = Long.toHexString(System.nanoTime());
        EventGenerator.generateLogEvent("shop_open_" + token, new HashMap<>(Collections.singletonMap("coins", "12")));
        EventGenerator.generateStartLevelEvent(token, "easy");
        EventGenerator.generateLevelLoseEvent(token, "easy");
        com.ad.wrapper.Rx.publish("promo_interstitial_shown", "crosspromo", "promo_id", token, "ad_type", "interstitial");
        settle();
        // Sixteen seconds outlasts the 15-second block interval, so a send would have been tried
        // by now if the policy allowed it.
        Thread.sleep(16000);
        settle();
        // Exactly one first launch, from SessionManager.
        assertEquals(Collections.singletonList("SessionManager"), firstLaunches);
        assertEquals(0, received(MAIN, token).size());
        // Four events were generated (log, level start, level lose, promo shown), and all four are
        // waiting in storage.
        assertEquals(4, stored(token).size());

        // The game started the policy activity itself; its intent is taken from the shadow so the
        // same screen can be built and agreed.
        Intent policy = shadowOf(game).getNextStartedActivity();
        Robolectric.buildActivity(GDPRBaseActivity.class, policy).setup().get().findViewById(R.id.policy_agree_button).performClick();
        // Waits until all four records arrive, for at most 25 s.
        List<JSONObject> records = awaitReceived(MAIN, token, 4);
        assertEquals(4, records.size());
        assertEquals("shop_open_" + token, records.get(0).getString("event_name"));
        assertEquals("{\"name\":\"coins\",\"type\":\"string\",\"value\":\"12\"}", records.get(0).getJSONArray("event_properties").get(0).toString());
        assertEquals("level_start." + token + ".easy", records.get(1).getString("event_name"));
        assertEquals("level_lose." + token + ".easy", records.get(2).getString("event_name"));
        assertEquals("ads_show_sys", records.get(3).getString("event_name"));
        assertTrue(records.get(3).getJSONArray("event_properties").toString().contains("{\"name\":\"ad_net\",\"type\":\"string\",\"value\":\"crosspromo\"}"));
        for (int i = 0; i < 4; i++) {
            JSONObject record = records.get(i);
            assertEquals(records.get(0).getLong("session_id"), record.getLong("session_id"));
            // All four share the first record's session, and sequence numbers rise by one each, so
            // they were sent in generation order without gaps.
            assertEquals(records.get(0).getInt("sequence_number") + i, record.getInt("sequence_number"));
            assertEquals(Build.MODEL, record.getString("device_model"));
            assertEquals("com.fendaro.BouncingBallsgp", record.getString("bundle_id"));
            assertEquals("android.YOUR_APP_ID.google-play", record.getString("inner_id"));
            assertEquals("all", record.getString("ad_status"));
        }
    }
}
