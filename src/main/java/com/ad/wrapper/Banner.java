/*
 * Runs one ad banner over the current activity by turning event-bus topics from Rx.subscribe and
 * activity lifecycle streams into reactive pipelines held in static fields. The static initializer
 * subscribes to the topics and builds shared observables and BehaviorSubjects, so it has run by
 * the time init() is called. init() then attaches the subscribers. These decide visibility,
 * request loads, pair each loaded view with its publisher name, place the view in a Substrate
 * container and announce "banner_shown". makeUp builds that container, either a PopupWindow for
 * Unity projects or a view added to the activity, and setView, addCrossBanner and setImgParams
 * place the banner and its cross from hPosition and vPosition. Disabling ads removes the banner
 * and cancels the load and timer subscriptions kept in listSubscription.
 */
package com.ad.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.mirorix.events.Event;
import com.mirorix.utils.AssetsUtils;
import com.mirorix.utils.Dips;
import com.mirorix.utils.Logger;
import com.mirorix.utils.Substrate;
import com.mirorix.utils.Views;
import com.mirorix.utils.info.DeviceInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorNotImplementedException;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

/**
 * Every field and method is static, so one banner pipeline exists per process and all methods read
 * and write the same state.
 */
public class Banner {

    private static final String TAG = "Banner";

    public static final String BANNER_LOAD = "banner_load";
    public static final String BANNER_DISABLE = "banner_disable";
    public static final String BANNER_ENABLE = "banner_enable";
    public static final String BANNER_GET = "banner_get";
    public static final String ENABLE_CROSS = "enable_cross";
    private static final String BANNER_RELOAD = "banner_reload";
    private static final String SET_PARENT_VIEW  = "set_parent_view";
    private static final String DEFAULT_CLOSE_BUTTON_POSITION = "default_close_button_position";
    /**
     * Used both as the first value of refreshRate and as the delay of timerRemoveSubstrate.
     */
    private static final int DEFAULT_REFRESH_RATE = 15 * 1000;
    /**
     * Bounds the wait for the ad SDK config and delays the first promo fallback in init().
     */
    private static final int TIMEOUT = 5000;
    /**
     * Caps the throttle window in bannerLoadObservable: the window is min(refreshRate, 10000), so
     * the default 15000 gives 10000 ms.
     */
    private static final int ERROR_TIMEOUT = 10000;
    private static final boolean REGLAMENT_DEFAULT_CLOSE_BUTTON_POSITION = true;
    /**
     * Mutable despite its name: the first onCreate overwrites it from the project file. True lays
     * the cross above or below the banner, false lays it beside the banner.
     */
    private static boolean CLOSE_BUTTON_POSITION = REGLAMENT_DEFAULT_CLOSE_BUTTON_POSITION;

    /**
     * Created only in makeUp and only when unity is true, so every popup access is guarded by a
     * null check or a unity check.
     */
    private static PopupWindow popupWindow;

    /**
     * Pixel size chosen by calcBannerType; makeUp sizes the popup from these fields, so
     * calcBannerType has to run first.
     */
    private static int bannerWidthPixel;
    private static int bannerHeightPixel;
    private static Substrate substrate;
    private static ImageView bannerCross;
    private static RelativeLayout imageViewRL;
    private static int refreshRate = DEFAULT_REFRESH_RATE;

    /**
     * Built in init() but cold: each subscription made in initSubscribers starts its own 15 s
     * count.
     */
    private static Observable<Long> timerRemoveSubstrate;

    /**
     * Stay null until the first makeUp; setView, setImgParams and the gravity helpers read them.
     */
    private static Substrate.VPosition vPosition;
    private static Substrate.HPosition hPosition;

    /**
     * Assigned in makeUp; the ENABLE_CROSS and configuration-change handlers and addCrossBanner
     * read it.
     */
    private static AdInstance adInstance;
    private static Observable<String> loadedSdk;
    private static Observable<String> bannerLoadObservable;
    private static Observable<Activity> newView;
    private static Observable<View> views;

