/*
 * Bridges policy events published on the Rx topic bus to PolicyListener callbacks. The constructor
 * forwards each topic into a static subject. subscribeEvent then merges six per-listener streams,
 * each pairing one subject's values with the listener and invoking the matching callback. It
 * stores the combined Disposable so that unsubscribeEvent can end all six at once. Because the
 * subjects keep past values, a listener added after an event still receives it: every accepted
 * type for acceptance, and only the latest value for the others.
 */
package com.obrinex.gdpr;

import android.util.Pair;

import com.obrinex.rxbase.Rx;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.ReplaySubject;

import java.util.HashMap;
import java.util.Map;

final class GDPRCallbackHandler {

    private static String TAG = "eco-gdpr-callback";
    /**
     * Replay keeps every accepted type ever forwarded, so each new listener is called once per
     * earlier acceptance; for example, base then register gives two onPolicyAccepted calls on
     * subscribe.
     */
    private static ReplaySubject<String> policyAccepted = ReplaySubject.create();
    private static BehaviorSubject<String> policyError = BehaviorSubject.create();
    private static BehaviorSubject<String> policyRevoked = BehaviorSubject.create();

    private static BehaviorSubject<Boolean> policyReady = BehaviorSubject.create();

    private static BehaviorSubject<Boolean> policyShown = BehaviorSubject.create();

    /**
     * Keyed by the listener's equals and hashCode; the value is the single Disposable covering all
     * six of that listener's streams.
     */
    Map<PolicyListener, Disposable> subscribedListeners = new HashMap<>();

    GDPRCallbackHandler() {
        // The general and the non-EU acceptance topics both feed the same subject, so listeners
        // see only the carried type string and not which topic sent it.
        Observable.merge(
                Rx.subscribe("policy_accepted", String.class),
                Rx.subscribe(GDPRManager.NON_EU_POLICY_ACCEPTED, String.class)
        ).doOnNext(type -> policyAccepted.onNext(type)).subscribe();


        Rx.subscribe(GDPRManager.POLICY_ERROR, String.class)
                .doOnNext(error -> policyError.onNext(error)).subscribe();

        Rx.subscribe("policy_revoked", String.class)
                .doOnNext(revoked -> policyRevoked.onNext(revoked)).subscribe();


        // Ready and shown carry no payload here; any emission just sets the subject to true.
        Rx.subscribe("policy_ready")
                .doOnNext(unused -> policyReady.onNext(true)).subscribe();


        Rx.subscribe("policy_shown")
                .doOnNext(unused -> policyShown.onNext(true)).subscribe();
    }

    void subscribeEvent(PolicyListener callback) {

        subscribedListeners.put(
                callback,
                Observable.mergeArray(
                        basePolicyAccepted(callback),
                        registerPolicyAccepted(callback),
                        policyError(callback),
                        policyRevoked(callback),
                        policyReady(callback),
                        policyShown(callback)
                ).subscribe()
        );
    }

    public void unsubscribeEvent(PolicyListener callback) {
        Disposable subscription = subscribedListeners.remove(callback);
        // Removing a listener that was never added finds null and does nothing.
        if (subscription != null) subscription.dispose();
    }

    private Observable<Pair<String, PolicyListener>> basePolicyAccepted(PolicyListener callback) {
        // combineLatest with a single-item just acts as a map: just emits at once, so each
        // filtered value is paired with the callback and passed to onPolicyAccepted. Accepted
        // types other than BASE_FIELD and REGISTER_FIELD match neither filter and never reach
        // listeners.
        return Observable.combineLatest(
                policyAccepted.filter(s -> s.equals(GDPRManager.BASE_FIELD)),

                Observable.just(callback),
                Pair::create
        ).doOnNext(pair -> pair.second.onPolicyAccepted(pair.first));
    }

    private Observable<Pair<String, PolicyListener>> registerPolicyAccepted(PolicyListener callback) {
        return Observable.combineLatest(
                policyAccepted.filter(s -> s.equals(GDPRManager.REGISTER_FIELD)),

                Observable.just(callback),
                Pair::create
        ).doOnNext(pair -> pair.second.onPolicyAccepted(pair.first));
    }

    private Observable<Pair<String, PolicyListener>> policyError(PolicyListener callback) {
        return Observable.combineLatest(
                policyError,

                Observable.just(callback),
                Pair::create
        ).doOnNext(pair -> pair.second.onPolicyError(pair.first));
    }

    private Observable<Pair<String, PolicyListener>> policyRevoked(PolicyListener callback) {
        return Observable.combineLatest(
                policyRevoked,

                Observable.just(callback),
                Pair::create
        ).doOnNext(pair -> pair.second.onPolicyRevoked(pair.first));
    }

    /**
     * The boolean is dropped and the combiner returns the listener, so onPolicyReady fires for
     * each emission of policyReady, including the replayed latest one.
     */
    private Observable<PolicyListener> policyReady(PolicyListener callback) {
        return Observable.combineLatest(
                policyReady,
                Observable.just(callback),
                (ready, listener) -> listener
        ).doOnNext(listener -> listener.onPolicyReady());
    }


    private Observable<PolicyListener> policyShown(PolicyListener callback) {
        return Observable.combineLatest(
                policyShown,
                Observable.just(callback),
                (shown, listener) -> listener
        ).doOnNext(listener -> listener.onPolicyShown());
    }
}
