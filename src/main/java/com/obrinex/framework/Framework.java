/*
 * A single chain creates each module, sets its activity and then publishes the keys JSON to it, so
 * the module already has its activity when its keys arrive.
 */
package com.obrinex.framework;

import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.Wrapper;
import com.mirorix.utils.Logger;

import io.reactivex.Observable;

/**
 * Starts the framework's modules.
 */
public final class Framework {

    private static final String TAG = BuildConfig.TAG;

    private Framework() {
    }

    /**
     * Creates each module at once; it gets its activity and then the keys JSON when an activity is
     * known, which may be later than this call (ActivityCallback replays the latest creation).
     */
    public static void init(String keysJson, Class<? extends Wrapper>[] modules) {
        // flatMap subscribes every module at once, so they wait in parallel. An error at any step
        // ends the whole chain, for example a class without an accessible no-argument constructor,
        // and later modules are not started.
        Observable.fromArray(modules)
                .map(module -> (Wrapper) module.newInstance())
                .flatMap(wrapper -> ActivityCallback.onCreated
                        .take(1)
                        .doOnNext(activity -> wrapper.activity = activity)
                        .map(activity -> wrapper))
                .subscribe(
                        wrapper -> wrapper.keysJson.onNext(keysJson),
                        e -> Logger.e(TAG, "module init error", e));
    }
}