    /**
     * Turns true on the first BANNER_GET, which ends the promo fallback pipeline in init().
     */
    private static BehaviorSubject<Boolean> hasBannerSdk = BehaviorSubject.create(false);
    /**
     * Holds the view currently placed in the substrate; its initial null is skipped where
     * visibility is toggled.
     */
    private static BehaviorSubject<View> bannerView = BehaviorSubject.create((View) null);
    /**
     * Defaults to true until the first app_json reports another project type.
     */
    private static BehaviorSubject<Boolean> unity = BehaviorSubject.create(true);
    private static BehaviorSubject<JSONObject> adSdkConfigJson = BehaviorSubject.create((JSONObject) null);
    /**
     * True for the 320x50 size and false only when calcBannerType picks 728x90 on a tablet. Its
     * value is published with the enable and disable events.
     */
    private static BehaviorSubject<Boolean> standardBanner = BehaviorSubject.create(true);
    private static BehaviorSubject<Boolean> enableCross = BehaviorSubject.create(false);
    /**
     * Each subscriber gets its own ENABLE_CROSS subscription that maps every event to true;
     * addCrossBanner uses it to wait for the next event.
     */
    private static Observable<Boolean> enableCrossObservable = Rx.subscribe(ENABLE_CROSS).map(ignored -> true);
    /**
     * Holds a live subscription from the start, so addCrossBanner can always unsubscribe it before
     * replacing it.
     */
    private static Subscription subscriptionEnableCross = Rx.subscribe(ENABLE_CROSS).map(ignored -> true).subscribe();
    /**
     * These three have no initial value. Any bannerInit value, or a true from either promo
     * subject, stops timerRemoveSubstrate.
     */
    private static BehaviorSubject<Boolean> bannerInit = BehaviorSubject.create();
    private static BehaviorSubject<Boolean> promoBannerInit = BehaviorSubject.create();
    private static BehaviorSubject<Boolean> hardPromoBannerInit = BehaviorSubject.create();
    private static Observable<Map<String, Object>> bannerAdDisabled;
    private static Observable<Activity> onCreate;
    private static Observable<Activity> onResume;
    private static Observable<Activity> onAttachedToWindow;
    private static Observable<Activity> onPause;
    private static Observable<Activity> onDestroy;
    private static Observable<Map<String, Object>> bannerShown;
    private static Observable<Map<String, Object>> showBanner;
    private static Observable<View> bannerLoaded;
    private static Observable<Map> promoBannerLoaded;
    /**
     * Promo id of the latest promo load; replaces the publisher name "promo" when promoId is set.
     */
    private static BehaviorSubject<String> promoBannerId = BehaviorSubject.create("");
    private static Observable<Map> hardPromoBannerLoaded;
    private static BehaviorSubject<String> hardPromoBannerId = BehaviorSubject.create("");
    private static BehaviorSubject<Activity> lastActivity = BehaviorSubject.create();
    private static Observable<String> bannerPublisher;
    private static Observable<View> bannerGet;
    private static Observable<Map> setParentView;
    private static Observable<Boolean> bannerVisible;
    /**
     * The combined visibility decision; many pipelines read getValue() to drop work while the
     * banner is hidden.
     */
    private static BehaviorSubject<Boolean> bannerVisibleState = BehaviorSubject.create(false);
    /**
     * Fed by the internet-state subscription that each makeUp replaces.
     */
    private static BehaviorSubject<Boolean> internetAccess = BehaviorSubject.create(false);
    private static Observable<Void> bannerSwitchedToVisible;
    private static Observable<Void> bannerSwitchedToInvisible;
    /**
     * Has no initial value. Visibility therefore stays undecided until "ad_disabled",
     * "substrate_remove" or "ad_enabled" arrives, and setBannerVisibleFromAmProject waits for it
     * as well.
     */
    private static BehaviorSubject<Boolean> statusAdDisable = BehaviorSubject.create();

    private static BehaviorSubject<Boolean> promoAvailable = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> hardPromoBannerAvailable = BehaviorSubject.create(false);

    /**
     * Raw network name of the latest loaded banner, written by loadedSdk and by
     * showBannerWithBanner.
     */
    private static BehaviorSubject<String> sdk = BehaviorSubject.create((String) null);
    private static BehaviorSubject<String> promoId = BehaviorSubject.create("");
    private static BehaviorSubject<String> adType = BehaviorSubject.create("banner");

    /**
     * Subscriptions created by initSubscribers; disableSubscribers unsubscribes and clears them.
     */
    private static List<Subscription> listSubscription = new ArrayList<>();
    private static Subscription internetSubscription;

