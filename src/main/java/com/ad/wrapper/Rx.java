/*
 * Carries string-keyed events over the shared Wrapper.events stream. Publishers turn an id, a
 * sender name and loose values into one map and hand it to onNext. Subscribers filter that stream
 * by the map's ID entry, then take the VALUE entry, the SENDER entry or the whole map. The string
 * constants are the event ids and map keys both sides must agree on. Every subscription is made on
 * the computation scheduler, and all public subscribe methods except the two
 * subscribeOnComputation ones deliver on the Android main thread.
 */
package com.ad.wrapper;

import android.app.Activity;
import android.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.SerializedSubject;

public final class Rx {

    //region constants

    public static final String VIEW = "view";
    /**
     * Keys of every event map: ID holds the event id that all subscribe methods filter on, SENDER
     * the publisher's name, and VALUE the payload when it is published as one trailing value.
     */
    public static final String SENDER = "sender";
    public static final String ID = "id";
    public static final String VALUE = "value";
    public static final String POLICY_CLOSED = "policy_closed";
    public static final String AD_DISABLED = "ad_disabled";
    public static final String BANNER_FIELD = "banner";
    public static final String BANNER_LOADED = "banner_loaded";
    public static final String BANNER_FAILED = "banner_failed";
    public static final String BANNER_CLICKED = "banner_clicked";
    public static final String BANNER_INIT = "banner_init";
    public static final String BANNER_SHOWN = "banner_shown";
    public static final String BANNER_VISIBLE = "banner_visible";
    public static final String INTERSTITIAL_FIELD = "interstitial";
    public static final String INTERSTITIAL_SHOWN =  "interstitial_shown";
    public static final String INTERSTITIAL_CLOSED =  "interstitial_closed";
    public static final String INTERSTITIAL_FAILED = "interstitial_failed";
    public static final String INTERSTITIAL_LOADED = "interstitial_loaded";
    public static final String INTERSTITIAL_CLICKED = "interstitial_clicked";
    public static final String INTERSTITIAL_READY = "interstitial_ready";
    public static final String SET_INTERSTITIAL_DELAY = "set_interstitial_delay";
    public static final String SHOW_INTERSTITIAL = "show_interstitial";
    public static final String SHOW_BANNER = "show_banner";
    public static final String IS_STANDARD_BANNER_TYPE = "is_standard_banner_type";
    public static final String SET_BANNER_REFRESH_RATE = "set_banner_refresh_rate";
    public static final String ON_CONFIGURATION_CHANGED = "on_configuration_changed";
    public static final String BANNER_HEIGHT = "banner_height";
    public static final String BANNER_WIDTH = "banner_width";
    public static final String ADS_SHOW = "ads_show";
    public static final String ADS_CLICK = "ads_click";
    public static final String DISABLE_AD = "disable_ad";
    public static final String ENABLE_AD = "enable_ad";
    public static final String AD_NETS = "ad_nets";
    public static final String ACTIVITY_ON_CREATE = "activity_on_create";
    public static final String ACTIVITY_ON_START = "activity_on_start";
    public static final String ACTIVITY_ON_ATTACHED_TO_WINDOW = "activity_on_attached_to_window";
    public static final String ACTIVITY_ON_RESUME = "activity_on_resume";
    public static final String ACTIVITY_ON_BACKPRESSED = "activity_on_backpressed";
    public static final String ACTIVITY_ON_PAUSE = "activity_on_pause";
    public static final String ACTIVITY_ON_STOP = "activity_on_stop";
    public static final String ACTIVITY_ON_RESTART = "activity_on_restart";
    public static final String ACTIVITY_ON_DESTROY = "activity_on_destroy";
    //region unity unity events
    public static final String SET_SKIP_INTERVAL = "skip_interval";
    public static final String RESTART_TIMER = "restart_timer";
    public static final String UNITY_RESUME_SCENE = "on_resume_scene";
    public static final String UNITY_PAUSE_SCENE = "on_pause_scene";
    public static final String UNITY_NEW_SCENE = "on_new_scene";
    public static final String UNITY_IN_ACTIVE_APLLICATION = "on_application_inactive";

    // Ad Type attr
    public static final String AD_TYPE = "ad_type";
    public static final String PROMO = "promo";
    public static final String INNER = "inner";

    //endregion
    //endregion

