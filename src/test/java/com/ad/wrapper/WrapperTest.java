/*
 * Checks the Wrapper core in three ways. Lifecycle calls routed through ActivityLifecycle must
 * reach both a module made by Wrapper.create and the per-activity lifecycle streams on the bus.
 * RxApplicationLifecycleCallbacks must stream any activity's callbacks once a wrapper exists.
 * disable_ad and enable_ad must be stored in shared preferences and announced. Recorder logs each
 * callback into a static list. Subscriptions are made and settled before Wrapper.create so that
 * events published during creation, such as app_json and ad_sdk_config_json, are caught.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mirorix.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrapperTest {

    /** A module as a game hands it to Wrapper.create. */
    public static class Recorder extends Wrapper {
        /**
         * Static because Wrapper.create receives the class, not an instance, so the test can read
         * the calls only through the class.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            // Records whether activity and keysJson were already set when onCreate ran; "create
            // true android" means both were.
            calls.add("create " + (activity != null) + " " + keysJson.optString("platform"));
        }

        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onResume() {
            calls.add("resume");
        }

        @Override
        public void onPause() {
            calls.add("pause");
        }

        @Override
        public void onStop() {
            calls.add("stop");
        }

        @Override
        public void onBackPressed() {
            calls.add("back");
        }

        @Override
        public void onDestroy() {
            calls.add("destroy");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
            calls.add("result " + requestCode);
        }
    }

    @Test
    public void lifecycleReachesModulesAndTheBus() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        List<Object> appJson = new ArrayList<>();
        for (String id : new String[]{"activity_on_create", "activity_on_start", "activity_on_resume",
                "activity_on_pause", "activity_on_stop", "activity_on_backpressed", "activity_on_destroy"}) {
            // subscribeToLifecycle ties each stream to this one activity.
            Rx.subscribeToLifecycle(activity, id).subscribe(a -> events.add(id));
        }
        Rx.subscribe("app_json", JSONObject.class).subscribe(appJson::add);
        List<JSONObject> sdkConfig = new ArrayList<>();
        Rx.subscribe("ad_sdk_config_json", JSONObject.class).subscribe(sdkConfig::add);
        List<Object> sdkInfo = Collections.synchronizedList(new ArrayList<>());
        // Only analytic events named sdk_info are kept, and from each only its map.
        Rx.subscribe("analytic_custom_event").filter(m -> "sdk_info".equals(m.get("event_name"))).subscribe(m -> sdkInfo.add(m.get("map")));
        BusTestSupport.settle();
        // Cleared so only calls made by this test are compared.
        Recorder.calls.clear();

        Wrapper.create(activity, BusTestSupport.KEYS, Recorder.class);
        ActivityLifecycle.onCreate(activity, null);
        ActivityLifecycle.onStart(activity);
        ActivityLifecycle.onResume(activity);
        ActivityLifecycle.onActivityResult(activity, 7, 0, null);
        ActivityLifecycle.onBackPressed(activity);
        ActivityLifecycle.onPause(activity);
        ActivityLifecycle.onStop(activity);
        ActivityLifecycle.onDestroy(activity);
        // After destroy the activity has no listeners left.
        ActivityLifecycle.onStart(activity);

        // Eight events: the bus streams see the second onStart as well, while Recorder, checked
        // below, records only one start.
        assertTrue(BusTestSupport.await(() -> events.size() >= 8));
        assertEquals(List.of("create true android", "start", "resume", "result 7", "back", "pause", "stop", "destroy"), Recorder.calls);
        // Each id has its own subscription, so only the set of events is fixed, not their order.
        Collections.sort(events);
        assertEquals(List.of("activity_on_backpressed", "activity_on_create", "activity_on_destroy", "activity_on_pause",
                "activity_on_resume", "activity_on_start", "activity_on_start", "activity_on_stop"), events);
        // The last app_json carries the platform taken from BusTestSupport.KEYS.
        assertEquals("android", ((JSONObject) appJson.get(appJson.size() - 1)).optString("platform"));
        assertTrue(BusTestSupport.await(() -> !sdkConfig.isEmpty()));
        // Only the first published config is checked for the excluded_classes list.
        assertTrue(sdkConfig.get(0).has("excluded_classes"));
        // The keys' "versions" is empty: a session start still reports sdk_info, with no versions.
        Rx.publish("session_start", "test");
        assertTrue(BusTestSupport.await(() -> !sdkInfo.isEmpty()));
        assertEquals(Collections.emptyMap(), sdkInfo.get(0));
    }

    @Test
    public void applicationCallbacksStreamEveryActivity() throws Exception {
        Activity first = Robolectric.buildActivity(Activity.class).get();
        Wrapper.create(first, BusTestSupport.KEYS);
        // Obtained after Wrapper.create; the test then drives a second, separate activity and
        // expects its callbacks.
        RxApplicationLifecycleCallbacks callbacks = RxApplicationLifecycleCallbacks.getInstance();
        List<String> seen = new ArrayList<>();
        callbacks.onActivityCreated.subscribe(a -> seen.add("created"));
        callbacks.onActivityResumed.subscribe(a -> seen.add("resumed"));
        callbacks.onActivityStopped.subscribe(a -> seen.add("stopped"));
        callbacks.onActivityDestroyed.subscribe(a -> seen.add("destroyed"));

        // A new activity goes through setup, pause, stop and destroy; only four callbacks are
        // subscribed, so only these four appear.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();

        // Asserted without await, so the four callbacks must arrive synchronously during the
        // controller calls.
        assertEquals(List.of("created", "resumed", "stopped", "destroyed"), seen);
    }

    @Test
    public void disableAndEnableAdAreKeptAndAnnounced() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        List<String> states = Collections.synchronizedList(new ArrayList<>());
        Rx.subscribe("ad_disabled").subscribe(m -> states.add("disabled"));
        Rx.subscribe("ad_enabled").subscribe(m -> states.add("enabled"));
        BusTestSupport.settle();
        Wrapper.create(activity, BusTestSupport.KEYS);
        ActivityLifecycle.onCreate(activity, null);
        BusTestSupport.settle();
        // Preferences are read through the activity that AdInstance holds as current after
        // onCreate.
        Activity prefsOwner = AdInstance.getInstance(activity).currentActivity;
        // Cleared so no state announced during creation is compared.
        states.clear();

        Rx.publish("disable_ad", "game");
        assertTrue(BusTestSupport.await(() -> states.contains("disabled")));
        // disable_ad is persisted as true in the amad_storage preferences.
        assertTrue(SharedPreferenceUtils.getBoolean(prefsOwner, "amad_storage", "disable_ad"));

        Rx.publish("enable_ad", "game");
        assertTrue(BusTestSupport.await(() -> states.contains("enabled")));
        assertEquals(false, SharedPreferenceUtils.getBoolean(prefsOwner, "amad_storage", "disable_ad"));
        // Exactly one announcement per request, in the order sent.
        assertEquals(List.of("disabled", "enabled"), states);
        ActivityLifecycle.onDestroy(activity);
    }
}