    static {
        // Any "banner_init" event marks the SDK as initialised, which cuts timerRemoveSubstrate
        // short.
        Rx.subscribe("banner_init").doOnNext(ignored -> bannerInit.onNext(true)).subscribe(res -> Logger.d(TAG, ""));
        // Both true and false are stored, but only a true stops the substrate-removal timer.
        Rx.subscribe("promo_banner_init", Boolean.class).doOnNext(res -> promoBannerInit.onNext(res)).subscribe(res -> Logger.d(TAG, ""));
        Rx.subscribe("hard_promo_banner_init", Boolean.class).doOnNext(res -> hardPromoBannerInit.onNext(res)).subscribe(res -> Logger.d(TAG, ""));
        // Only the first app_json counts; a missing project_type gives an empty string and so
        // false.
        Rx.subscribe("app_json", JSONObject.class).take(1).map(json -> json.optString("project_type")).map(type -> type.equals("unity"))
                .subscribe(unity::onNext, error -> {
                    throw new OnErrorNotImplementedException(error);
                });
        // If no config arrives within 5 s, adSdkConfigJson stays null and parseAdSdkConfig yields
        // nothing, so no class is excluded or included.
        Rx.subscribe("ad_sdk_config_json", JSONObject.class).take(1)
                .timeout(TIMEOUT, TimeUnit.MILLISECONDS)
                .subscribe(adConfig -> {
                    adSdkConfigJson.onNext(adConfig);
                }, error -> {
                    Logger.w("Rx", "Banner: ad_sdk_config.txt not found");
                });
        // Only the first ENABLE_CROSS is considered, and only when adInstance allows the cross.
        Rx.subscribe(ENABLE_CROSS).take(1).filter(ignored -> adInstance.enableCross())
                .subscribe(enable -> {
                    enableCross.onNext(true);
                });
        // Rebuilds the cross container after a configuration change so its size follows the new
        // orientation; it is skipped until setImgParams has created one.
        Rx.subscribe("on_configuration_changed", Configuration.class)
                .subscribe(ignored -> {
                    if (imageViewRL != null) {
                        addCrossBanner(adInstance.currentActivity);
                    }
                }, error -> {
                    throw new OnErrorNotImplementedException(error);
                });
        // An explicit ad disable and the substrate-removal timeout both lead to the same teardown
        // in init().
        bannerAdDisabled = Observable.merge(Rx.subscribe("ad_disabled").share(), Rx.subscribe("substrate_remove"));
        // share() lets the many subscribers in init() reuse one upstream subscription per topic.
        onCreate = Rx.subscribeToLifecycle("activity_on_create").share();
        onResume = Rx.subscribeToLifecycle("activity_on_resume").share();
        onAttachedToWindow = Rx.subscribeToLifecycle("activity_on_attached_to_window").share();
        onPause = Rx.subscribeToLifecycle("activity_on_pause").share();
        onDestroy = Rx.subscribeToLifecycle("activity_on_destroy");
        bannerShown = Rx.subscribe("banner_shown").share();
        showBanner = Rx.subscribe("show_banner").share();
        bannerLoaded = Rx.subscribe("banner_loaded", View.class).share();
        promoBannerLoaded = Rx.subscribe("promo_banner_loaded", Map.class).share();
        hardPromoBannerLoaded = Rx.subscribe("hard_promo_banner_loaded", Map.class).share();
        // Tracks the most recently created or resumed activity.
        Observable.merge(onCreate, onResume).subscribe(activity -> lastActivity.onNext(activity));
        // Emits the publisher name of any of the three load kinds; showBannerWithBanner takes one
        // per show request.
        bannerPublisher = Observable.merge(Rx.subscribePublisher("banner_loaded"),
                Rx.subscribePublisher("hard_promo_banner_loaded"),
                Rx.subscribePublisher("promo_banner_loaded")).share();
        bannerGet = Rx.subscribe(BANNER_GET, View.class);
        setParentView = Rx.subscribe(SET_PARENT_VIEW, Map.class);
        bannerVisible = Rx.subscribe("banner_visible", Boolean.class);
        // Emits once for every false-to-true change. Because the subject starts false, the first
        // true counts. For example, the values false, true, true, false, true produce two
        // emissions.
        bannerSwitchedToVisible = bannerVisibleState.filter(visible -> !visible)
                .switchMap((Boolean ignored) -> {
                    return bannerVisibleState.filter(visible -> visible).map((Boolean visible) -> {
                        return (Void) null;
                    }).take(1);
                });
        // Mirror of the above for true-to-false changes; the initial false produces nothing
        // because no true came before it.
        bannerSwitchedToInvisible = bannerVisibleState.filter(visible -> visible)
                .switchMap((Boolean ignored) -> {
                    return bannerVisibleState.filter(visible -> !visible).map((Boolean visible) -> {
                        return (Void) null;
                    }).take(1);
                });
    }