    //region promo
    public static final String SHOW_PROMO_BANNER = "show_promo_banner";
    public static final String SHOW_PROMO_INTERSTITIAL = "show_promo_interstitial";
    public static final String SHOW_PROMO_REWARDED = "show_promo_rewarded";
    public static final String IS_COMMERCIAL_LOADED = "is_commercial_loaded";
    public static final String COMMERCIAL_IS_LOADED = "commercial_is_loaded";
    public static final String PROMO_BANNER_AVAILABLE = "promo_banner_available";
    public static final String PROMO_VIDEO_AVAILABLE = "promo_video_available";
    public static final String COMMERCIAL_INTERSTITIAL_READY = "commercial_interstitial_ready";
    public static final String PROMO_INTERSTITIAL_SHOWN = "promo_interstitial_shown";
    public static final String PROMO_INTERSTITIAL_INIT = "promo_interstitial_init";
    public static final String PROMO_INTERSTITIAL_CLOSED = "promo_interstitial_closed";
    public static final String PROMO_INTERSTITIAL_CLICK = "promo_interstitial_click";
    public static final String PROMO_BANNER_LOADED = "promo_banner_loaded";
    public static final String PROMO_BANNER_INIT = "promo_banner_init";
    public static final String PROMO_REWARDED_COMPLETE = "promo_rewarded_complete";
    public static final String PROMO_REWARDED_SHOWN = "promo_rewarded_shown";
    public static final String PROMO_REWARDED_INIT = "promo_rewarded_init";
    public static final String PROMO_REWARDED_CLOSED = "promo_rewarded_closed";
    public static final String PROMO_REWARDED_CLICK = "promo_rewarded_click";

    public static final String PROMO_ID = "promo_id";
    public static final String INTERSTITIAL_REQUESTED = "interstitial_requested";
    public static final String REWARDED_REQUESTED = "rewarded_requested";
    public static final String FULLSCREEN_FIELD = "fullscreen";
    public static final String NATIVE_FIELD = "native";
    public static final String AD_SDK_CONFIG_JSON = "ad_sdk_config_json";
    public static final String GDPR_SUPPORT_NONE_VALUE = "none";
    public static final String GDPR_SUPPORT_DEFAULT_VALUE = "default";
    public static final String GDPR_SUPPORT_CUSTOM_VALUE = "custom";
    public static final String GDPR_SUPPORT = "gdpr_support";
    public static final String REWARD_CLOSE = "reward_close";
    public static final String REWARD_COMPLETE = "reward_complete";
    public static final String REWARD_CLICK = "reward_click";
    public static final String REWARD_SHOW = "reward_show";
    public static final String REWARDED_VIDEO_FIELD = "rewarded_video";
    public static final String REWARDED_LOADED = "rewarded_loaded";
    public static final String REWARDED_REWARDED = "rewarded_rewarded";
    public static final String REWARDED_SHOWN = "rewarded_shown";
    public static final String REWARDED_CLICK = "rewarded_click";
    public static final String REWARDED_FAILED = "rewarded_failed";
    public static final String REWARDED_CLOSED = "rewarded_closed";
    public static final String REWARDED_INIT = "rewarded_init";
    public static final String REWARDED_READY = "rewarded_ready";
    //endregion

    //region declarative
    public static final String POLICY_NONE = "policy_none";
    public static final String SUBSTRATE_REMOVE = "substrate_remove";
    public static final String CARROUSEL_FIELD = "carrousel";
    public static final String INTERSTITIAL_AFTER_TIME = "interstitial_after_time";
    public static final String AD_ENABLED = "ad_enabled";
    public static final String AD_NETS_PROMO_INTERSTITIAL = "ad_nets_promo_interstitial";
    public static final String APP_JSON = "app_json";
    //endregion

    // region FLEX
    public static final String FLEX_SHOWN = "flex_shown";
    public static final String FLEX_INIT = "flex_init";
    public static final String FLEX_LOADED = "flex_loaded";
    public static final String FLEX_FAILED = "flex_failed";
    public static final String FLEX_REQUESTED = "flex_requested";
    public static final String CLOSE_FLEX_NETWORK = "close_flex_network";
    public static final String LOAD_FLEX_NETWORK = "load_flex_network";
    public static final String SHOW_FLEX = "show_flex";
    public static final String FLEX_CLOSE = "flex_close";
    public static final String SHOW_FLEX_NETWORK = "show_flex_network";
    public static final String CLOSE_FLEX = "close_flex";
    // endregion

    public static final String GDPR_AUTH = "auth_gdpr";


