/*
 * Turns the Application's activity lifecycle callbacks into six Rx streams of the Activity
 * concerned, held in one lazily created shared instance. Callbacks arrive only after the instance
 * is registered with Application.registerActivityLifecycleCallbacks. Each stream is backed by a
 * PublishSubject, so a subscriber sees only callbacks that happen after it subscribes.
 * Save-instance-state is not forwarded.
 */
package com.ad.wrapper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.mirorix.utils.Logger;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Provides Rx {@link Observable}s for Activity lifecycle events through lifecycle callbacks
 * provided by {@link android.app.Application}
 */
public final class RxApplicationLifecycleCallbacks implements Application.ActivityLifecycleCallbacks{
    private final String TAG = "RxApplicationLifecycleCallbacks";

    /**
     * volatile makes the double-checked locking in getInstance work: another thread sees either
     * null or a fully constructed instance.
     */
    static volatile RxApplicationLifecycleCallbacks rxApplicationLifecycleCallbacks;

    public static RxApplicationLifecycleCallbacks getInstance() {
        if(rxApplicationLifecycleCallbacks == null){
            // The lock is AdInstance.class, so creation is serialized with any other code that
            // synchronizes on that class. The second null check inside stops two threads that both
            // saw null from building two instances.
            synchronized (AdInstance.class){
                try {
                    if(rxApplicationLifecycleCallbacks == null) rxApplicationLifecycleCallbacks = new RxApplicationLifecycleCallbacks();
                } catch(Exception e){
                    // Any exception from construction is rethrown unchecked, so getInstance
                    // declares none.
                    throw new RuntimeException(e);
                }
            }
        }
        return rxApplicationLifecycleCallbacks;
    }

    /**
     * Only the callback methods below call onNext. The public fields expose these subjects through
     * asObservable, so holders of the fields cannot emit into them.
     */
    private final PublishSubject<Activity> onCreateSubject = PublishSubject.create();
    private final PublishSubject<Activity> onStartSubject = PublishSubject.create();
    private final PublishSubject<Activity> onResumeSubject = PublishSubject.create();
    private final PublishSubject<Activity> onPauseSubject = PublishSubject.create();
    private final PublishSubject<Activity> onStopSubject = PublishSubject.create();
    private final PublishSubject<Activity> onDestroySubject = PublishSubject.create();

    public final Observable<Activity> onActivityCreated;
    public final Observable<Activity> onActivityStarted;
    public final Observable<Activity> onActivityResumed;
    public final Observable<Activity> onActivityPaused;
    public final Observable<Activity> onActivityStopped;
    public final Observable<Activity> onActivityDestroyed;

    private RxApplicationLifecycleCallbacks() {
        onActivityCreated = onCreateSubject.asObservable();
        onActivityStarted = onStartSubject.asObservable();
        onActivityResumed = onResumeSubject.asObservable();
        onActivityPaused = onPauseSubject.asObservable();
        onActivityStopped = onStopSubject.asObservable();
        onActivityDestroyed = onDestroySubject.asObservable();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Create, start and resume emit before logging, while pause, stop and destroy log first.
        // Subscribers without a scheduler run inside onNext, on the thread that delivers the
        // callback.
        onCreateSubject.onNext(activity);
        Logger.d(TAG, "onActivityCreated: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        onStartSubject.onNext(activity);
        Logger.d(TAG, "onActivityStarted: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onResumeSubject.onNext(activity);
        Logger.d(TAG,"onActivityResumed: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.d(TAG,"onActivityPaused: " + activity.getLocalClassName());
        onPauseSubject.onNext(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.d(TAG,"onActivityStopped: " + activity.getLocalClassName());
        onStopSubject.onNext(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.d(TAG,"onActivityDestroyed: " + activity.getLocalClassName());
        onDestroySubject.onNext(activity);
    }
}