    /**
     * Each call attaches another full set of subscribers, so duplicate calls would repeat every
     * publish.
     */
    static void init() {
        // Fires once after 15 s unless an init event or BANNER_GET arrives first. Because
        // bannerInit is a BehaviorSubject, a later resubscription that finds an earlier value
        // completes at once without firing.
        timerRemoveSubstrate = Observable.timer(DEFAULT_REFRESH_RATE, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(Observable.merge(bannerInit, bannerGet, promoBannerInit.filter(init -> init), hardPromoBannerInit.filter(init -> init)).take(1));

        // Stores the latest promo availability flags, which the show-selection logic reads with
        // getValue().
        Rx.subscribe("promo_banner_available", Boolean.class).subscribe(promoAvailable::onNext, error -> {
            throw new OnErrorNotImplementedException(error);
        });
        Rx.subscribe("hard_promo_banner_available", Boolean.class).subscribe(hardPromoBannerAvailable::onNext, error -> {
            throw new OnErrorNotImplementedException(error);
        });
        // Only the first BANNER_GET is taken, and the view is placed only if it has no parent yet;
        // setView needs the substrate that makeUp creates.
        bannerGet.take(1).subscribe(view -> {
            hasBannerSdk.onNext(true);
            if (view.getParent() == null)
                setView(view);
        }, error -> {
            throw new OnErrorNotImplementedException(error);
        });
        // The map must carry "banner" and "activity". After placing the view, the activity is
        // forwarded in a reload request.
        setParentView.subscribe((map) -> {
            View view = (View) map.get("banner");
            if (view.getParent() == null)
                setView(view);
            Rx.publish(BANNER_RELOAD, TAG, "Activity", map.get("activity"));
        });
        // Turns visibility transitions into BANNER_ENABLE and BANNER_DISABLE events that carry the
        // standardBanner flag.
        bannerSwitchedToVisible.map(ignored -> BANNER_ENABLE)
                .mergeWith(bannerSwitchedToInvisible.map(ignored -> BANNER_DISABLE))
                .subscribe(bannerState ->
                        Rx.publish(bannerState, TAG, standardBanner.getValue()), error -> {
                    throw new OnErrorNotImplementedException(error);
                });

        // Only the first created activity is used to read the default close-button position.
        onCreate.take(1)
                .concatMap(Banner::getDefaultCrossPositionFromAmProject)
                .doOnNext(enable ->
                        Logger.i(TAG, "default cross position: " + enable)
                ).subscribe(enable -> CLOSE_BUTTON_POSITION = enable, error -> {
                    throw new OnErrorNotImplementedException(error);
                });


        // combineLatest waits until all three sources have a value, including a first
        // "banner_visible" event. The banner counts as visible only with internet, a true request
        // and ads not disabled, and distinctUntilChanged drops repeats.
        Observable.combineLatest(internetAccess, bannerVisible, statusAdDisable, (hasInternet, visible, disable) -> {
            return hasInternet && visible && !disable;
        }).distinctUntilChanged()
                .subscribe(visible -> {
                    bannerVisibleState.onNext(visible);
                }, error -> {
                    throw new OnErrorNotImplementedException(error);
                });

        // Disable and load hide the banner and a shown banner reveals it. Skipping the initial null
        // of bannerView makes bannerView.getValue() a real view whenever this runs.
        Observable.merge(Observable.merge(Rx.subscribe(BANNER_DISABLE), Rx.subscribe(BANNER_LOAD)).map(ignored -> View.INVISIBLE),
                bannerShown.map(ignored -> View.VISIBLE))
                .skipUntil(bannerView.skip(1))
                .subscribe((visibility) -> {
                    // a hidden cross stays hidden
                    bannerCross.setVisibility(bannerCross.getVisibility() != View.INVISIBLE ? visibility : View.INVISIBLE);
                    bannerView.getValue().setVisibility(visibility);
                }, error -> {
                    throw new OnErrorNotImplementedException(error);
                });

        // Fallback for when no banner SDK is present. The first show_banner is delayed by 5 s;
        // only after it is emitted does concatWith subscribe to later requests, so requests made
        // during that delay are not seen. The whole chain ends once hasBannerSdk turns true.
        showBanner
                .delay(TIMEOUT, TimeUnit.MILLISECONDS).take(1).concatWith(showBanner)
                .takeUntil(hasBannerSdk.filter(has -> has))
                .map(item -> {
                    // Hard promo is chosen only when promo is unavailable and hard promo is
                    // available; otherwise promo is chosen. For example, promo false and hard true
                    // gives hard promo, while true and true gives promo.
                    if(!promoAvailable.getValue() & hardPromoBannerAvailable.getValue())
                        return "show_hard_promo_banner";
                    else
                        return "show_promo_banner";
                })
                .subscribe(event -> Rx.publish(event, "Banner@HasNotBannerSDK"), error -> {
                    throw new OnErrorNotImplementedException(error);
                });


        // Each banner_load starts a 10 s wait that a load or failure ends early, and a newer
        // banner_load restarts the wait. Unanswered loads and failures both trigger a retry. The
        // throttle window is computed once here, so a later set_banner_refresh_rate does not
        // change it.
        bannerLoadObservable = Observable
                .merge(Rx.subscribe("banner_load").switchMap(map ->
                                Observable.interval(10 * 1000, TimeUnit.MILLISECONDS)
                                        .takeUntil(Rx.subscribe("banner_loaded"))
                                        .takeUntil(Rx.subscribe("banner_failed"))
                                        .doOnNext(time -> Logger.d(TAG, "15 sec waiting after load banner"))
                                        .take(1)),
                        Rx.subscribe("banner_failed"))
                .throttleFirst(refreshRate < ERROR_TIMEOUT ? refreshRate : ERROR_TIMEOUT, TimeUnit.MILLISECONDS)
                .filter(item -> bannerVisibleState.getValue())
                .groupBy(item -> promoAvailable.getValue())
                .switchMap(group ->
                        group.getKey()
                                ? group.map(item -> "show_promo_banner")
                                : hardPromoBannerAvailable.getValue()
                                ? group.map(item -> "show_hard_promo_banner")
                                : group.delay(10 * 1000, TimeUnit.MILLISECONDS)
                                .map(item -> "show_banner"));

        // For each "show_banner", pairs the first loaded view of any kind with the first publisher
        // name, and a newer "show_banner" drops a pending pair. sdk keeps the raw name; promoId
        // gets the stored promo id when the name is "inner" or "promo", otherwise the name itself.
        Observable<View> showBannerWithBanner = showBanner
                .switchMap((Map<String, Object> map) ->
                                Observable.zip(
                                Observable.merge(hardPromoBannerLoaded.doOnNext(loaded -> hardPromoBannerId.onNext((String) loaded.get("promo_id"))).map(loaded -> loaded.get("view")).cast(View.class),
                                        promoBannerLoaded.doOnNext(loaded -> promoBannerId.onNext((String) loaded.get("promo_id"))).map(loaded -> loaded.get("view")).cast(View.class),
                                        bannerLoaded).take(1),
                                bannerPublisher.take(1)
                                        .doOnNext(sdk::onNext)
                                        .map(adNetwork -> adNetwork.equals("inner") ? hardPromoBannerId.getValue() : adNetwork)
                                        .map(adNetwork -> adNetwork.equals("promo") ? promoBannerId.getValue() : adNetwork)
                                        .doOnNext(promoId::onNext),
                                        (banner, adNetwork) -> banner))
                .filter(item -> bannerVisibleState.getValue())
                .share();

        // Stores the view in bannerView and pairs it with the last resumed activity. A banner is
        // dropped if no onResume has been seen since this subscription. The chain is cold and only
        // runs because the withLatestFrom below subscribes to it.
        Observable<Activity> bannerActivity = showBannerWithBanner
                .doOnNext(banner -> bannerView.onNext(banner))
                .withLatestFrom(onResume, (banner, activity) -> activity)
                .doOnNext(activity -> {
                    // Clears the old banner and cross before adding the new view; then it reports
                    // the size in dips from the view's RelativeLayout params.
                    substrate.removeAllViews();
                    setView(bannerView.getValue());
                    addCrossBanner(activity);

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bannerView.getValue().getLayoutParams();
                    Rx.publish("banner_height", TAG, "value", Dips.pixelsToIntDips(lp.height, activity));
                    Rx.publish("banner_width", TAG, "value", Dips.pixelsToIntDips(lp.width, activity));
                });

        // Subscribed in initSubscribers to keep sdk up to date while ads are enabled.
        loadedSdk = Rx.subscribePublisher("banner_loaded");

        // Announces "banner_shown" with the raw sdk name, promo id and ad type, only after
        // bannerActivity has produced an activity.
        showBannerWithBanner
                .withLatestFrom(bannerActivity, (banner, activity) -> sdk.getValue())
                .subscribe(s -> Rx.publish("banner_shown", s, "promo_id", promoId.getValue(), "ad_type", adType.getValue()), error -> {
                    throw new OnErrorNotImplementedException(error);
                });

        // Only the show scheduler below re-reads refreshRate for each shown banner; the load
        // throttle keeps the value it had when init() ran.
        Rx.subscribe("set_banner_refresh_rate").map(map -> map.get("value")).cast(Integer.class)
                .subscribe(time -> refreshRate = time, error -> {
                    throw new OnErrorNotImplementedException(error);
                });

        // Each shown banner schedules the next show_banner after refreshRate (15 s by default). A
        // pause or a newer banner_shown cancels the pending schedule.
        bannerShown.switchMap(ignored -> Observable.timer(refreshRate, TimeUnit.MILLISECONDS).takeUntil(onPause))
                .filter(ignored -> bannerVisibleState.getValue())
                .subscribe(ignored -> Rx.publish("show_banner", "Banner@Scheduled"), error -> {
                    throw new OnErrorNotImplementedException(error);
                });

        // Each visible show request asks for a load for the last resumed activity.
        showBanner.withLatestFrom(onResume, (banner, activity) -> activity)
                .filter(ignored -> bannerVisibleState.getValue())
                .subscribe(activity -> {
                    Rx.publish(BANNER_LOAD, TAG, "Activity", activity);
                }, error -> {
                    throw new OnErrorNotImplementedException(error);
                });

        // Each created activity re-announces enable and then reads banner_visible from the project
        // file.
        onCreate.doOnNext((ignored) ->
                Rx.publish(BANNER_ENABLE, "Banner@OnCreate", "value", standardBanner.getValue())
        ).subscribe(activity -> setBannerVisibleFromAmProject(activity));

        // Sizing runs before makeUp because makeUp reads the pixel sizes.
        onCreate.take(1).doOnNext(Banner::calcBannerType).subscribe(Banner::makeUp);

        // Hides everything, reports a zero size and announces disable; setting the flag to true
        // also cancels the load subscriptions through the pipeline at the end of init().
        bannerAdDisabled.subscribe((ignored) -> {
            statusAdDisable.onNext(true);
            bannerVisibleState.onNext(false);
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            if(substrate != null) {
                substrate.removeAllViews();
                substrate.setVisibility(View.INVISIBLE);
            }
            Rx.publish("banner_height", TAG, "value", 0);
            Rx.publish("banner_width", TAG, "value", 0);
            Rx.publish(BANNER_DISABLE,"Banner");
        });

        // unity has an initial value, so every onCreate recalculates the size, and so does each
        // later unity change.
        Observable.combineLatest(unity, onCreate, (isUnity, activity) -> {
            return activity;
        }).subscribe(Banner::calcBannerType, error -> {
            throw new OnErrorNotImplementedException(error);
        });

        // There are three triggers for a show request. One is window attachment. Another is a
        // resume of the same activity after a pause, which calls makeUp when the substrate belongs
        // to another activity, fires at most once per pause, ends on that activity's destroy and
        // waits 500 ms. The third is a switch to visible.
        Observable.merge(
                onAttachedToWindow.map(activity -> Pair.create(activity, "OnAttached")),
                onPause.flatMap((Activity paused) ->
                        onResume
                                .takeUntil(onDestroy.filter(activity -> activity == paused))
                                .filter(activity -> activity == paused)
                                .groupBy(activity -> activity == substrate.getContext())
                                .concatMap(sameActivity ->
                                        !sameActivity.getKey()
                                                ? sameActivity.doOnNext(Banner::makeUp)
                                                : sameActivity
                                ).take(1)
                                .delay(500, TimeUnit.MILLISECONDS)
                                .map(activity -> Pair.create(activity, "Pause|Resume")))
                ,
                bannerSwitchedToVisible
                        .withLatestFrom(onResume, (ignored, activity) -> activity)
                        .map(activity -> Pair.create(activity, "Visible"))
        ).observeOn(AndroidSchedulers.mainThread())
                .filter(ignored -> bannerVisibleState.getValue())
                .doOnNext(pair -> {
                    // In Unity projects the popup is shown, if not already showing, at the gravity
                    // derived from the current positions, anchored to the activity's root view.
                    if ((unity.getValue()) && !popupWindow.isShowing()) {
                        popupWindow.getContentView().setSystemUiVisibility(pair.first.getWindow().getAttributes().flags);
                        popupWindow.showAtLocation(pair.first.getWindow().getDecorView().getRootView(),
                                gravityHorizontal() | gravityVertical(), 0, 0);
                    }
                })
                .concatMap(pair ->
                                parseAdSdkConfig("excluded_classes", pair.first)
                                        .isEmpty()
                                        .concatMap((notExcluded) -> {
                                            if(notExcluded){
                                                return Observable.just(pair);
                                            } else {
                                                return Observable.<Pair<Activity, String>>empty().doOnCompleted(() -> {
                                                    Rx.publish("banner_visible", TAG + "@ExcludedClass", "value", false);
                                                });
                                            }
                                        })
                )
                .subscribe(pair -> {
                    Rx.publish("show_banner", TAG + "@" + pair.second);
                }, (error) -> {
                    throw new OnErrorNotImplementedException(error);
                });


        // Dismisses the popup on pause or whenever visibility turns false, until the project is
        // known not to be Unity.
        onPause.map(ignored -> {
            return null;
        }).mergeWith(bannerVisibleState.filter(visible -> !visible))
                .takeUntil(unity.filter(isUnity -> !isUnity))
                .filter(ignored -> popupWindow != null)
                .filter(ignored -> popupWindow.isShowing())
                .subscribe(ignored -> {
                    popupWindow.dismiss();
                }, (error) -> {
                    throw new OnErrorNotImplementedException(error);
                });

        // Clears the disable flag and shows the substrate again; the flag change restarts the
        // subscribers below.
        Rx.subscribe("ad_enabled").subscribe((map) -> {
            statusAdDisable.onNext(false);
            if(substrate != null) {
                substrate.setVisibility(View.VISIBLE);
            }
        });

        // distinctUntilChanged keeps repeated values from stacking or double-cancelling
        // subscriptions; it switches between initSubscribers and disableSubscribers on the main
        // thread.
        statusAdDisable.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread()).doOnNext(statusAdDisable ->{
            if(statusAdDisable){
                disableSubscribers();
            } else {
                initSubscribers();
            }
        }).subscribe((statusAdDisable) -> {
            Logger.d(TAG,  "Status isDisable " + statusAdDisable);
        });


    }

