/*
 * Turns SDK and app events into analytic events on the shared bus, all sent with sender "Analytic"
 * as alternating key/value arguments. `init` sets up session tracking and an "sdk_info" event for
 * each session start. It registers an `EventGenerator` listener that turns callbacks into dotted
 * log event names. It also adds subscriptions that republish raw ad events under common names with
 * a "_sys" or "_tech" suffix. Custom data passed through the listener is kept in a static field
 * and merged into log events that carry a map.
 */
package com.ad.wrapper.analytic;

import android.util.Pair;

import com.ad.wrapper.Rx;
import com.mirorix.analytics.EventGenerator;
import com.mirorix.analytics.EventsListener;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.exceptions.OnErrorNotImplementedException;

@SuppressWarnings("Convert2MethodRef")
public final class Analytic {

    public static final String AD_NET = "ad_net";
    public static final String ANALYTIC = "analytic";
    public static final String ANALYTIC_AD_EVENT = "analytic_ad_event";
    public static final String ANALYTIC_CUSTOM_EVENT = "analytic_custom_event";
    public static final String ANALYTIC_LOG_EVENT = "analytic_log_event";
    public static final String ANALYTIC_LOG_TIMED_EVENT = "analytic_log_timed_event";
    public static final String ANALYTIC_SYSTEM_EVENT = "analytic_system_event";
    public static final String ANALYTIC_TECH_EVENT = "analytic_tech_event";
    public static final String ANALYTIC_USER_PROPERTIES = "analytic_user_properties";
    public static final String EVENT_NAME = "event_name";
    public static final String EVENT_PARAMS_INIT = "event_params_init";
    public static final String MAP = "map";
    /**
     * `publishLogEvent` drops names ending in these suffixes, so listener-driven log events cannot
     * take names that system and ad events use.
     */
    private static final String POSTFIX_SYS = "_sys";
    private static final String POSTFIX_TECH = "_tech";
    public static final String SESSIONS_JSON = "sessions_json";

    /**
     * Replaced whole by `onGenerateSetCustomData` and never cleared; it stays null until the first
     * non-null map arrives.
     */
    public static Map<String, String> customData;

    /**
     * `Wrapper`'s static block calls this before `create()` publishes "app_json", so the
     * subscriptions below are in place by then.
     */
    public static void init() {
        SessionManager.init();
        sdkInfo();
        ssdAnalyticEventsListener();
        adEvents();
    }

    private static void sdkInfo() {

        // Fires for each "session_start" publisher and pairs it with the versions map taken from
        // the first "app_json". `withLatestFrom` drops session starts that arrive before that
        // JSON, and `take(1)` ignores any later "app_json".
        Rx.subscribePublisher("session_start")
                .withLatestFrom(
                        Rx.subscribe("app_json", JSONObject.class)
                                .take(1)
                                .map(json -> {
                                    // An absent "versions" object, or an empty one whose `names()`
                                    // is null, yields an empty map. For example,
                                    // {"versions":{"ads":"1.2"}} yields {ads=1.2}.
                                    JSONObject versionJson = json.optJSONObject("versions");
                                    Map<String, String> sdkMap = new HashMap<>();
                                    for (int i = 0; versionJson != null && versionJson.names() != null && i < versionJson.names().length(); i++) {
                                        String name = versionJson.names().optString(i);
                                        sdkMap.put(name, versionJson.optString(name));
                                    }
                                    return sdkMap;
                                }), (sender, versions) -> new Pair<>(sender, versions))
                .subscribe(
                        pair -> {
                            // The session-start publisher goes under `ANALYTIC` and the versions
                            // under `MAP`.
                            publish(
                                    ANALYTIC_CUSTOM_EVENT,
                                    EVENT_NAME, "sdk_info",
                                    ANALYTIC, pair.first,
                                    MAP, pair.second
                            );
                        },
                        throwable -> {
                            throw new OnErrorNotImplementedException(throwable);
                        }
                );
    }

