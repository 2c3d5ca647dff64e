/*
 * Derives whether an interstitial may be shown from streams obtained through Rx.subscribe, and
 * passes the results on through Rx.publish. init wires everything once. Loaded, shown and failed
 * events and promo or hard-promo availability feed BehaviorSubjects, and a per-second timer
 * restarted on each close is compared with DELAY. The first activity_on_create creates adInstance
 * and reads the delay from bundled assets, which set_interstitial_delay can later override.
 * ad_enabled and ad_disabled add or remove the show_interstitial handler, whose subscription is
 * kept in listSubscription.
 */
package com.ad.wrapper;

import android.app.Activity;

import com.mirorix.utils.AssetsUtils;
import com.mirorix.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorNotImplementedException;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

@SuppressWarnings("ResultWithoutCheck")
class AdManager {
    private static final String AD_MANAGER = "AdManager";
    /**
     * Default delay, counted in timer ticks of one second, used until a config value arrives and
     * when the config has no interstitial_delay key.
     */
    private static final long REGLAMENT_DELAY = 60L;
    /**
     * Written by the delay subscriber, which runs on the io thread after the config read, and read
     * in the timer mapping on the interval's thread.
     */
    private static volatile long DELAY = REGLAMENT_DELAY;

    private static AdInstance adInstance;
    /**
     * Every subject starts with false so getValue returns a usable boolean before any event has
     * arrived.
     */
    private static BehaviorSubject<Boolean> interstitialLoaded = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> promoInterstitialAvailable = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> hardPromoAvailable = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> isReady = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> isCommercialReady = BehaviorSubject.create(false);

    private static BehaviorSubject<Long> timer = BehaviorSubject.create(0L);
    /**
     * Starts true, so an interstitial can count as ready before restart_timer has ever fired.
     */
    private static BehaviorSubject<Boolean> timerPassed = BehaviorSubject.create(true);
    public static BehaviorSubject<Boolean> promoRewardedAvailable = BehaviorSubject.create(false);
    public static BehaviorSubject<Boolean> hardRewardedAvailable = BehaviorSubject.create(false);

    /**
     * Holds the show_interstitial subscription created by enableAd; disableAd unsubscribes and
     * clears it.
     */
    private static List<Subscription> listSubscription = new ArrayList<>();