    /**
     * Called for each change of the disable flag to false; each call adds three subscriptions,
     * which the next disableSubscribers removes.
     */
    static void initSubscribers() {


        Subscription loadedSub = loadedSdk.subscribe(sdk::onNext, error -> {
            throw new OnErrorNotImplementedException(error);
        });

        // Publishes the show request chosen by bannerLoadObservable.
        Subscription loadBannerSub = bannerLoadObservable.subscribe(event -> {
            Rx.publish(event, "Banner@Fail");
        }, error -> {
            throw new OnErrorNotImplementedException(error);
        });

        // When the timer fires, "substrate_remove" is published, which bannerAdDisabled turns into
        // the ad-disable teardown.
        Subscription timerSub = timerRemoveSubstrate.subscribe(event -> {
            Rx.publish("substrate_remove", "Banner");
        }, error -> {
            throw new OnErrorNotImplementedException(error);
        });

        listSubscription.add(loadedSub);
        listSubscription.add(loadBannerSub);
        listSubscription.add(timerSub);
    }

    static void disableSubscribers() {


        // Unsubscribes every stored subscription; takeLast(1) logs once per call and logs nothing
        // when the list is empty.
        Observable.from(listSubscription).doOnNext(Subscription::unsubscribe)
                .takeLast(1)
                .subscribe(s -> Logger.d(TAG,  " unsubscribe"));

        listSubscription.clear();
        
    }

