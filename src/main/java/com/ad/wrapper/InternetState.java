/*
 * Turns Android connectivity broadcasts into requests for an internet check over the event bus and
 * keeps the check result in a BehaviorSubject. A BroadcastReceiver maps each broadcast to a
 * connection code, the listener pushes that code into a PublishSubject, and a throttled,
 * de-duplicated stream of codes publishes internet_check with a shared map. The consumer of that
 * event reports back through the map's InternetConnectionListener, which updates the subject read
 * by getState and getInternetStateBehaviour. The receiver is registered on the activity given to
 * the constructor and on every activity start, and unregistered on every activity stop, on the
 * main thread.
 */
package com.ad.wrapper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mirorix.events.InternetConnectionListener;
import com.mirorix.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * broadcast listener for android phone for internet connection state changed and call {@link InternetConnectionStateListener#onConnectionStateChanged(int)} when it's occurs
 */
public class InternetState {

  /**
   * Codes produced by getConnectivityStatus and fed into internetStateChanged; only changes
   * between them matter, since the code itself is not forwarded.
   */
  private static final int TYPE_NOT_CONNECTED = 0;

  private static final int TYPE_WIFI = 1;

  private static final int TYPE_MOBILE = 2;

  /**
   * Static and shared, so all instances use one upstream lifecycle subscription per event instead
   * of one each.
   */
  private static Observable<Activity> onStop = Rx
    .subscribeToLifecycle("activity_on_stop")
    .share();

  private static Observable<Activity> onStarted = Rx
    .subscribeToLifecycle("activity_on_start")
    .share();

  private PublishSubject<Integer> internetStateChanged = PublishSubject.create();

  /**
   * Starts as true, so getState reports connected until the first check answers.
   */
  private BehaviorSubject<Boolean> internetStateBehaviourSubject = BehaviorSubject.create(true);

  private static String TAG = "eco-sad-internet-state";

  /**
   * callback
   */
  interface InternetConnectionStateListener {

    /**
     * call when internet connection state is changed
     *
     * @param connectionState current connection type
     */
    void onConnectionStateChanged(int connectionState);

  }

  /**
   * Routes each code from the receiver into internetStateChanged.
   */
  private InternetConnectionStateListener stateListener = this::onInternetConnectionStateListener;

  /**
   * Handed to the internet_check consumer inside the map; its two callbacks are the only writers
   * of the state subject.
   */
  private InternetConnectionListener internetConnectionListener = new InternetConnectionListener() {
    @Override
    public void onInternetConnectionSucceeded() {
      internetStateBehaviourSubject.onNext(true);
    }

    @Override
    public void onInternetConnectionNotEstablished() {
      internetStateBehaviourSubject.onNext(false);
    }
  };

  /**
   * starts internet checks and registers the broadcast receiver on every started activity
   *
   * @param context current activity
   */
  public InternetState(Context context) {

    // One raw map is reused by every check request and carries an empty url and the callback
    // listener.
    Map map = new HashMap<>();
    map.put("url", "");
    map.put("listener", internetConnectionListener);

    // throttleLast keeps the last code of each 500 ms window and distinctUntilChanged drops
    // repeats, so WIFI, then WIFI, then MOBILE in separate windows yields two checks; only the
    // request is published, not the code.
    internetStateChanged
      .throttleLast(500, TimeUnit.MILLISECONDS)
      .distinctUntilChanged()
      .doOnNext(value -> Rx.publish("internet_check", TAG, "value", "single", "map", map))
      .subscribe();

    internetStateBehaviourSubject.doOnNext(InternetState::logStateChanged).subscribe();

    // The first check runs at once, before any connectivity broadcast arrives.
    Rx.publish("internet_check", TAG, "value", "single", "map", map);

    Logger.d(TAG, " registerReceiver(context):" + Thread.currentThread());

    // Unregistering runs for every stopped activity, on the main thread like registration.
    onStop
      .observeOn(AndroidSchedulers.mainThread())
      .doOnNext(activity -> InternetState.this.unregisterReceiver(activity))
      .subscribe(InternetState::logUnregistered, InternetState::logUnregisterError);

    // The constructor's context is cast to Activity, so it must be one; it is emitted at once so
    // its receiver gets registered, and takeUntil drops it if an activity start comes first.
    onStarted
      .mergeWith(Observable.just((Activity) context).takeUntil(onStarted))
      .observeOn(AndroidSchedulers.mainThread())
      .doOnNext(activity -> InternetState.this.registerReceiver(activity))
      .subscribe(InternetState::logRegistered, InternetState::logRegisterError);

  }

  public BehaviorSubject<Boolean> getInternetStateBehaviour() {
    return internetStateBehaviourSubject;
  }

  private static void logRegisterError(Throwable throwable) {
    // Для проверки потоков происходящего
    Logger.d(TAG, "registerReceiver error:" + Thread.currentThread());
  }

  private static void logRegistered(Activity activity) {
    // Для проверки потоков происходящего
    Logger.d(TAG, "registerReceiver:" + Thread.currentThread());
  }

  private static void logUnregisterError(Throwable throwable) {
    // Для проверки потоков происходящего
    Logger.d(TAG, "unregisterReceiver error:" + Thread.currentThread());
  }

  private static void logUnregistered(Activity activity) {
    // Для проверки потоков происходящего
    Logger.d(TAG, "unregisterReceiver:" + Thread.currentThread());
  }

  private static void logStateChanged(Boolean value) {
    Logger.d(TAG, "state changed:" + value.toString());
  }

  private void onInternetConnectionStateListener(int connectionState) {
    internetStateChanged.onNext(connectionState);
  }

  /**
   * register broadcast receiver for {@link ConnectivityManager#CONNECTIVITY_ACTION}
   *
   * @param activity where the receiver is registered
   */
  private void registerReceiver(Context activity) {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    // The same receiver object is registered on each started activity.
    activity.registerReceiver(receiver, intentFilter);
  }

  /**
   * remove registered broadcast receiver
   *
   * @param activity where the receiver was registered
   */
  private void unregisterReceiver(Context activity) {
    if (receiver != null) {
      activity.unregisterReceiver(receiver);
    }
  }

  /**
   * @return result of the last internet connection check
   */
  public boolean getState() {
    return internetStateBehaviourSubject.getValue();
  }

  /**
   * Field initializers run before the constructor body, so the receiver exists by the time
   * registration is scheduled.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      notifyConnectionStateChanged(getConnectivityStatus(context));
    }

    @SuppressWarnings("ConstantConditions")
    private int getConnectivityStatus(Context context) {
      // Any active network other than Wi-Fi or mobile, as well as no active network, yields
      // TYPE_NOT_CONNECTED.
      ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
      if (activeNetwork != null) {
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
          return TYPE_WIFI;
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
          return TYPE_MOBILE;
        }
      }
      return TYPE_NOT_CONNECTED;
    }
  };

  /**
   * calls {@link InternetConnectionStateListener#onConnectionStateChanged(int)}
   */
  private void notifyConnectionStateChanged(int connectionStatus) {
    stateListener.onConnectionStateChanged(connectionStatus);
  }
}