    private static void ssdAnalyticEventsListener() {

        // Each callback becomes a dotted event name. For example,
        // `onGenerateStartLevelEvent("w1","3")` publishes "level_start.w1.3".
        EventGenerator.addAnalyticsListener(new EventsListener() {
            @Override
            public void onGenerateAppInstallEvent() {
                // Required by the listener; nothing to do here
            }

            @Override
            public void onGenerateAppStartEvent(String deviceId) {
                // App start goes out as a system event with the "_sys" suffix, bypassing the
                // suffix filter in `publishLogEvent`.
                Analytic.publishSystem("app_start");
            }

            @Override
            public void onGenerateButtonClickEvent(String buttonName) {
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, "button_click." + buttonName);
            }

            @Override
            public void onGenerateStartSceneEvent(int sceneNum, String sceneName) {
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, "scene_start." + sceneName + "." + sceneNum);
            }

            @Override
            public void onGenerateStartLevelEvent(String levelGroup, String levelSubgroup) {
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, "level_start." + levelGroup + "." + levelSubgroup);
            }

            @Override
            public void onGenerateWinLevelEvent(String levelGroup, String levelSubgroup) {
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, "level_win." + levelGroup + "." + levelSubgroup);
            }

            @Override
            public void onGenerateInAppShopButtonClickEvent() {
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, "inapp_shop_button_click");
            }

            @Override
            public void onGenerateInAppItemButtonClickEvent(String type, String id) {
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, "inapp_item_button_click." + type + "." + id);
            }

            @Override
            public void onGenerateInAppPurchaseCompletedEvent(String placement) {
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, "inapp_purchase_completed." + placement);
            }

            @Override
            public void onGenerateInAppPurchaseFailedEvent(String placement) {
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, "inapp_purchase_failed." + placement);
            }

            @Override
            public void onGenerateInAppPurchaseCanceledEvent(String placement) {
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, "inapp_purchase_cancelled." + placement);
            }

            @Override
            public void onGenerateInAppPurchaseRefundedEvent(String placement) {
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, "inapp_purchase_refunded." + placement);
            }

            @Override
            public void onGenerateInAppPurchaseRestoredEvent(boolean isAutomatic) {
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, "inapp_purchase_restored." + isAutomatic);
            }

            @Override
            public void onGenerateLootAppendEvent(String type, int value) {
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, "loot_append." + type + "." + value);
            }

            @Override
            public void onGenerateLootConsumeEvent(String type, String actionName, int value) {
                // The name order differs from the parameter order: ("coins","buy",5) gives
                // "loot_consume.coins.5.buy".
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, "loot_consume." + type + "." + value + "." + actionName);
            }

            @Override
            public void onGenerateLevelLoseEvent(String levelGroup, String levelSubgroup) {
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, "level_lose." + levelGroup + "." + levelSubgroup);
            }

            @Override
            public void onGenerateGameOverEvent(String gameOverReason) {
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, "game_over." + gameOverReason);
            }

            @Override
            public void onGenerateLogEvent(String s) {
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, s);
            }

            @Override
            public void onGenerateLogEvent(String s, Map<String, String> map) {
                Analytic.publishLogEvent(ANALYTIC_LOG_EVENT, s, map);
            }

            @Override
            public void onGenerateLogTimedEvent(String s) {
                Analytic.publishLogEvent(ANALYTIC_LOG_TIMED_EVENT, s);
            }

            @Override
            public void onGenerateLogTimedEvent(String s, Map<String, String> map) {
                Analytic.publishLogEvent(ANALYTIC_LOG_TIMED_EVENT, s, map);
            }

            @Override
            public void onGenerateEndTimedEvent(String s) {
                // Ending a timed event uses its own key, "analytic_end_timed_event".
                Analytic.publishLogEvent("analytic_end_timed_event", s);
            }

            @Override
            public void onGenerateSetCustomData(Map<String, String> map) {
                // A null map is ignored, keeping the earlier custom data.
                if (map != null)
                    Analytic.customData = map;
            }
        });

    }

    /**
     * Writes into and returns the caller's map; custom entries overwrite event entries with the
     * same key.
     */
    private static Map<String, String> insertCustomData(Map<String, String> map) {
        if (customData != null)
            for (Map.Entry<String, String> entry : customData.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        return map;
    }

    /**
     * `values` holds alternating keys and values, all published with sender "Analytic".
     */
    private static void publish(String key, Object... values) {
        Rx.publish(key, "Analytic", values);
    }

    /**
     * For example, "purchase_sys" or "x_tech" is silently dropped.
     */
    private static void publishLogEvent(String analytic_event, String event, Map<String, String> data) {
        if (event.endsWith(POSTFIX_SYS) || event.endsWith(POSTFIX_TECH)) return;

        publish(
                analytic_event,
                EVENT_NAME, event,
                MAP, insertCustomData(data),
                SESSIONS_JSON, SessionManager.getSessionsJson()
        );
    }

    /**
     * Sends no `MAP`, so custom data is not attached to events without parameters.
     */
    private static void publishLogEvent(String analytic_event, String event) {
        if (event.endsWith(POSTFIX_SYS) || event.endsWith(POSTFIX_TECH)) return;

        publish(
                analytic_event,
                EVENT_NAME, event,
                SESSIONS_JSON, SessionManager.getSessionsJson()
        );
    }

    private static void publishSystem(String event_name) {
        publish(
                ANALYTIC_SYSTEM_EVENT,
                EVENT_NAME, event_name + POSTFIX_SYS,
                SESSIONS_JSON, SessionManager.getSessionsJson()
        );
    }

    /**
     * `buffer(2)` turns `params` into key/value pairs stored as strings in insertion order.
     * `last()` then emits the filled map once. `params` therefore needs at least one pair and an
     * even length. For example, ("ad_net", "X", "requests", 3) gives {ad_net=X, requests=3}.
     */
    private static void publishAd(String adEvent, Object... params) {

        Observable.just(new LinkedHashMap<String, String>())
                .flatMap(map -> Observable.from(params)
                        .buffer(2)
                        .doOnNext(value -> map.put(String.valueOf(value.get(0)), String.valueOf(value.get(1))))
                        .last()
                        .map(value -> map))
                .subscribe(map -> analyticAdPublish(ANALYTIC_AD_EVENT, adEvent, getPostfix(map), map),
                        throwable -> {
                            throw new OnErrorNotImplementedException(throwable);
                        });
    }


    /**
     * A "_tech" suffix always routes to `ANALYTIC_TECH_EVENT`, whatever `eventName` is passed.
     */
    private static void analyticAdPublish(String eventName, String adEvent, String postfix, LinkedHashMap<String, String> map) {
        if (postfix.equals(POSTFIX_TECH))
            publish(ANALYTIC_TECH_EVENT,
                    EVENT_NAME, adEvent + postfix,
                    MAP, map
                    );
        else
            publish(eventName,
                    EVENT_NAME, adEvent + postfix,
                    MAP, map
            );
    }

    /**
     * Like `publishAd`, but a value whose class is exactly `HashMap` is merged into the result
     * rather than stored under its key.
     */
    private static void publishAdWithMap(String adEvent, Object... params) {

        Observable.just(new LinkedHashMap<String, String>())
                .flatMap(map -> Observable.from(params)
                        .buffer(2)
                        .doOnNext(value -> {

                            // The comparison is by class name, so `LinkedHashMap` or other map
                            // types are stringified instead of merged.
                            Class valueClass = value.get(1).getClass();

                            // A HashMap value is merged in; anything else is stored under its key
                            if (valueClass.toString().equals(HashMap.class.toString())) {
                                Map<String, String> valueMap = (Map<String, String>) value.get(1);
                                // Merged entries can overwrite earlier pairs such as "ad_net", and
                                // the "map" key itself is not stored.
                                map.putAll(valueMap);
                            } else
                                map.put(String.valueOf(value.get(0)), String.valueOf(value.get(1)));
                        })
                        .last()
                        .map(value -> map))
                .subscribe(map -> analyticAdPublish(ANALYTIC_AD_EVENT, adEvent, getPostfix(map), map),
                        throwable -> {
                            throw new OnErrorNotImplementedException(throwable);
                        });
    }

    private static String getPostfix(LinkedHashMap<String, String> map) {
        // Banner ads become technical events; every other ad type, or a missing "ad_type", becomes
        // a system event. For example, ad_type "banner" with "ads_show" gives "ads_show_tech".
        return (map.containsKey("ad_type") && map.get("ad_type").equals("banner")) ? POSTFIX_TECH : POSTFIX_SYS;
    }

    /**
     * A source event may appear in more than one call, such as "interstitial_shown". Each call is
     * its own subscription, so both targets are published for one event.
     */
    private static void adEvents() {

        handleAdEvents("banner_shown", "ads_show");
        handleAdEvents("banner_clicked", "ads_click");

        handleAdEvents("interstitial_shown", "ads_show");
        handleAdEvents("interstitial_clicked", "ads_click");
        handleAdEvents("interstitial_closed", "ads_close");

        handleAdEvents("rewarded_shown", "reward_show");
        handleAdEvents("rewarded_click", "reward_click");
        handleAdEvents("rewarded_closed", "reward_close");

        handleAdEvents("rewarded_rewarded", "reward_complete");

        handleAdEvents("promo_interstitial_shown", "ads_show");
        handleAdEvents("promo_interstitial_click", "ads_click");
        handleAdEvents("promo_interstitial_closed", "ads_close");

        handleAdEvents("promo_rewarded_shown", "reward_show");
        handleAdEvents("promo_rewarded_click", "reward_click");
        handleAdEvents("promo_rewarded_closed", "reward_close");
        handleAdEvents("promo_rewarded_complete", "reward_complete");

        handleAdEvents("interstitial_shown", "interstitial_show");

        handleAdEvents("rewarded_shown", "rewarded_video_show");
        handleAdEvents("rewarded_closed", "rewarded_video_close");
        // Published straight through `publish`, so this event gets no suffix and no `ads` routing.
        Rx.subscribe("rewarded_rewarded")
                .subscribe(map -> publish("rewarded_video_complete", AD_NET, map.get("sender"), "reward", map.get("value")),
                        throwable -> {
                            throw new OnErrorNotImplementedException(throwable);
                        });
        handleAdEvents("rewarded_click", "rewarded_video_click");

        // Each triple is the load request, the loaded event, and the name published with the
        // request count.
        handleAdRequest("load_interstitial_network", "interstitial_loaded", "interstitial_is_available");
        handleAdRequest("load_rewarded_network", "rewarded_loaded", "rewarded_video_is_available");
        handleAdRequest("banner_load", "banner_loaded", "banner_show");
    }

    // Counts load requests until the loaded event, then publishes the count with the publisher
    private static void handleAdRequest(String loadEvent, String loadedEvent, String availableEvent) {
        // `count()` emits when the first loaded event ends `takeUntil`. `zipWith` pairs that count
        // with the loaded event's publisher, and `repeat()` starts the next cycle. For example,
        // three "load_interstitial_network" events followed by "interstitial_loaded" from X
        // publish "interstitial_is_available" with ad_net X and requests 3.
        Rx.subscribe(loadEvent)
                .takeUntil(Rx.subscribe(loadedEvent))
                .count()
                .zipWith(Rx.subscribePublisher(loadedEvent), (requests, sender) -> new Pair<>(requests, sender))
                .repeat()
                .subscribe(pair -> publishAd(availableEvent, AD_NET, pair.second, "requests", pair.first),
                        throwable -> {
                            throw new OnErrorNotImplementedException(throwable);
                        });
    }

    /**
     * Republishes from as to with the publisher under "ad_net". The event's map is merged in when
     * it is a HashMap.
     */
    private static void handleAdEvents(String from, String to) {
        // The pair holds the publisher and the event map. Any "ad_type" in that map decides the
        // suffix through `getPostfix`.
        Rx.subscribePublisherWithMap(from)
                .subscribe(pair -> publishAdWithMap(to, AD_NET, pair.first, MAP, pair.second),
                        throwable -> {
                            throw new OnErrorNotImplementedException(throwable);
                        });
    }

}