    /**
     * Starts from 728x90 dips and keeps it only on tablets whose screen fits that width, unless
     * the screen is landscape with a ratio of at most 1.34. For example, a width of 1024 against
     * 728 gives about 1.41, so the size is kept, while 960 in landscape gives about 1.32 and falls
     * back to 320x50.
     */
    static void calcBannerType(Context context) {
        bannerWidthPixel = Dips.dipsToIntPixels(728, context);
        bannerHeightPixel = Dips.dipsToIntPixels(90, context);

        if (DeviceInfo.isTablet(context)) {
            boolean noFitWidth = DeviceInfo.getScreenWidth(context) < bannerWidthPixel;
            boolean isLandscape = DeviceInfo.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE;
            boolean isSmallAspectRatio = (double) DeviceInfo.getScreenWidth(context) / bannerWidthPixel <= 1.34;

            if ((isSmallAspectRatio && isLandscape) || noFitWidth) {
                bannerWidthPixel = Dips.dipsToIntPixels(320, context);
                bannerHeightPixel = Dips.dipsToIntPixels(50, context);

            } else {
                standardBanner.onNext(false);
            }
        } else {
            bannerWidthPixel = Dips.dipsToIntPixels(320, context);
            bannerHeightPixel = Dips.dipsToIntPixels(50, context);
        }

        Rx.publish("is_standard_banner_type", TAG, standardBanner.getValue());

    }

    /**
     * Takes the config snapshot at call time and emits each entry of the named array whose "name"
     * equals the activity's fully qualified class name, publishing banner_visible true for each
     * match. Any error ends the stream empty.
     */
    private static Observable<JSONObject> parseAdSdkConfig(String element, Activity activity) {
        return Observable.just(adSdkConfigJson.getValue())
                .filter(json -> json != null)
                .map((json) -> json.optJSONArray(element))
                .filter(array -> array != null)
                .flatMap((array) -> Observable.range(0, array.length()).map(array::optJSONObject))
                .filter(obj -> obj.optString("name") != null && obj.optString("name").equals(activity.getClass().getName()))
                .doOnNext(ignored -> {
                    Rx.publish("banner_visible","Banner@IncludedClass", (true));
                })
                .onErrorResumeNext(Observable.empty());
    }


