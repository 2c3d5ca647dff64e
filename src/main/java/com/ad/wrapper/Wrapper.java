/*
 * Boots the ad and analytics layer from an Activity. The static block runs before `create` can
 * execute. It builds one serialized event bus, hands it to `Event`, and lets each component
 * subscribe to it. `create()` reads the debug flag from the app's `BuildConfig` and, in debug
 * builds, attaches a one-time console logger to the bus. It then parses the keys JSON, builds each
 * given `Wrapper` subclass by reflection and registers it for the activity's lifecycle. Last, it
 * publishes the keys JSON, and later the asset config parsed off the main thread, so components
 * can react.
 */
package com.ad.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.ad.wrapper.analytic.Analytic;
import com.mirorix.events.Event;
import com.mirorix.utils.AssetsUtils;
import com.mirorix.utils.Logger;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorNotImplementedException;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

public abstract class Wrapper extends ActivityLifecycleListener {

    /**
     * Optional key in the keys JSON; its integer value is only logged.
     */
    private static final String BUILD_TECH_VERSION = "build_tech_version";

    private static final String TAG = "SSDLOG-Wrapper";

    /**
     * Keeps the debug log subscriber from being attached more than once per process when
     * `create()` runs again.
     */
    private static boolean rxLog = false;
    /**
     * Set by `create()` just after instantiation, so it is still null inside a subclass
     * constructor.
     */
    protected Activity activity;
    protected JSONObject keysJson;
    /**
     * Shared event bus; the serializing wrapper lets `onNext` calls come from several threads.
     * Each map carries an "id" and a "sender" plus event-specific entries.
     */
    public static SerializedSubject<Map<String, Object>, Map<String, Object>> events;

    static {
        // The subject must exist before `Event.init` receives it and before the component `init`
        // calls subscribe to it.
        PublishSubject<Map<String, Object>> publishSubject = PublishSubject.create();
        events = new SerializedSubject<>(publishSubject);
        Event.init(events);
        GDPR.init();
        AdManager.init();
        Analytic.init();
        Banner.init();
        Share.init();
    }

