/*
 * Routes an activity's lifecycle callbacks to the listeners registered for that activity, and
 * announces most callbacks on the Rx event bus. A static map keys each Activity to an ordered list
 * of listeners. The host activity calls the matching static method from its own callback; the
 * method first publishes a named event carrying the activity, then calls each listener in
 * registration order if any exist. onDestroy also drops the activity's entry, so a new activity
 * instance needs its own registrations. The Wrapper overload adapts a Wrapper into a listener that
 * forwards callbacks to it.
 */
package com.ad.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ActivityLifecycle {

    private static final String TAG = "ActivityLifecycle";

    /**
     * A plain HashMap with no locking, so registration and dispatch need to happen on one thread.
     */
    private static Map<Activity, List<ActivityLifecycleListener>> activityLifecycleListeners = new HashMap<>();

    static void addActivityLifecycleListener(Activity activity, ActivityLifecycleListener activityLifecycleListener) {
        // The list is created on the first registration for an activity.
        if (!activityLifecycleListeners.containsKey(activity)) {
            activityLifecycleListeners.put(activity, new ArrayList<>());
        }
        // A listener already in the list (by equals) is not added again, so each one is called
        // once per event.
        if (!activityLifecycleListeners.get(activity).contains(activityLifecycleListener)) {
            activityLifecycleListeners.get(activity).add(activityLifecycleListener);
        }
    }

    /**
     * Each call wraps the wrapper in a new adapter object. onRestart has no forwarding method in
     * this adapter.
     */
    static void addActivityLifecycleListener(Activity activity, Wrapper wrapper) {
        addActivityLifecycleListener(
                activity,
                new ActivityLifecycleListener() {
                    @Override
                    public void onCreate(Bundle savedInstanceState) {
                        wrapper.onCreate(savedInstanceState);
                    }

                    @Override
                    public void onStart() {
                        wrapper.onStart();
                    }

                    @Override
                    public void onPause() {
                        wrapper.onPause();
                    }

                    @Override
                    public void onResume() {
                        wrapper.onResume();
                    }

                    @Override
                    public void onBackPressed() {
                        wrapper.onBackPressed();
                    }

                    @Override
                    public void onConfigurationChanged(Configuration newConfig) {
                        wrapper.onConfigurationChanged(newConfig);
                    }

                    @Override
                    public void onStop() {
                        wrapper.onStop();
                    }

                    @Override
                    public void onDestroy() {
                        wrapper.onDestroy();
                    }

                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        wrapper.onActivityResult(requestCode, resultCode, data);
                    }
                }
        );
    }

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        // The event is published before the listener check, so it goes out even for activities
        // with no registered listeners.
        Rx.publish("activity_on_create", TAG, activity);
        if (!activityLifecycleListeners.containsKey(activity)) return;
        // Registering a listener for the same activity from inside one of these callbacks changes
        // the list during iteration. The ArrayList iterator then throws
        // ConcurrentModificationException.
        for (ActivityLifecycleListener listener: activityLifecycleListeners.get(activity)) {
            listener.onCreate(savedInstanceState);
        }
    }

    public static void onStart(Activity activity) {
        Rx.publish("activity_on_start", TAG, activity);
        if (!activityLifecycleListeners.containsKey(activity)) return;
        for (ActivityLifecycleListener listener: activityLifecycleListeners.get(activity)) {
            listener.onStart();
        }
    }

    public static void onRestart(Activity activity) {
        Rx.publish("activity_on_restart", TAG, activity);
        if (!activityLifecycleListeners.containsKey(activity)) return;
        for (ActivityLifecycleListener listener: activityLifecycleListeners.get(activity)) {
            listener.onRestart();
        }
    }

    public static void onPause(Activity activity) {
        Rx.publish("activity_on_pause", TAG, activity);
        if (!activityLifecycleListeners.containsKey(activity)) return;
        for (ActivityLifecycleListener listener: activityLifecycleListeners.get(activity)) {
            listener.onPause();
        }
    }

    public static void onResume(Activity activity) {
        Rx.publish("activity_on_resume", TAG, activity);
        if (!activityLifecycleListeners.containsKey(activity)) return;
        for (ActivityLifecycleListener listener: activityLifecycleListeners.get(activity)) {
            listener.onResume();
        }
    }

    public static void onBackPressed(Activity activity) {
        Rx.publish("activity_on_backpressed", TAG, activity);
        if (!activityLifecycleListeners.containsKey(activity)) return;
        for (ActivityLifecycleListener listener: activityLifecycleListeners.get(activity)) {
            listener.onBackPressed();
        }
    }

    /**
     * Unlike most callbacks, this publishes no bus event, so only registered listeners learn of
     * configuration changes.
     */
    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        if (!activityLifecycleListeners.containsKey(activity)) return;
        for (ActivityLifecycleListener listener: activityLifecycleListeners.get(activity)) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    public static void onStop(Activity activity) {
        Rx.publish("activity_on_stop", TAG, activity);
        if (!activityLifecycleListeners.containsKey(activity)) return;
        for (ActivityLifecycleListener listener: activityLifecycleListeners.get(activity)) {
            listener.onStop();
        }
    }

    public static void onDestroy(Activity activity) {
        Rx.publish("activity_on_destroy", TAG, activity);
        if (!activityLifecycleListeners.containsKey(activity)) return;
        for (ActivityLifecycleListener listener: activityLifecycleListeners.get(activity)) {
            listener.onDestroy();
        }
        // Removed after the loop so listeners still see onDestroy. Later callbacks for this
        // activity find no entry and return early unless listeners are added again.
        activityLifecycleListeners.remove(activity);
    }

    /**
     * Like onConfigurationChanged, this publishes nothing and only reaches registered listeners.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (!activityLifecycleListeners.containsKey(activity)) return;
        for (ActivityLifecycleListener listener: activityLifecycleListeners.get(activity)) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

}