    static void init() {
        // combineLatest holds availability back until an init event has arrived; take(1) means
        // only the first init is needed, and distinctUntilChanged drops repeated equal values.
        Observable.combineLatest(Rx.subscribe("promo_rewarded_init").take(1),
                Rx.subscribe("promo_video_available", Boolean.class), (o, aBoolean) -> aBoolean)
                .distinctUntilChanged()
                .subscribe(aBoolean -> promoRewardedAvailable.onNext(aBoolean));

        // Unlike the promo case, every hard_rewarded_init re-emits the latest availability, though
        // distinctUntilChanged still drops it when unchanged.
        Observable.combineLatest(Rx.subscribe("hard_rewarded_init"),
                Rx.subscribe("hard_promo_available", Boolean.class), (o, aBoolean) -> aBoolean)
                .distinctUntilChanged()
                .subscribe(aBoolean -> hardRewardedAvailable.onNext(aBoolean));

        Rx.subscribe("is_commercial_loaded")
                .subscribe(o -> {
                    // Answers the query with the current network interstitial state.
                    Rx.publish("commercial_is_loaded", "AdManager", interstitialLoaded.getValue());
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Loaded maps to true, shown or failed to false, so the flag means a network interstitial
        // is waiting.
        Observable.merge(
                Rx.subscribe("interstitial_loaded").map(map -> true),
                Rx.subscribe("interstitial_shown").map(map -> false),
                Rx.subscribe("interstitial_failed").map(map -> false)
        ).subscribe(aBoolean -> {
            interstitialLoaded.onNext(aBoolean);
        }, e -> {
            throw new OnErrorNotImplementedException(e);
        });

        Observable<Activity> activityCreated = Rx.subscribe("activity_on_create", Activity.class).share();

        // No handler exists until ad_enabled arrives; distinctUntilChanged keeps two enable events
        // in a row from adding a second handler.
        Observable.merge(
                Rx.subscribe("ad_disabled").map(map -> true),
                Rx.subscribe("ad_enabled").map(map -> false)
        ).distinctUntilChanged()
                .doOnNext(AdManager::changeDisableAd)
                .subscribe(aBoolean -> Logger.d(AD_MANAGER, "disableAd status: " + aBoolean));

        // Only the first created activity builds adInstance and triggers the config read.
        Observable.merge(
                activityCreated.take(1)
                        .doOnNext(activity -> adInstance = AdInstance.getInstance(activity))
                        .concatMap(AdManager::getDelayFromAmProject),
                Rx.subscribe("set_interstitial_delay").map(map -> map.get("value")).cast(Long.class)
        ).subscribe(aLong -> {
            // Example: a config with interstitial_delay 90 sets DELAY to 90, so timerPassed turns
            // true on the tick that reaches 90.
            DELAY = aLong;
            Rx.publish("set_current_interstitial_delay", "value", aLong);
        }, e -> {
            throw new OnErrorNotImplementedException(e);
        });

        // No distinctUntilChanged here, so each init or availability event pushes a value into the
        // subject.
        Observable.combineLatest(
                Rx.subscribe("promo_interstitial_init"),
                Rx.subscribe("promo_video_available", Boolean.class), (o, aBoolean) -> aBoolean
        ).subscribe(aBoolean -> {
                    promoInterstitialAvailable.onNext(aBoolean);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                }
        );

        Observable.combineLatest(
                Rx.subscribe("hard_interstitial_init"),
                Rx.subscribe("hard_promo_available", Boolean.class), (o, aBoolean) -> aBoolean
        ).subscribe(aBoolean -> {
                    hardPromoAvailable.onNext(aBoolean);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                }
        );

        // skip(1) ignores the initial 0, so timerPassed keeps its initial true until a restart.
        // With DELAY 60, ticks 0 to 59 give false and tick 60 gives true.
        timer.skip(1).map(aLong -> aLong >= DELAY)
                .subscribe(aBoolean -> timerPassed.onNext(aBoolean), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        timer.skip(1)
                .subscribe(aLong -> Rx.publish("interstitial_after_time", "AdManager", aLong),
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        }
                );

        // Closing either kind of interstitial starts a new countdown.
        Observable.merge(
                Rx.subscribe("interstitial_closed"),
                Rx.subscribe("promo_interstitial_closed")
        ).subscribe(o -> Rx.publish("restart_timer", "AdManager"),
                e -> {
                    throw new OnErrorNotImplementedException(e);
                }
        );

        // Used only as a signal. The restart_timer handler emits 0 at once and then 1, 2, 3 each
        // second; switchMap drops a running count when another restart arrives, and takeUntil
        // stops it on a show, leaving timer at its last value.
        Observable<Object> shownEvents = Observable.merge(
                Rx.subscribe("interstitial_shown"),
                Rx.subscribe("promo_interstitial_shown")
        ).map(anyObj -> null);

        shownEvents.subscribe(o -> {
                    // Readiness ends at once on a show, before the close restarts the count.
                    timerPassed.onNext(false);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                }
        );

        // counts seconds from 0 until the next interstitial is shown
        Rx.subscribe("restart_timer").switchMap(o ->
                Observable.interval(1, TimeUnit.SECONDS)
                        .startWith(-1L)
                        .map(aLong -> aLong + 1)
                        .takeUntil(shownEvents)
        ).subscribe(aLong -> timer.onNext(aLong), e -> {
            throw new OnErrorNotImplementedException(e);
        });

        // skip(1) drops the initial false, so only values set by the combination below are
        // published.
        isCommercialReady.skip(1).distinctUntilChanged()
                .subscribe(aBoolean -> {
                    Rx.publish("commercial_interstitial_ready", "AdManager", aBoolean);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Each combination sets isCommercialReady from timer and network state, and sets isReady
        // from timer and any source. skip(1) drops the combination built from initial values, and
        // distinctUntilChanged keyed on isReady publishes only its transitions. Example: timer
        // passed, nothing loaded gives false; a network load then gives true and publishes the
        // array with value true.
        Observable.combineLatest(
                timerPassed,
                interstitialLoaded.distinctUntilChanged(),
                Observable.combineLatest(
                        promoInterstitialAvailable,
                        hardPromoAvailable,
                        (promoAvailable, hardAvailable) -> promoAvailable || hardAvailable
                ).distinctUntilChanged(),
                (timerPassed, commercialAvailable, promoAvailable) -> {
                    isCommercialReady.onNext(timerPassed && commercialAvailable);
                    isReady.onNext(timerPassed && (commercialAvailable || promoAvailable));
                    return new Object[]{
                             "value", isReady.getValue()
                            , "timer_passed", timerPassed
                            , "commercial", commercialAvailable
                            , "promo", promoAvailable
                    };
                })
                .skip(1)
                .distinctUntilChanged(os -> isReady.getValue())
                .subscribe(os -> {
                    Rx.publish("interstitial_ready", "AdManager", os);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });
    }

    private static void changeDisableAd(boolean isDisabled) {
        if (isDisabled) {
            disableAd();
        } else {
            enableAd();
        }
    }

    /**
     * Unsubscribes each stored subscription and logs once through takeLast(1), with no log when
     * the list is empty, then clears the list.
     */
    private static void disableAd() {
        Observable.from(listSubscription)
                .doOnNext(Subscription::unsubscribe)
                .takeLast(1)
                .subscribe(sub -> Logger.d(AD_MANAGER
                        , " unsubscribe"));
        listSubscription.clear();
    }

    /**
     * At most one request every 3 s is processed. A request is dropped if there is no internet, if
     * adInstance is not yet set, or if the policy is still open. The first available source wins,
     * in this order: network interstitial, promo, hard promo.
     */
    private static void enableAd() {
        // isReady is read when the request arrives. The retry published one second after
        // policy_closed enters this same chain, and throttleFirst discards it if it comes within 3
        // s of the request that opened the dialog.
        Subscription showInterstitialSub = Rx.subscribe("show_interstitial")
                .throttleFirst(3000, TimeUnit.MILLISECONDS)
                .map(ignored -> isReady.getValue())
                .doOnNext(isReady -> Logger.w(AD_MANAGER,
                        "Internet access is " + (adInstance == null ? false : adInstance.getInternetState().getState())))
                .filter(isReady -> adInstance == null ? false : adInstance.getInternetState().getState())
                .doOnNext(isReady -> {
                    // retry the request once the policy dialog has been closed
                    if (GDPR.isNeedBasePolicyShow()) {
                        GDPR.showPolicy();
                        // take(1) limits each dialog display to a single retry.
                        Rx.subscribe("policy_closed")
                                .take(1)
                                .delay(1L, TimeUnit.SECONDS)
                                .subscribe(o -> {
                                    Rx.publish("show_interstitial", "AdManager");
                                });
                    }
                })
                .filter(isReady -> !GDPR.isNeedBasePolicyShow())
                .filter(isReady -> GDPR.isClose())
                .filter(isReady -> isReady)
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(isReady -> Observable.concat(
                        Observable.just(interstitialLoaded.getValue())
                                .filter(it -> it)
                                .doOnNext(it -> Rx.publish("show_interstitial_network", "AdManager")),
                        Observable.just(promoInterstitialAvailable.getValue())
                                .filter(it -> it)
                                .doOnNext(it -> Rx.publish("show_promo_interstitial", "AdManager")),
                        Observable.just(hardPromoAvailable.getValue())
                                .filter(it -> it)
                                .doOnNext(it -> Rx.publish("show_hard_interstitial", "AdManager"))
                ).take(1))
                .subscribe(o -> {
                        }
                        , e -> {
                            throw new OnErrorNotImplementedException(e);
                        });
        // Stored so a later ad_disabled can cancel it.
        listSubscription.add(showInterstitialSub);
    }

    /**
     * Reads am_project.txt on the io scheduler and falls back to config_scheme.txt when that is
     * empty, then parses JSON. Example: {"interstitial_delay":30} gives 30 and {} gives 60. A
     * parse failure errors the stream and reaches init's error handler, which throws.
     */
    static Observable<Long> getDelayFromAmProject(Activity activity) {
        return Observable.fromCallable(() -> {
            return AssetsUtils.getAllFileData(activity, "am_project.txt");
        })
                .map(data -> {
                    return data.isEmpty() ? AssetsUtils.getAllFileData(activity, "config_scheme.txt") : data;
                })
                .concatMap(data ->
                        Observable.fromCallable(() ->
                                new JSONObject(data)))
                .map(config ->
                        config.optLong("interstitial_delay", REGLAMENT_DELAY))
                .subscribeOn(Schedulers.io());

    }

}