    @SafeVarargs
    @SuppressWarnings("ConstantConditions")
    public static void create(Activity activity, String keysJsonData, Class<? extends Wrapper>... wrapperClasses) {

        boolean isDebug = getBuildConfigDebugValue(activity);

        activity.getApplication().registerActivityLifecycleCallbacks(RxApplicationLifecycleCallbacks.getInstance());

        // The pipeline drops three frequent ids and formats each event as "[thread] sender: id,
        // key: value, …", printing the "value" entry without its key. The first keyword group with
        // a substring match on the id picks the log level. A group list earlier in the concat
        // wins: "rewarded_shown" matches "shown" (info) before "show" (warn). When no group
        // matches, `first()` fails, and `onErrorReturn` emits the text so the subscriber logs it
        // at debug level. For example, "interstitial_closed" matches no group and is logged at
        // debug.
        if (isDebug && !rxLog) {
            rxLog = true;
            events.filter(map -> !map.get("id").equals("interstitial_after_time"))
                    .filter(map -> !map.get("id").equals("banner_width"))
                    .filter(map -> !map.get("id").equals("banner_height"))
                    .concatMap(map -> Observable.just("[" + Thread.currentThread().getName() + "] " + map.get("sender") + ": ")
                            .concatWith(Observable.just((String) map.get("id")))
                            .concatWith(Observable.from(map.entrySet())
                                    .filter(entry -> !entry.getKey().equals("id"))
                                    .filter(entry -> !entry.getKey().equals("sender"))
                                    .map(entry -> ", " + (entry.getKey().equals("value") ? "" : entry.getKey() + ": ") + entry.getValue()))
                            .collect(StringBuilder::new, StringBuilder::append)
                            .map(StringBuilder::toString)
                            .concatMap(s -> Observable.concat(
                                    Observable.just("fail", "error", "no_fill", "log")
                                            .filter(f -> ((String) map.get("id")).contains(f))
                                            .doOnNext(f -> Logger.e("Rx", s)),
                                    Observable.just("loaded", "available", "ready", "shown", "session_start", "app_foreground", "app_background", "anal")
                                            .filter(f -> ((String) map.get("id")).contains(f))
                                            .doOnNext(f -> Logger.i("Rx", s)),
                                    Observable.just("ad_enabled", "requested", "show", "init")
                                            .filter(f -> ((String) map.get("id")).contains(f))
                                            .doOnNext(f -> Logger.w("Rx", s)),
                                    Observable.just("width", "height", "app_json", "activity_on")
                                            .filter(f -> ((String) map.get("id")).contains(f))
                                            .doOnNext(f -> Logger.v("Rx", s))
                            ).first()
                                    .ignoreElements()
                                    .onErrorReturn(throwable -> s)
                            )
                    )
                    .subscribe(
                            s -> Logger.d("Rx", s),
                            throwable -> {
                                throw new OnErrorNotImplementedException("Rx log", throwable);
                            }
                    );
        }

        // Non-debug builds silence all `Logger` output.
        Logger.setLogLevel(isDebug ? Logger.VERBOSE : Logger.NO_LOGS);

        // Stays null when the data is not valid JSON, and is then handed to every wrapper and
        // published as null.
        JSONObject keysJson = null;

        try {
            keysJson = new JSONObject(keysJsonData);
            Logger.d(TAG, ("keysJson: " + keysJson.toString(2)));
            if (keysJson.has(BUILD_TECH_VERSION)) {
                // `getInt` throws when the value is not numeric; the shared catch only prints it,
                // because `keysJson` is already assigned.
                Logger.i(TAG, BUILD_TECH_VERSION + ": " + Integer.toString(keysJson.getInt(BUILD_TECH_VERSION)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Classes are instantiated in argument order through their no-argument constructor, so
        // each one needs an accessible one.
        for (Class<? extends Wrapper> wrapperClass : wrapperClasses) {
            Wrapper wrapper = null;
            try {
                wrapper = wrapperClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            wrapper.activity = activity;
            wrapper.keysJson = keysJson;
            ActivityLifecycle.addActivityLifecycleListener(activity, wrapper);
            Logger.d(TAG, "Instantiated: " + wrapperClass.getName());
        }

        // Published only after every wrapper is instantiated and registered.
        Rx.publish("app_json", TAG, keysJson);

        // The asset is read and parsed on the IO scheduler. A missing file or invalid JSON becomes
        // an empty stream, so nothing is published. A parsed result is published on the main
        // thread.
        Observable.fromCallable(() -> AssetsUtils.getAllFileData(activity, "ad_sdk_config.txt"))
                .concatMap(json -> Observable.fromCallable(() -> new JSONObject(json)))
                .onErrorResumeNext(Observable.empty())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(json -> Rx.publish("ad_sdk_config_json", TAG, json),
                        throwable -> {
                            throw new OnErrorNotImplementedException(throwable);
                        });

    }

    /**
     * Reads `DEBUG` from "<package name>.BuildConfig" by reflection. A missing class, a missing
     * field or no access all fall back to true, which turns on verbose logging.
     */
    private static Boolean getBuildConfigDebugValue(Context context) {
        Boolean isDebug = null;
        try {
            Class<?> buildConfigClazz = Class.forName(context.getPackageName() + ".BuildConfig");
            Field debugField = buildConfigClazz.getField("DEBUG");
            isDebug = (Boolean) debugField.get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            isDebug = true;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            isDebug = true;
        } catch (IllegalAccessException e) {
            isDebug = true;
            e.printStackTrace();
        }
        return isDebug;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Forwards each configuration change to the bus so subscribers need no activity callback
        // of their own.
        Rx.publish("on_configuration_changed", TAG, newConfig);
    }
}
