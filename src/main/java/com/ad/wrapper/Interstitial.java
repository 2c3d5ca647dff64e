/*
 * Wires interstitial ad events on the event bus for one shared instance. Unless auto interstitials
 * are disabled, scene changes and application inactivity publish show_interstitial. A reload
 * pipeline publishes load_interstitial_network once at creation with the current activity, again
 * on each activity resume, and every 15 seconds after a failure until the next load; switchMap
 * restarts that timer on each new failure. withLatestFrom pairs each label with the latest resumed
 * activity and drops labels that arrive before any resume. start and show let callers request
 * loading and showing directly.
 */
package com.ad.wrapper;

import android.util.Pair;

import com.mirorix.utils.Logger;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorNotImplementedException;

public class Interstitial {
  private final static String TAG                                        = "SSDLOG-Wrapper-interstitial";
  private final static String EVENT_INTERSTITIAL_REQUESTED        = "interstitial_requested";

  /**
   * Static and overwritten by the constructor, so it holds the AdInstance passed on the first
   * getInstance call.
   */
  private static AdInstance adInstance = null;
  /**
   * volatile so the unsynchronized first check in getInstance sees a fully built instance.
   */
  private static volatile Interstitial instance;
  private Observable<Map<String, Object>> interstitialLoaded;

  /**
   * Double-checked locking: only the first call builds the instance and later adInstance arguments
   * are ignored; a constructor failure is rethrown as a RuntimeException carrying only its
   * message.
   */
  public static Interstitial getInstance(AdInstance adInstance) {
    if(instance==null){
      synchronized (Interstitial.class){
        try {
          if(instance==null) instance = new Interstitial(adInstance);
        }catch(Exception e){
          throw new RuntimeException(e.getMessage());
        }
      }
    }
    return instance;
  }
  private Interstitial(AdInstance adInstance) {

    Interstitial.adInstance = adInstance;
    // Kept as a field because the retry timer below stops on its next emission.
    interstitialLoaded = Rx.subscribe("interstitial_loaded");
    Observable<Map<String, Object>> interstitialShown = Rx.subscribe("interstitial_shown");
    Rx.subscribe(Interstitial.EVENT_INTERSTITIAL_REQUESTED);
    Observable<Map<String, Object>>  interstitialClosed = Rx.subscribe("interstitial_closed");
    Observable<Map<String, Object>>  interstitialFailed = Rx.subscribe("interstitial_failed");

    // install hooks when appearance of inter is allowed
    if(!adInstance.isDisableAutoInterstitial()) {
      // Any of the three scene or application events asks for a show.
      Observable
              .merge(
                      Rx.subscribe("on_new_scene"),
                      Rx.subscribe("on_pause_scene"),
                      Rx.subscribe("on_application_inactive")
              )
              .doOnNext(Interstitial::logAutoShow)
              .subscribe(Interstitial::onAutoShow, Interstitial::handleError);

      Rx
              .subscribe("on_resume_scene")
              .subscribe(Interstitial::logResumeScene, Interstitial::handleErrorOnResumeScene);
    }

    // log external adjustment of interstitial block time
    Rx
      .subscribe("set_interstitial_block_time")
      .map(Interstitial::extractValue)
      .cast(Integer.class)
      .subscribe(Interstitial::logBlockTime, Interstitial::handleErrorOnBlockTime);

    // Subscribed only to surface errors; any error on these streams is rethrown.
    Observable
            .merge(
                    interstitialLoaded,
                    interstitialClosed,
                    interstitialFailed,
                    interstitialShown
            )
            .subscribe(Interstitial::doNothing, Interstitial::handleErrorOnLoad);

    // reload on resume, and retry every 15 seconds after a failure until loaded
    Rx.subscribe("activity_on_resume")
            .map(Interstitial::resumeLabel)
            .mergeWith(interstitialFailed
                    .switchMap(value -> Observable.interval(15, TimeUnit.SECONDS).takeUntil(interstitialLoaded))
                    .map(Interstitial::failedLabel)
                    .observeOn(AndroidSchedulers.mainThread()))
            .withLatestFrom(Rx.subscribeToLifecycle("activity_on_resume"), Pair::create)
            .startWith(Pair.create("Start", adInstance.currentActivity))
            .subscribe(Interstitial::publishLoadNetwork, Interstitial::handleErrorOnPair);
  }

  /**
   * Requests a load for whatever activity the AdInstance holds at call time.
   */
  public void start(){
    Rx.publish("load_interstitial_network",TAG, adInstance.currentActivity);
  }

  public static void show(){
    Rx.publish("show_interstitial_network",TAG);
  }

  /////////
  ///////// android rx reactive helpers
  /////////
  static private void handleErrorOnLoad(Throwable e) {
    throw new OnErrorNotImplementedException(e);
  }

  static private void doNothing(Map m) {
  }

  /**
   * The label becomes part of the load tag, telling a resume-triggered load apart from a retry or
   * the initial Start.
   */
  static private String resumeLabel(Map m) {
    return "OnResume";
  }

  static private String failedLabel(Long tick){
    return "Failed";
  }

  static private void logAutoShow(Map  m) {
    Logger.d(TAG,"interstitial autoshow ");
  }

  static private void onAutoShow(Map  m) {
    Rx.publish("show_interstitial", TAG);
  }

  static private void handleError(Throwable e) {
    throw new OnErrorNotImplementedException(e);
  }

  static private void logResumeScene(Map  m) {
    Logger.d(TAG,"on_resume_scene");
  }

  static private void handleErrorOnResumeScene(Throwable e) {
    throw new OnErrorNotImplementedException(e);
  }

  /**
   * The extracted value must pass the Integer cast that follows; anything else ends the stream
   * through handleErrorOnBlockTime.
   */
  static private Object extractValue(Map  m) {
    return m.get("value");
  }

  static private void logBlockTime(Integer  blockTime) {
    Logger.d(TAG, "set_interstitial_block_time. value = " + blockTime);
  }

  static private void handleErrorOnBlockTime(Throwable thr) {
    throw new OnErrorNotImplementedException(thr);
  }

  /**
   * Tags the load with its trigger, e.g. a retry gives SSDLOG-Wrapper-interstitial@Failed, and
   * passes the paired activity.
   */
  static private void publishLoadNetwork(Pair  pair) {
    Rx.publish("load_interstitial_network", TAG + "@" + pair.first, pair.second);
  }

  static private void handleErrorOnPair(Throwable thr) {
    throw new OnErrorNotImplementedException(thr);
  }
}
