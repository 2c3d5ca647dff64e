/*
 * Lazily created singleton that relays flex ad events. A load publishes flex_ready true and a show
 * publishes false. show_flex and close_flex are forwarded as show_flex_network and
 * close_flex_network, and a close or failure leads to load_flex_network with the current activity.
 * The constructor does all subscribing; start then requests the first load. adInstance is static
 * and set only by the constructor, so arguments to later getInstance calls are ignored.
 */
package com.ad.wrapper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorNotImplementedException;

@SuppressWarnings({"unused", "ResultWithoutCheck", "ConstantConditions"})
public class FlexAd {
    private static final String TAG = "SSDLOG-Wrapper-flex";

    // volatile so the unlocked first check in getInstance sees a fully constructed object.
    private static volatile FlexAd instance;
    private static AdInstance adInstance;
    private Observable<Map<String, Object>> flexLoaded;

    // Double-checked locking: the lock is taken only while no instance exists, and a failure in
    // construction is rethrown wrapped in a RuntimeException.
    public static FlexAd getInstance(AdInstance adInstance) {
        FlexAd localInstance = instance;
        if (localInstance == null) {
            synchronized (FlexAd.class) {
                if (instance == null) {
                    try {
                        instance = new FlexAd(adInstance);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return instance;
    }

    private FlexAd(AdInstance adInstance) {
        FlexAd.adInstance = adInstance;
        Observable<Map<String, Object>> flexClose = Rx.subscribe("flex_close");
        flexLoaded = Rx.subscribe("flex_loaded");
        Observable<Map<String, Object>> flexFailed = Rx.subscribe("flex_failed");
        Observable<Map<String, Object>> flexShown = Rx.subscribe("flex_shown");

        Observable.merge(
                flexShown,
                flexClose,
                flexFailed,
                flexLoaded)
                .subscribe(map -> {},
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        });

        flexShown.subscribe( o -> {
                    Rx.publish("flex_ready", TAG, false);
                },
                e -> {
                    throw new OnErrorNotImplementedException(e);
                }
        );

        flexLoaded.subscribe(o -> {
                    Rx.publish("flex_ready", TAG, true);
                },
                e -> {
                    throw new OnErrorNotImplementedException(e);
                }
        );

        Rx.subscribe("show_flex")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( o -> {
                    Rx.publish("show_flex_network", TAG);
                },
                e -> {
                    throw new OnErrorNotImplementedException(e);
                }
        );

        Rx.subscribe("close_flex")
                .subscribe( o -> {
                    Rx.publish("close_flex_network", TAG);
        },
                e -> {
                    throw new OnErrorNotImplementedException(e);
                }
        );

        // reload after close, or retry every 15 seconds after a failure until loaded
        Observable.merge(
                flexClose,
                flexFailed
                        .switchMap(map -> Observable.interval(15, TimeUnit.SECONDS)
                                .takeUntil(flexLoaded))
        )
                .observeOn(AndroidSchedulers.mainThread())
                        .subscribe( o -> {
                                    // switchMap restarts the 15-second interval on each failure,
                                    // so only one retry loop runs at a time. A close triggers a
                                    // single immediate load. The activity is read from adInstance
                                    // at emission time.
                                    Rx.publish("load_flex_network", TAG, adInstance.currentActivity);
                                },
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        }
                );
    }

    // Requests the first load; valid only after getInstance has set adInstance.
    public void start() {
        Rx.publish("load_flex_network", TAG, adInstance.currentActivity);
    }
}
