/*
 * Keeps its state in static BehaviorSubjects, so classes of the package read the latest values
 * without holding this module. The static block listens for policy acceptance and app config from
 * class load on, also taking them from missed_event. Each instance waits for its first keys JSON,
 * parses it, publishes it as appJson and its versions string as library, then calls start. start
 * builds the storage and a Session, then logs the open, the install (once), hides and crashes.
 */
package com.obrinex.bemetrics;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import com.mirorix.utils.Logger;
import com.mirorix.utils.SharedPreferenceUtils;
import com.obrinex.analytics.AdStatus;
import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import org.json.JSONObject;

/**
 * The analytics module Framework.init creates: it holds what Session reads (keys JSON, app config,
 * event counter, storage), starts the Session once an activity is known and logs the app's own
 * start, install, hide and crash events through it.
 */
public class BeMetrics extends Wrapper {

    static final String TAG = "bemetrics";
    private static final String PREFERENCES = "bemetrics";
    private static final String INSTALLED_KEY = "installed";

    static final BehaviorSubject<Boolean> eventParamsInit = BehaviorSubject.create();
    static final BehaviorSubject<JSONObject> appJson = BehaviorSubject.create();
    static final BehaviorSubject<JSONObject> appConfig = BehaviorSubject.create();
    /**
     * Starts at 0 so the counter's getValue is never null.
     */
    static final BehaviorSubject<Integer> numberEvents = BehaviorSubject.createDefault(0);
    static final BehaviorSubject<String> library = BehaviorSubject.create();
    /**
     * Assigned only in start, so it is null until the first keys JSON has been handled.
     */
    static EventsStorage eventsStorage;

    /**
     * Turns true on "policy_accepted" "base" or "non_eu_policy_accepted", also when published
     * before this module listened.
     */
    private static final BehaviorSubject<Boolean> policyAccepted = BehaviorSubject.createDefault(false);

    static {
        // && binds before ||, so non_eu_policy_accepted counts with any value, while
        // policy_accepted counts only with the value "base".
        Observable.merge(Rx.subscribe("policy_accepted"), Rx.subscribe("non_eu_policy_accepted"), Rx.subscribe("missed_event"))
                .filter(map -> map.get("id").equals("non_eu_policy_accepted")
                        || map.get("id").equals("policy_accepted") && "base".equals(map.get("value")))
                .subscribe(map -> policyAccepted.onNext(true), e -> Logger.e(TAG, "policy", e));

        Observable.merge(
                Rx.subscribe("app_config_json", JSONObject.class),
                Rx.subscribe("missed_event").filter(map -> map.get("id").equals("app_config_json")).map(map -> (JSONObject) map.get("value"))
        ).subscribe(appConfig::onNext, e -> Logger.e(TAG, "app config", e));
    }

    public BeMetrics() {
        // Through Framework.init, activity is set before the keys are published, so start receives
        // it. Invalid JSON goes to the logger, and start never runs.
        keysJson.take(1)
                .map(JSONObject::new)
                .doOnNext(json -> library.onNext(json.optString("versions")))
                .doOnNext(appJson::onNext)
                .subscribe(json -> start(activity), e -> Logger.e(TAG, "keys json", e));
    }

    private static void start(Activity activity) {
        Context context = activity.getApplicationContext();
        eventsStorage = new EventsStorage(context);
        Session session = new Session(context, policyAccepted);
        Session.setAdStatusBS(new AdStatus());

        session.logAppOpenEvent();
        // The flag is saved before the install event is logged, so the install is logged at most
        // once for as long as the preferences last.
        if (!SharedPreferenceUtils.getBoolean(context, PREFERENCES, INSTALLED_KEY)) {
            SharedPreferenceUtils.putBoolean(context, PREFERENCES, INSTALLED_KEY, true);
            session.logAppInstallEvent();
        }

        context.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI leaves the screen, so one
                // hide is logged per trip to the background.
                if (level == TRIM_MEMORY_UI_HIDDEN) session.logAppHideEvent();
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
            }
        });

        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Logs first, then hands the crash to the handler installed before, so that handler's own
        // handling still happens.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            session.logAppCrashEvent(thread, throwable);
            if (previous != null) previous.uncaughtException(thread, throwable);
        });
    }

    /**
     * The latest resumed activity, else the latest created one.
     */
    static Observable<Activity> getActivity() {
        return Observable.merge(ActivityCallback.onResumed, ActivityCallback.onCreated);
    }

    static String getPlatform() {
        // appJson.getValue() is null before the first keys JSON, so these getters must run after
        // it.
        return appJson.getValue().optString("platform");
    }

    static int getConfigGroupId() {
        // Needs an app config that holds acs.options[0].meta; optInt gives 0 when config_group_id
        // itself is missing.
        return appConfig.getValue().optJSONObject("acs").optJSONArray("options").optJSONObject(0)
                .optJSONObject("meta").optInt("config_group_id");
    }

    static String getInnerId() {
        return appJson.getValue().optString("inner_id");
    }

    static String getMarketVersion() {
        return appJson.getValue().optString("build_name");
    }

    static int getTechVersion() {
        return appJson.getValue().optInt("build_tech_version");
    }
}
