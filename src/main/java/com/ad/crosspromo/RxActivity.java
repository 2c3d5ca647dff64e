/*
 * Turns each lifecycle callback into an emission on its own subject, fired after the superclass
 * call has finished, so subscribers react to an activity already in that state. A PublishSubject
 * replays nothing, so a subscriber sees only the calls made after it subscribed.
 */
package com.ad.crosspromo;

import android.app.Activity;

import rx.subjects.PublishSubject;

/**
 * An Activity whose lifecycle calls are also streams. Back only emits: a subclass decides when
 * to finish.
 */
public class RxActivity extends Activity {

    /**
     * Void subjects carry null; only the moment of each emission matters.
     */
    protected final PublishSubject<Void> onResumed = PublishSubject.create();
    protected final PublishSubject<Void> onPaused = PublishSubject.create();
    protected final PublishSubject<Void> onStop = PublishSubject.create();
    protected final PublishSubject<Void> onDestroyed = PublishSubject.create();
    protected final PublishSubject<Void> onBack = PublishSubject.create();

    @Override
    protected void onResume() {
        super.onResume();
        onResumed.onNext(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPaused.onNext(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        onStop.onNext(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onDestroyed.onNext(null);
    }

    @Override
    public void onBackPressed() {
        onBack.onNext(null);
    }
}