    public static final String INTERSTITIAL_INIT = "interstitial_init";
    public static final String HARD_INTERSTITIAL_INIT = "hard_interstitial_init";
    public static final String SHOW_HARD_INTERSTITIAL = "show_hard_interstitial";
    public static final String SHOW_INTERSTITIAL_NETWORK = "show_interstitial_network";
    public static final String LOAD_INTERSTITIAL_NETWORK = "load_interstitial_network";
    public static final String SET_INTERSTITIAL_BLOCK_TIME = "set_interstitial_block_time";


    public static final String HARD_PROMO_AVAILABLE = "hard_promo_available";
    public static final String HARD_PROMO_BANNER_AVAILABLE = "hard_promo_banner_available";
    public static final String SHOW_HARD_PROMO_BANNER = "show_hard_promo_banner";

    public static final String HARD_PROMO_BANNER_INIT = "hard_promo_banner_init";
    public static final String HARD_PROMO_BANNER_LOADED = "hard_promo_banner_loaded";



    public static final String SHOW_POLICY_CONTENT_FIELD = "show_policy_content";
    public static final String POLICY_ACCEPTED = "policy_accepted";
    public static final String POLICY_SHOWN = "policy_shown";
    public static final String POLICY_REVOKED = "policy_revoked";
    public static final String POLICY_READY = "policy_ready";

    //region REWARDED_VIDEO
    public static final String LOAD_REWARDED_NETWORK = "load_rewarded_network";
    public static final String SHOW_REWARDED_NETWORK = "show_rewarded_network";
    public static final String SHOW_REWARDED = "show_rewarded";
    public static final String HARD_REWARDED_INIT = "hard_rewarded_init";
    public static final String SHOW_HARD_REWARDED = "show_hard_rewarded";


    public static final String SHOW_REGISTER_POLICY_CONTENT_FIELD = "show_register_policy_content";
    public static final String SHOW_POLICY_CONTENT_LOCAL_FIELD = "show_policy_content_local";
    public static final String SHOW_REGISTER_POLICY_CONTENT_LOCAL_FIELD = "show_register_policy_content_local";

    public static final String CROSS_CLICKED = "cross_clicked";

    public static final String SET_CURRENT_INTERSTITIAL_DELAY = "set_current_interstitial_delay";

    public static final String PLAYABLE_ADS_FIELD = "playable_ads";
    public static final String ADS_CLOSE = "ads_close";

    //endregion

    //region subscribe

    private static Observable<Map<String, Object>> subscribeInternal(final String id) {
        // Every subscribe method is built on this. onBackpressureBuffer keeps events a slow
        // consumer has not yet requested instead of failing with a backpressure error, and that
        // buffer has no bound. The filter calls equals on the map's ID entry, so each map on the
        // stream needs an ID, which makeEvent always puts first. subscribeOn only picks the
        // computation scheduler for subscribing; callers add main-thread delivery with observeOn.
        return Wrapper.events.onBackpressureBuffer().filter(m -> m.get(ID).equals(id)).subscribeOn(Schedulers.computation());
    }

    private static <T> Observable<T> subscribeValue(final String id, final Class<T> clazz) {
        // Emits the VALUE entry cast to clazz. A payload of another type makes cast signal a
        // ClassCastException, which ends this subscription with an error. A missing VALUE comes
        // through as null.
        return subscribeInternal(id).map(m -> m.get(VALUE)).cast(clazz);
    }