    /**
     * Uses the banner_position of matching included entries; with no match, it falls back to the
     * AdInstance horizontal and vertical defaults.
     */
    private static Observable<Pair<Substrate.HPosition, Substrate.VPosition>> getBannerPosition(Activity activity) {
        return parseAdSdkConfig("included_classes", activity)
                .map(obj -> obj.optJSONObject("banner_position"))
                .filter(obj -> obj != null)
                .concatMap(obj -> Observable.zip(
                        Observable.just(obj.optString("x")).filter(x -> x != null).map(Substrate.HPosition::detectPosition),
                        Observable.just(obj.optString("y")).filter(y -> y != null).map(Substrate.VPosition::detectPosition),
                        Pair::create))
                .defaultIfEmpty(Pair.create(
                        Substrate.HPosition.detectPosition(AdInstance.getInstance(activity).horizontalBannerPosition()),
                        Substrate.VPosition.detectPosition(AdInstance.getInstance(activity).verticalBannerPosition())));
    }

    /**
     * Rebuilds the substrate, popup and cross for the given activity. Each call replaces the
     * internet state subscription.
     */
    static void makeUp(Activity activity) {
        adInstance = AdInstance.getInstance(activity);
        // Drops the previous activity's internet feed so that only one source writes
        // internetAccess.
        if (internetSubscription != null) internetSubscription.unsubscribe();
        internetSubscription = adInstance.getInternetState().getInternetStateBehaviour().doOnNext(internetAccess::onNext).subscribe();

        // No scheduler is involved, so the positions are set before the substrate is filled.
        getBannerPosition(activity)
                .subscribe((position) -> {
                    hPosition = position.first;
                    vPosition = position.second;
                }, error -> {
                    throw new OnErrorNotImplementedException(error);
                });

        // A new substrate is built per activity and detached from any parent.
        substrate = new Substrate(activity);
        Views.removeFromParent(substrate);

        // Reports the planned size before any banner is loaded.
        Rx.publish("banner_height", TAG, "value", Dips.pixelsToIntDips(bannerHeightPixel, activity));
        Rx.publish("banner_width", TAG, "value", Dips.pixelsToIntDips(bannerWidthPixel, activity));

        if (unity.getValue()) {
            // The margin is 3/7 of the banner height, using integer division: 50*3/7 = 21 dips and
            // 90*3/7 = 38 dips. Width gets the margin on both sides and height gets it once, so a
            // 320x50 banner gives a popup of 362x71 dips.
            popupWindow = new PopupWindow(bannerWidthPixel + 2 * Dips.dipsToIntPixels(standardBanner.getValue() ? 50 * 3 / 7 : 90 * 3 / 7, activity),
                    bannerHeightPixel + Dips.dipsToIntPixels(standardBanner.getValue() ? 50 * 3 / 7 : 90 * 3 / 7,
                            activity));

            // A transparent background keeps the margin around the banner see-through.
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            popupWindow.setContentView(substrate);
        } else {
            activity.addContentView(substrate, substrate.generateDefaultLayoutParams());
        }

        bannerCross = new ImageView(activity);

        // The drawable is null when cross.png is missing or unreadable.
        bannerCross.setImageDrawable(loadDrawableFromAssets(activity));

        bannerCross.setOnClickListener(v -> {
            Logger.i(TAG, "Cross clicked");
            Rx.publish("cross_clicked", TAG);
            Event.showInnerInApp();
        });

    }

    /**
     * Rebuilds the cross container. When the cross is allowed but ENABLE_CROSS has not yet been
     * seen, the container is added only on the next ENABLE_CROSS event, and any earlier pending
     * wait is replaced.
     */
    private static void addCrossBanner(Context context) {
        Views.removeFromParent(imageViewRL);
        setImgParams(context);
        if (adInstance.enableCross() && !enableCross.getValue()) {
            subscriptionEnableCross.unsubscribe();
            subscriptionEnableCross = enableCrossObservable.take(1)
                    .filter(enableCross -> enableCross)
                    .subscribe((enable) -> {
                        substrate.addView(imageViewRL, hPosition, vPosition);
                    });
        } else {
            substrate.addView(imageViewRL, hPosition, vPosition);
        }
    }

