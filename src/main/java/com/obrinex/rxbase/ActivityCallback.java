/*
 * Forwards two lifecycle calls to static BehaviorSubjects: every activity creation goes to
 * onCreated and every resume to onResumed, so code that subscribes late still gets the most recent
 * activity at once. The other callbacks do nothing. Both subjects are shared by the whole process
 * and are fed only once an instance is registered with the application.
 */
package com.obrinex.rxbase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.reactivex.subjects.BehaviorSubject;

/**
 * Carries the application's activity creations and resumes into two static streams, each
 * replaying its latest activity to a new subscriber.
 */
public final class ActivityCallback implements Application.ActivityLifecycleCallbacks {

    /**
     * Each subject keeps its latest activity referenced until a newer one replaces it; a paused or
     * destroyed activity is never cleared.
     */
    public static final BehaviorSubject<Activity> onCreated = BehaviorSubject.create();
    public static final BehaviorSubject<Activity> onResumed = BehaviorSubject.create();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        onCreated.onNext(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onResumed.onNext(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