    public static <T> Observable<T> subscribe(final String id, final Class<T> clazz) {
        // Example: after publish(SHOW_BANNER, "app", true), subscribe(SHOW_BANNER, Boolean.class)
        // emits true on the main thread. Entries published as key/value pairs are not seen here,
        // only the one stored under VALUE.
        return subscribeValue(id, clazz).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Map<String, Object>> subscribe(final String id) {
        // Emits the full event map, ID and SENDER entries included, on the main thread.
        return subscribeInternal(id).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Map<String, Object>> subscribeOnComputation(final String id){
        // Same as subscribe(id) without the observeOn, so the subscriber runs on whatever thread
        // delivers the item and must not touch views.
        return subscribeInternal(id);
    }

    public static <T> Observable<T> subscribeOnComputation(final String id, final Class<T> clazz) {
        // Typed variant with the same threading as the map variant above.
        return subscribeValue(id, clazz);
    }

    public static Observable<Activity> subscribeToLifecycle(final String id) {
        // Expects the VALUE to be an Activity, as in publish(ACTIVITY_ON_RESUME, sender,
        // activity); any other payload ends the stream with a ClassCastException.
        return subscribeValue(id, Activity.class).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Activity> subscribeToLifecycle(final Activity activity, final String id) {
        // The filter compares by reference, so only events carrying this exact Activity instance
        // pass. An Activity recreated after a configuration change is a new instance and is
        // filtered out.
        return subscribeValue(id, Activity.class).filter(a -> a==activity).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<String> subscribePublisher(final String id) {
        // Emits only the SENDER name of each matching event and drops its payload.
        return subscribeInternal(id).map(m -> m.get(SENDER)).cast(String.class).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Pair<String, Map<String, Object>>> subscribePublisherWithMap (final String id) {
        // Copies the event into a new HashMap before removing SENDER and ID, so the map other
        // subscribers receive stays unchanged. Example: {id=x, sender=S, value=5} becomes Pair(S,
        // {value=5}). Because the copy is a HashMap, the insertion order that makeEvent keeps is
        // lost.
        return subscribeInternal(id).map(m -> {
            final String sender = (String) m.get(SENDER);
            final Map<String, Object> map = new HashMap<>();
            map.putAll(m);
            map.remove(SENDER);
            map.remove(ID);
            return Pair.create(sender, map);
        }).observeOn(AndroidSchedulers.mainThread());
    }

    //endregion

    //region publish

    // Values are taken in pairs (key, value); a single trailing value is stored under VALUE.
    private static Observable<Map<String, Object>> makeEvent(final String id, final String sender, final Object... values) {
        // Emits a one-entry map for ID, one for SENDER, then the values split by buffer(2), each
        // pair becoming one entry keyed by its first element cast to String. toList gathers these,
        // and the inner concatMap copies them in order into a fresh LinkedHashMap; last() waits
        // for the final copy, so the map is emitted once. Example: makeEvent("a", "S", "k", 1,
        // true) gives {id=a, sender=S, k=1, value=true}. A later entry overwrites an earlier one
        // with the same key, so a value key "id" replaces the event id. With no values, the map
        // holds only ID and SENDER.
        return Observable.<Map<String, Object>>just(Collections.singletonMap(ID, id))
                .concatWith(Observable.just(Collections.singletonMap(SENDER, sender)))
                .concatWith(Observable.from(values)
                        .buffer(2)
                        .map(l -> Collections.singletonMap((String) (l.size()==1? VALUE: l.get(0)), l.size()==1 ? l.get(0): l.get(1)))
                )
                .toList()
                .concatMap(entries ->
                        Observable.just(new LinkedHashMap<String, Object>())
                                .concatMap(newMap ->
                                        Observable.from(entries)
                                                .doOnNext((newMap::putAll)).last().map(m -> newMap)
                                )
                );
    }

    public static void publish(final String id, final String sender, final Object... values) {
        // No scheduler is involved, so the map is built and passed to Wrapper.events.onNext on the
        // calling thread before publish returns. A pair whose key is not a String fails the cast.
        // With no error callback, RxJava throws OnErrorNotImplementedException from this call.
        makeEvent(id, sender, values).subscribe(Wrapper.events::onNext);
    }

    public static void publishMainThread(final String id, final String sender, final Object... values) {
        // The map is still built on the calling thread. observeOn then queues the onNext call on
        // the main thread, so this returns before the event is handed on, even when it is called
        // from the main thread.
        makeEvent(id, sender, values).observeOn(AndroidSchedulers.mainThread()).subscribe(Wrapper.events::onNext);
    }
    //endregion

    //region deprecated
    @Deprecated
    public static Observable<Map<String, Object>> subscribe(final SerializedSubject<Map<String, Object>, Map<String, Object>> namespace, final String id) {
        // The namespace argument is never read; this behaves exactly like subscribe(id).
        return subscribeInternal(id).observeOn(AndroidSchedulers.mainThread());
    }

    @Deprecated
    public static Observable<Void> subscribeVoid(final String id) {
        // Emits one null per matching event, so it signals only that the event happened.
        return subscribeInternal(id).map(m -> (Void) null).observeOn(AndroidSchedulers.mainThread());
    }

    @Deprecated
    public static void publish(final SerializedSubject<Map<String, Object>, Map<String, Object>> namespace, final String id, final String sender, final Object... values) {
        // As in the deprecated subscribe, namespace is ignored and the event goes to
        // Wrapper.events.
        makeEvent(id, sender, values).subscribe(Wrapper.events::onNext);
    }
    //endregion

}
