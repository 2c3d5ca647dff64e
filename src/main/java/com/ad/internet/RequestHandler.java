/*
 * Checks whether the internet is reachable by sending an HTTP GET to a set address (or a default
 * one), either periodically or once, and reports the result to one InternetConnectionListener on
 * the Android main thread. Callers push "periodic" or "single" into requestByValue. Two streams
 * built in the constructor filter for those words, drop repeats within three seconds, and call
 * requestUrl either on a timer or once. During a periodic check, a watcher timer reports failure
 * each interval until the request ends. stopRequest ends the periodic stream for good and drops
 * result deliveries that are still pending.
 */
package com.ad.internet;

import com.mirorix.events.InternetConnectionListener;
import com.mirorix.utils.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorNotImplementedException;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

class RequestHandler {

    static final String TAG = "SSDLOG-InternetChecking-RH";
    private String url;
    /**
     * Held in milliseconds once set through setTimeInterval. It is both the period of the
     * repeating check and the period of the per-request failure watcher.
     */
    private int timeInterval;
    private InternetConnectionListener listener;
    /**
     * Emitting here ends the periodic pipeline and cancels result deliveries not yet made on the
     * main thread.
     */
    private PublishSubject<Boolean> localStop;
    private BehaviorSubject<String> reqByVal;
    private static String DEFAULT_CHECKING_URL = "https://google.com";

    InternetConnectionListener getListener() {
        return listener;
    }

    void setListener(InternetConnectionListener listener) {
        this.listener = listener;
    }

    String getUrl() {
        return url;
    }

    void setUrl(String url) {
        // Null becomes empty, and requestUrl treats empty as the default address.
        this.url = url == null ? "" : url;
    }

    long getTimeInterval() {
        return timeInterval;
    }

    void setTimeInterval(int timeInterval) {
        // Takes seconds and stores milliseconds with a floor of 3000: 10 becomes 10000, while 3, 0
        // or any negative value becomes 3000.
        this.timeInterval = timeInterval > 3 ? timeInterval * 1000 : 3000;
    }

    RequestHandler() {
        localStop = PublishSubject.create();
        reqByVal = BehaviorSubject.create();
        reqByVal
                .filter(RequestHandler::isPeriodic)
                .throttleFirst(3, TimeUnit.SECONDS)
                .switchMap(r -> Observable.interval(timeInterval, TimeUnit.MILLISECONDS).startWith(-1L))
                .takeUntil(localStop)
                .subscribe(l -> requestPeriodically(this, l), RequestHandler::throwOnError);
        reqByVal
                .filter(RequestHandler::isSingle)
                .throttleFirst(3, TimeUnit.SECONDS)
                .subscribe(v -> requestSingle(this, v), RequestHandler::throwOnErrorOf);
    }

    private static Boolean isPeriodic(String v) {
        return v.equals("periodic");
    }

    private static void requestPeriodically(RequestHandler handler, Long tick) {
        handler.requestUrl(handler.timeInterval);
    }

    private static void throwOnError(Throwable t) {
        throw new OnErrorNotImplementedException(t);
    }

    private static Boolean isSingle(String v) {
        return v.equals("single");
    }

    private static void requestSingle(RequestHandler handler, String value) {
        // Passing 0 makes the watcher in requestUrl filter out every tick, so a single check
        // reports only its final outcome.
        handler.requestUrl(0L);
    }

    private void requestUrl(final long interval) {
        String checkedUrl = url;
        if (checkedUrl.isEmpty()) checkedUrl = DEFAULT_CHECKING_URL;
        HttpURLConnection connection = null;
        // A BehaviorSubject keeps the stop value, so the watcher still ends even if its io-thread
        // subscription happens after finally has fired.
        BehaviorSubject<Boolean> stopTimeout = BehaviorSubject.create();
        try {
            connection = (HttpURLConnection) new URL(checkedUrl).openConnection();
            connection.setReadTimeout(3000);
            connection.setConnectTimeout(3000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);

            // Reports a missing connection after the interval unless the check finishes first
            Observable.
                    timer(interval, TimeUnit.MILLISECONDS)
                    .filter(i -> interval != 0)
                    .repeat()
                    .takeUntil(stopTimeout)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(a -> notifyNotEstablished(RequestHandler.this, a));

            // connect and getResponseCode block the calling thread, for up to the 3000 ms connect
            // and read timeouts set above.
            connection.connect();
            int code = connection.getResponseCode();
            Logger.v(TAG, connection.getURL() + " " + code);
            // Every status other than a gateway timeout counts as reachable, including other error
            // codes.
            if (code != HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                Observable
                        .just(listener)
                        .observeOn(AndroidSchedulers.mainThread())
                        .takeUntil(localStop)
                        .doOnNext(RequestHandler::logInternetSuccess)
                        .subscribe(InternetConnectionListener::onInternetConnectionSucceeded, RequestHandler::throwOnErrorOf);
            } else {
                Observable
                        .just(listener)
                        .observeOn(AndroidSchedulers.mainThread())
                        .takeUntil(localStop)
                        .doOnNext(RequestHandler::logNotEstablished)
                        .subscribe(InternetConnectionListener::onInternetConnectionNotEstablished, RequestHandler::throwOnErrorOf);
            }

        } catch (Exception e) {
            // Any failure from here is reported as not established, including a malformed address,
            // a timeout or an I/O error.
            Logger.e(TAG, e);
            e.printStackTrace();
            Observable
                    .just(listener)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .takeUntil(this.localStop)
                    .subscribe(InternetConnectionListener::onInternetConnectionNotEstablished, RequestHandler::throwOnErrorOf);
        } finally {
            // Runs on success and failure alike, ending the watcher before the connection is
            // closed.
            stopTimeout.onNext(true);
            if (connection != null) connection.disconnect();
        }
    }

    private static void logNotEstablished(InternetConnectionListener listener) {
        Logger.d(TAG, "Internet Not Established");
    }

    private static void throwOnErrorOf(Throwable throwable) {
        throw new OnErrorNotImplementedException(throwable);
    }

    private static void logInternetSuccess(InternetConnectionListener listener) {
        Logger.d(TAG, "Internet Success");
    }

    private static void notifyNotEstablished(RequestHandler handler, Long tick) {
        // Called on the main thread by the watcher each time the interval elapses before the
        // request completes.
        handler.listener.onInternetConnectionNotEstablished();
    }

    void stopRequest() {
        localStop.onNext(true);
    }

    /**
     * Only "periodic" and "single" start a check; other strings pass neither filter. throttleFirst
     * drops repeats of the same kind that arrive within three seconds.
     */
    void requestByValue(String value) {
        reqByVal.onNext(value);
    }

}
