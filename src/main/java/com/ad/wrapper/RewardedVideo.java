/*
 * Runs a rewarded video ad through named Rx bus events. The single instance wires all of its
 * subscriptions in the constructor, and start() then requests the first network load. Show
 * requests are throttled and held back until the policy is accepted and internet is available.
 * They are then routed to the network video, the promo or the hard rewarded ad, in that order. A
 * shared ready flag is set on load and cleared on show, and each change is published as
 * "rewarded_ready". Closes and failures trigger reloads.
 */
package com.ad.wrapper;

import com.mirorix.utils.Logger;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorNotImplementedException;
import rx.subjects.BehaviorSubject;

public class RewardedVideo {
    private static final String TAG = "SSDLOG-Wrapper-rv";
    private static final String SENDER = "inner";

    /**
     * Volatile so that the unlocked read in getInstance never sees a partly built object under
     * double-checked locking.
     */
    private static volatile RewardedVideo instance;

    /**
     * Set by the constructor, so only the argument of the first getInstance call is kept.
     */
    private static AdInstance adInstance;

    /**
     * Creates the instance once under the class lock; later calls return it and ignore their
     * argument. Any constructor exception is rethrown unchecked.
     */
    public static RewardedVideo getInstance(AdInstance adInstance) {
        RewardedVideo localInstance = instance;
        if (localInstance == null) {
            synchronized (RewardedVideo.class) {
                localInstance = instance;
                if (localInstance == null) {
                    try {
                        instance = new RewardedVideo(adInstance);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return instance;
    }

    private static Observable<Map<String,Object>> rewardedPromoClosed;
    /**
     * These streams are static and are created when the class loads, before any instance exists.
     */
    private static Observable<Map<String,Object>> rewardedLoaded = Rx.subscribe("rewarded_loaded");
    private static Observable<Void> rewardedRequested = Rx.subscribeVoid("rewarded_requested");
    private static Observable<Map<String,Object>> rewardedClosed = Rx.subscribe("rewarded_closed");
    private static Observable<Map<String,Object>> rewardedShown = Rx.subscribe("rewarded_shown");
    private static Observable<Map<String,Object>> rewardedFailed = Rx.subscribe("rewarded_failed");
    private static Observable<Map<String,Object>> rewardedRewarded = Rx.subscribe("rewarded_rewarded");

    /**
     * Tracks only the network video; promo and hard availability are read from AdManager.
     */
    private static BehaviorSubject<Boolean> isReady = BehaviorSubject.create(false);

    private RewardedVideo(AdInstance adInstance){
        RewardedVideo.adInstance = adInstance;
        Logger.d(TAG,"Rewarded  initialization");

        rewardedPromoClosed = Rx.subscribe("promo_rewarded_closed");
        rewardedPromoClosed
                .subscribe(event -> {
                    Logger.d(TAG,""+event);
                    // After a promo closes, readiness is announced as true if any of the three
                    // sources can still show.
                    Rx.publish("rewarded_ready", TAG, isReady.getValue() || AdManager.promoRewardedAvailable.getValue() || AdManager.hardRewardedAvailable.getValue());
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Keeps only the first request in each 3 s window, so taps at 0, 1 and 3.5 s let through
        // the first and third. share() makes both branches below see one mapped value per request.
        Observable<Boolean> inputShow = Rx.subscribe("show_rewarded")
                .throttleFirst(3000, TimeUnit.MILLISECONDS)
                .map(show ->
                        (isReady.getValue() || AdManager.promoRewardedAvailable.getValue() || AdManager.hardRewardedAvailable.getValue())
                ).share();
        inputShow
                .doOnNext(canShow -> Logger.w(TAG,"Internet access is "+adInstance.getInternetState().getState()))
                .filter(canShow -> !canShow)
                .subscribe(canShow -> Logger.w(TAG,"is not ready"), e -> {
                    throw new OnErrorNotImplementedException(e);
                });
        inputShow
                .doOnNext(canShow -> {
                    // show the policy first and retry the show request once it is closed
                    if(GDPR.isNeedBasePolicyShow()){
                        // The current request is dropped by the filters below. After the first
                        // "policy_closed", a new show request is published 1 s later and goes
                        // through the throttle again.
                        GDPR.showPolicy();
                        Rx.subscribe("policy_closed")
                                .take(1)
                                .delay(1, TimeUnit.SECONDS)
                                .subscribe(event -> {
                                    Rx.publish("show_rewarded",TAG);
                                });
                    }
                })
                .filter(canShow -> !GDPR.isNeedBasePolicyShow())
                .filter(canShow -> GDPR.isClose())
                .filter(canShow -> canShow)
                .filter(canShow -> adInstance.getInternetState().getState())
                .observeOn(AndroidSchedulers.mainThread())
                // network video first, then promo, then hard rewarded
                .concatMap((s) -> Observable.concat(
                        Observable.just(isReady.getValue())
                                .filter(isReady -> isReady)
                                .doOnNext(isReady -> {
                                    // The flags are read when each request arrives, and take(1)
                                    // stops after the first true source. With network false and
                                    // promo and hard true, only show_promo_rewarded is published.
                                    Rx.publish("show_rewarded_network", TAG);
                                }),
                        Observable.just(AdManager.promoRewardedAvailable.getValue())
                                .filter(promoReady -> promoReady)
                                .doOnNext(promoReady -> {
                                    Rx.publish("show_promo_rewarded", TAG);
                                }),
                        Observable.just(AdManager.hardRewardedAvailable.getValue())
                                .filter(hardReady -> hardReady)
                                .doOnNext(hardReady -> {
                                    Rx.publish("show_hard_rewarded", TAG);
                                }))
                        .take(1)
                        .doOnError(err -> Logger.w("RX","no reward"))
                        .onErrorResumeNext(Observable.empty()))
                .toCompletable()
                .subscribe(()->{}, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        Observable.merge(
                rewardedShown,
                rewardedClosed,
                rewardedFailed,
                rewardedRewarded,
                rewardedLoaded)
                .subscribe((event) -> {
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        rewardedShown
                .subscribe((__) -> {
                    // The network video is used up once shown, so false is announced even if promo
                    // or hard could still show.
                    isReady.onNext(false);
                    Rx.publish("rewarded_ready", TAG, isReady.getValue());
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // If neither fallback is available yet, waits for one to become true. skip(1) ignores each
        // subject's current value, and distinct lets only the first true through, so it is
        // announced once.
        if(!AdManager.promoRewardedAvailable.getValue() && !AdManager.hardRewardedAvailable.getValue()) {
            Observable.merge(
                    AdManager.promoRewardedAvailable.skip(1).filter(ready -> ready),
                    AdManager.hardRewardedAvailable.skip(1).filter(ready -> ready))
                    .distinct()
                    .subscribe((ready) -> {
                        Rx.publish("rewarded_ready", TAG, ready);
                    }, e -> {
                        throw new OnErrorNotImplementedException(e);
                    });
        }else{
            Rx.publish("rewarded_ready", TAG, true);
        }
        rewardedLoaded
                .subscribe((loaded) -> {
                    // A finished network load makes the ad showable again.
                    isReady.onNext(true);
                    Rx.publish("rewarded_ready", TAG, true);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // reload after close; after a failure retry every 15 seconds until loaded
        Observable.merge(
                rewardedClosed,
                rewardedFailed
                        .switchMap((event) -> Observable.interval(15, TimeUnit.SECONDS)
                                .takeUntil(rewardedLoaded))
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((__) -> {
                    // A close reloads at once. Each new failure restarts the 15 s timer through
                    // switchMap, so reloads fall at 15, 30, 45 s after the latest failure until a
                    // load arrives.
                    Rx.publish("load_rewarded_network", TAG, adInstance.currentActivity);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

    }

    /**
     * Call after getInstance, since the constructor sets adInstance and the reload listeners this
     * request relies on.
     */
    public void start() {
        Rx.publish("load_rewarded_network", TAG, adInstance.currentActivity);
    }
}