    /**
     * Returns null on any failure and closes the stream in every case.
     */
    private static Drawable loadDrawableFromAssets(Context context) {
        InputStream inputStream = null;

        try {
            inputStream = context.getAssets().open("cross.png");
            return Drawable.createFromStream(inputStream, null);
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void setView(View view) {
        // A view can have only one parent, so it is detached before being added to the substrate.
        Views.removeFromParent(view);
        substrate.addView(view, hPosition, vPosition);
    }

    /**
     * The cross side is 3/7 of the banner's layout height; for example, 50 px gives 21 px.
     * Centered banners reserve cross width on both sides, so 320 wide gives a container width of
     * 362.
     */
    private static void setImgParams(Context context) {


        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bannerView.getValue().getLayoutParams();

        String vPositionToString = vPosition.toString();
        String hPositionToString = hPosition.toString();
        int crossW = lp.height * 3 / 7;
        int crossH = lp.height * 3 / 7;

        RelativeLayout.LayoutParams crossLayoutParams = new RelativeLayout.LayoutParams(crossW, crossH);
        int containerWidth = lp.width + crossLayoutParams.width;

        // Top-anchored banners put the cross at the container's bottom and others put it at the
        // top. Left and center banners put it on the right and right banners put it on the left;
        // pairs not listed get no rules.
        if (vPositionToString.equals("top") && hPositionToString.equals("center")) {
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            containerWidth = lp.width + crossLayoutParams.width*2;
        } else if (vPositionToString.equals("bottom") && hPositionToString.equals("center")) {
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            containerWidth = lp.width + crossLayoutParams.width*2;
        } else if (vPositionToString.equals("center") && hPositionToString.equals("center")) {
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            containerWidth = lp.width + crossLayoutParams.width*2;
        } else if (vPositionToString.equals("top") && hPositionToString.equals("left")) {
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (vPositionToString.equals("bottom") && hPositionToString.equals("left")) {
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (vPositionToString.equals("center") && hPositionToString.equals("left")) {
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (vPositionToString.equals("top") && hPositionToString.equals("right")) {
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if (vPositionToString.equals("bottom") && hPositionToString.equals("right")) {
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if (vPositionToString.equals("center") && hPositionToString.equals("right")) {
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            crossLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
         bannerCross.setLayoutParams(crossLayoutParams);

        // Detaches the cross from the old container so it can join the new one.
        if (imageViewRL != null) {
            imageViewRL.removeView(bannerCross);
        }

        imageViewRL = new RelativeLayout(context);
        int crossVisibility = View.VISIBLE;
        RelativeLayout.LayoutParams rlp;
        // When true, the container adds one cross width and half a cross height; for example,
        // 320x50 becomes 341x60. MATCH_PARENT widths are kept. When false, the cross sits beside
        // the banner and is hidden if the container is at least as wide as the screen.
        if (CLOSE_BUTTON_POSITION){
            if (lp.width != RelativeLayout.LayoutParams.MATCH_PARENT)
                rlp = new RelativeLayout.LayoutParams(lp.width + crossLayoutParams.width, lp.height + crossLayoutParams.height/2);
            else
                rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lp.height + crossLayoutParams.height/2);
        } else {
            rlp = new RelativeLayout.LayoutParams(containerWidth, lp.height);
            if (containerWidth >= DeviceInfo.getScreenWidth(context))
                crossVisibility = View.INVISIBLE;
        }
        bannerCross.setVisibility(crossVisibility);
        imageViewRL.setLayoutParams(rlp);
        imageViewRL.addView(bannerCross);
    }

    /**
     * Maps vPosition to gravity for showAtLocation; anything other than TOP or CENTER goes to the
     * bottom.
     */
    private static int gravityVertical() {
        switch (vPosition) {
            case TOP:
                return Gravity.TOP;
            case CENTER:
                return Gravity.CENTER;
            default:
                return Gravity.BOTTOM;
        }
    }

    /**
     * Maps hPosition to the horizontal part of the popup gravity.
     */
    private static int gravityHorizontal() {
        switch (hPosition) {
            case RIGHT:
                return Gravity.RIGHT;
            case LEFT:
                return Gravity.LEFT;
            case CENTER:
                return Gravity.CENTER;
            default:
                return Gravity.BOTTOM;
        }
    }

    /**
     * Reads am_project.txt and falls back to config_scheme.txt when it is empty. The file is read
     * on the io scheduler and parsed on the main thread, and a missing key gives true. A parse
     * error reaches the subscriber's error handler.
     */
    static Observable<Boolean> getDefaultCrossPositionFromAmProject(Activity activity){
        return  Observable.fromCallable(() -> {
            return AssetsUtils.getAllFileData(activity, "am_project.txt");
        }).map((json) -> {
            if (json.isEmpty()){
                json = AssetsUtils.getAllFileData(activity, "config_scheme.txt");
            }
            return json;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap((amProject) -> {
                    return Observable.fromCallable(() -> {
                        return new JSONObject(amProject);
                    });
                })
                .map((json) -> {
                    return json.optBoolean(DEFAULT_CLOSE_BUTTON_POSITION, REGLAMENT_DEFAULT_CLOSE_BUTTON_POSITION);
                });
    }

    /**
     * Same file lookup as above. A missing banner_visible key counts as true, and the result waits
     * for the first ad-disable flag, so visible = fileValue and not disabled.
     */
    private static void setBannerVisibleFromAmProject(Activity activity){
        Observable.fromCallable(() -> {
            return AssetsUtils.getAllFileData(activity, "am_project.txt");
        }).map((json) -> {
            if (json.isEmpty()){
                json = AssetsUtils.getAllFileData(activity, "config_scheme.txt");
            }
            return json;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap((amProject) -> {
                    return Observable.fromCallable(() -> {
                        return new JSONObject(amProject);
                    });
                })
                .map((json) -> {
                    return json.optBoolean("banner_visible", true);
                })
                .zipWith(statusAdDisable.take(1), (bannerVisible, isAdDisabled) -> {
                    return bannerVisible & !isAdDisabled;
                }).subscribe((visible) -> {
                    Rx.publish("banner_visible", TAG, "value", visible);
        });
    }
}
