/*
 * Bridges one event bus to the BeMetrics analytics framework, with all wiring done in a static
 * initializer when the class loads. The first "app_json" config, after an optional debug domain
 * swap, initializes Framework with BeMetrics, publishes a stub app config and then signals
 * awaitedInitFramework. Ad enable and disable events wait for that signal and are then forwarded
 * as "ad_status_changed". Seven analytic topics are flattened and republished under the same names
 * on the obrinex bus, and the first activity creation registers lifecycle and component callbacks
 * on the application.
 */
package com.ad.bemetricadapter;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.obrinex.bemetrics.BeMetrics;
import com.obrinex.framework.Framework;
import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.ComponentCallback;
import com.mirorix.utils.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class BemetricAdapter extends Wrapper {

    private static final String BEMETRIC_ADAPTER = "bemetric-adapter";

    /**
     * A BehaviorSubject replays its latest value, so the ad status pipelines see the init signal
     * whether they subscribe before or after it is emitted.
     */
    @SuppressWarnings("WeakerAccess")
    static BehaviorSubject<String> awaitedInitFramework = BehaviorSubject.create();
    static final String MAIN_ANALYTICS_DOMAIN = "main_analytics_domain";
    static final String TEST_ANALYTICS_DOMAIN = "test_analytics_domain";
    static final String RESERVE_ANALYTICS_DOMAIN = "reserve_analytics_domain";
    private final static Observable<Activity> onCreate = Rx.subscribeToLifecycle("activity_on_create").share();
    @SuppressWarnings("unchecked")
    static Class<? extends com.obrinex.rxbase.Wrapper>[] integrationClass = new Class[]{BeMetrics.class};

    static {
        // combineLatest emits only after both sources have emitted, so ad_disabled events that
        // arrive before init are held back and only the latest is forwarded once init completes.
        // After that, each event passes straight through. The combiner drops the init string and
        // keeps the event map.
        Observable.combineLatest(
                awaitedInitFramework.take(1),
                Rx.subscribe("ad_disabled"),
                (s, map) -> map
        ).doOnNext(stringStringMap ->
                com.obrinex.rxbase.Rx.publish("ad_status_changed", stringStringMap.get("sender").toString(), "nothing")
        ).subscribe(stringObjectMap -> Logger.d(BEMETRIC_ADAPTER, "sent disable_ad to bemetrics"));

        // Mirrors the ad_disabled pipeline but publishes the status "all".
        Observable.combineLatest(
                awaitedInitFramework.take(1),
                Rx.subscribe("ad_enabled"),
                (s, map) -> map
        ).doOnSubscribe(() -> Logger.d(BEMETRIC_ADAPTER, " ad_enabled subscribe "))
                .doOnNext(stringStringMap ->
                        com.obrinex.rxbase.Rx.publish("ad_status_changed", stringStringMap.get("sender").toString(), "all")
                ).subscribe(stringObjectMap -> Logger.d(BEMETRIC_ADAPTER, "sent disable_ad to bemetrics"));

        // Each map is tagged with its topic name so rePublish can publish under the same topic.
        // doOnError only logs, and an error ends the whole merged stream.
        Observable.merge(
                Rx.subscribe("analytic_system_event").map(map -> Pair.create("analytic_system_event", map)),
                Rx.subscribe("analytic_log_event").map(map -> Pair.create("analytic_log_event", map)),
                Rx.subscribe("analytic_log_timed_event").map(map -> Pair.create("analytic_log_timed_event", map)),
                Rx.subscribe("analytic_custom_event").map(map -> Pair.create("analytic_custom_event", map)),
                Rx.subscribe("analytic_error_event").map(map -> Pair.create("analytic_error_event", map)),
                Rx.subscribe("analytic_ad_event").map(map -> Pair.create("analytic_ad_event", map)),
                Rx.subscribe("analytic_tech_event").map(map -> Pair.create("analytic_tech_event", map))
        ).doOnNext(pair -> rePublish(pair.first, pair.second))
                .doOnError(throwable -> Logger.d(BEMETRIC_ADAPTER, "error republish to bemetrics" + throwable.getMessage()))
                .subscribe();

        // checkDebug runs before Framework.init, so the swapped domains are in the config string
        // init reads. take(1) after init means init, the stub config and the init signal happen
        // only for the first config.
        Rx.subscribe("app_json", JSONObject.class)
                .map(BemetricAdapter::checkDebug)
                .doOnNext(jsonObject -> Framework.init(jsonObject.toString(), integrationClass))
                .take(1)
                .doOnNext(jsonObject -> com.obrinex.rxbase.Rx.publish("app_config_json", BEMETRIC_ADAPTER, getStubAppConfig()))
                .subscribe(s -> awaitedInitFramework.onNext("init framework"), e -> Logger.e(BEMETRIC_ADAPTER, "Error bemetric-adapter: " + e.getMessage()));

        // take(1) registers the callbacks on the Application once. Before that, nothing watches
        // lifecycle events on this path.
        Rx.subscribeToLifecycle("activity_on_create").take(1)
                .subscribe(activity -> {
                    ActivityCallback lifecycleHandler = new ActivityCallback();
                    activity.getApplication().registerActivityLifecycleCallbacks(lifecycleHandler);
                    activity.getApplication().registerComponentCallbacks(new ComponentCallback());
                    // The triggering activity was created before the handler was registered, so
                    // its creation is replayed by hand with an empty Bundle.
                    lifecycleHandler.onActivityCreated(activity, new Bundle());
                }, e -> Logger.e(BEMETRIC_ADAPTER, "Error bemetric-adapter: " + e.getMessage()));
    }

    /**
     * Copies the map so removing "id" and "sender" leaves the caller's map intact. Both keys must
     * be present. Example: {id:1, sender:"s", a:5, b:null} publishes sender "s" with data ["a",
     * 5].
     */
    private static void rePublish(String analytic_type, Map<String, Object> stringObjectMap) {
        Map<String, Object> body = new HashMap<>(stringObjectMap);
        String id = body.get("id").toString();
        String sender = body.get("sender").toString();
        body.remove("id");
        body.remove("sender");
        // Sized for every entry, but null values are skipped, so only the filled head of the
        // array is published. For example, 3 entries with one null value publish 4 slots.
        Object data[] = new Object[body.size() * 2];
        int iData = 0;

        // Flatten non-null entries into key/value pairs
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            if (entry.getValue() != null) {
                data[iData] = entry.getKey();
                // The pre-increment writes the value into the slot after its key, and the next
                // increment moves to the following key slot. iData therefore ends at twice the
                // number of non-null entries.
                data[++iData] = entry.getValue();
                ++iData;
            }
        }

        com.obrinex.rxbase.Rx.publish(analytic_type, sender, Arrays.copyOf(data, iData));
    }

    /**
     * Only when the config has a test domain and the host is a debug build, the main and reserve
     * domains both take the test domain's value. The same object is changed in place and returned.
     * Otherwise it passes through unchanged.
     */
    private static JSONObject checkDebug(JSONObject jsonObject) {
        if (jsonObject.has(TEST_ANALYTICS_DOMAIN) && isDebugBuild()) {
            String test_url = jsonObject.optString(TEST_ANALYTICS_DOMAIN);

            try {
                jsonObject.put(MAIN_ANALYTICS_DOMAIN, test_url);
                jsonObject.put(RESERVE_ANALYTICS_DOMAIN, test_url);
                Logger.d(BEMETRIC_ADAPTER, "change analytic url: " + jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Builds {"acs":{"options":[{"meta":{"config_group_id":0},"provider":"smartads_behaviour"}]}}.
     * If a put throws, the object is returned only partly filled.
     */
    private static JSONObject getStubAppConfig() {
        // get stub App config
        JSONObject json = new JSONObject();
        JSONObject acs = new JSONObject();
        JSONObject option = new JSONObject();
        JSONObject meta = new JSONObject();
        JSONArray options = new JSONArray();
        try {
            meta.put("config_group_id", 0);
            option.put("meta", meta);
            option.put("provider", "smartads_behaviour");
            options.put(option);
            acs.put("options", options);
            json.put("acs", acs);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(BEMETRIC_ADAPTER, "app_config_json create error " + e.getMessage());
        }
        return json;
    }

    // Reads the host app's BuildConfig.DEBUG via reflection; treated as release if it can't be read
    private static boolean isDebugBuild() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentPackage = activityThread.getDeclaredMethod("currentPackageName");
            // currentPackageName is static, so the receiver passed to invoke is ignored.
            String packageName = (String) currentPackage.invoke(activityThread);
            Class<?> debug = Class.forName(packageName + ".BuildConfig");
            Field field = debug.getField("DEBUG");
            return (boolean) field.get(null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached only when one of the caught reflection exceptions occurs.
        return false;
    }
}
