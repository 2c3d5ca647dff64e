/*
 * Runs internet reachability checks requested as messages on the "internet_check" channel of Rx,
 * keyed by listener. The private constructor subscribes three times to that channel and routes
 * each message by its "value" field: "single" to checkInternetAccess, "periodic" to
 * startInternetChecking and "stop" to stopInternetChecking, with parameters taken from the nested
 * "map". Those methods keep one RequestHandler per listener in two static sets, updating or
 * creating it, and hand the request itself to RequestHandler. The subscriptions exist only once
 * getInstance has run, which onCreate does.
 */
package com.ad.internet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.mirorix.events.InternetConnectionListener;
import com.mirorix.utils.Logger;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.exceptions.OnErrorNotImplementedException;
import rx.schedulers.Schedulers;

public class InternetChecking extends Wrapper {

    final static String TAG = "SSDLOG-" + InternetChecking.class.getSimpleName();
    /**
     * Handlers for one-off checks, one per listener matched by equals; they stay after the check,
     * so a later single request for the same listener reuses its handler with the new URL.
     */
    private static Set<RequestHandler> singleSet = new HashSet<>();
    /**
     * Handlers for repeating checks, one per listener; only stopInternetChecking removes them.
     */
    private static Set<RequestHandler> periodicSet = new HashSet<>();
    /**
     * Each message needs a "value" command and a nested "map" holding that command's parameters.
     */
    Observable<Map> internetConnectionCheck;
    private static InternetChecking internetChecking;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The log level comes from the app's BuildConfig.DEBUG and is set before the singleton is
        // created.
        if (isDebugBuild(activity)) {
            Logger.setLogLevel(Logger.VERBOSE);
        } else {
            Logger.setLogLevel(Logger.NO_LOGS);
        }
        getInstance(activity);
    }

    /**
     * synchronized keeps two threads from each creating an instance and registering the channel
     * subscriptions twice; later calls ignore the argument.
     */
    public static synchronized InternetChecking getInstance(Activity activity) {
        if (null == internetChecking) {
            internetChecking = new InternetChecking(activity);
        }
        return internetChecking;
    }

    /**
     * This constructor registers no subscriptions; only the instance from getInstance listens on
     * the channel.
     */
    public InternetChecking() {
    }

    private InternetChecking(Activity activity) {
        internetConnectionCheck = Rx.subscribe("internet_check")
                .map(map -> (Map) map);

        // Stop messages: the listener is taken from the nested map and its periodic checks are
        // stopped; the work happens in doOnNext, so onNext is empty.
        internetConnectionCheck
                .filter(map -> map.get("value").equals("stop"))
                .map(map -> map.get("map"))
                .cast(Map.class)
                .map(map -> map.get("listener"))
                .cast(InternetConnectionListener.class)
                .doOnNext(listener -> {
                    stopInternetChecking(listener);
                })
                .subscribe(o -> {
                }, throwable -> {
                    // Stream errors are rethrown as OnErrorNotImplementedException, the exception
                    // RxJava 1 uses for errors with no handler.
                    throw new OnErrorNotImplementedException(throwable);
                });

        internetConnectionCheck
                .filter(map -> map.get("value").equals("single"))
                .flatMap(map -> Observable.just(map.get("map")))
                .cast(Map.class)
                .doOnNext(params -> {
                    checkInternetAccess((String) params.get("url"), (InternetConnectionListener) params.get("listener"));
                })
                .subscribe(map -> {
                }, throwable -> {
                    throw new OnErrorNotImplementedException(throwable);
                });


        internetConnectionCheck
                .filter(map -> map.get("value").equals("periodic"))
                .flatMap(map -> Observable.just(map.get("map")))
                .cast(Map.class)
                .doOnNext(params -> {
                    // "timeInterval" is unboxed to int, so it must be an Integer; a null there
                    // throws NullPointerException.
                    startInternetChecking((String) params.get("url"), (Integer) params.get("timeInterval"), (InternetConnectionListener) params.get("listener"));
                })
                .subscribe(map -> {
                }, throwable -> {
                    throw new OnErrorNotImplementedException(throwable);
                });
    }

    private boolean isDebugBuild(Context context) {
        try {
            Class<?> buildConfig = Class.forName(context.getPackageName() + "." + "BuildConfig");
            Field debugField = buildConfig.getField("DEBUG");
            return (Boolean) debugField.get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached when the class, field or access lookup fails, so logging then stays verbose.
        return true;
    }

    /**
     * Single requests pass interval 0.
     */
    private RequestHandler getRequestHandler(InternetConnectionListener listener, String url, int timeInterval) {
        RequestHandler requestHandler = new RequestHandler();
        requestHandler.setListener(listener);
        requestHandler.setUrl(url);
        requestHandler.setTimeInterval(timeInterval);
        return requestHandler;
    }

    public void checkInternetAccess(String url, final InternetConnectionListener internetConnectionListener) {
        // A null listener is only logged, since handlers are keyed by listener.
        if (null != internetConnectionListener) {
            // A matching handler is pointed at the new URL; otherwise defaultIfEmpty supplies a
            // new one with interval 0, built on every call because Java evaluates the argument
            // eagerly. Lookup and insertion run on the caller's thread, then observeOn moves
            // logging and requestByValue("single") onto the io scheduler, so this method returns
            // before the request starts.
            Observable
                    .from(singleSet)
                    .filter(handler -> handler.getListener().equals(internetConnectionListener))
                    .doOnNext(singleRequest -> singleRequest.setUrl(url))
                    .defaultIfEmpty(getRequestHandler(internetConnectionListener, url, 0))
                    .doOnNext(handler -> singleSet.add(handler))
                    .observeOn(Schedulers.io())
                    .doOnNext(start -> Logger.d(TAG, "single start"))
                    .doOnNext(singleHandler -> singleHandler.requestByValue("single"))
                    .subscribe(new Subscriber<RequestHandler>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            throw new OnErrorNotImplementedException(e);
                        }

                        @Override
                        public void onNext(RequestHandler handler) {

                        }
                    });
        } else {
            Logger.e(TAG, "internetConnectionListener is null");
        }
    }

    /**
     * Like checkInternetAccess, but uses periodicSet, sets the interval on the handler and starts
     * it with requestByValue("periodic") on the io scheduler.
     */
    public void startInternetChecking(String url, int timeInterval, final InternetConnectionListener internetConnectionListener) {
        if (null != internetConnectionListener) {
            // an already registered listener gets the new url and interval
            Observable.from(periodicSet)
                    .filter(handler -> handler.getListener().equals(internetConnectionListener))
                    .doOnNext(periodicRequest -> periodicRequest.setUrl(url))
                    .doOnNext(periodicRequest -> periodicRequest.setTimeInterval(timeInterval))
                    .defaultIfEmpty(getRequestHandler(internetConnectionListener, url, timeInterval))
                    .doOnNext(handler -> periodicSet.add(handler))
                    .observeOn(Schedulers.io())
                    .doOnNext(start -> Logger.d(TAG, "periodic start"))
                    .doOnNext(periodicHandler -> periodicHandler.requestByValue("periodic"))
                    .subscribe(new Subscriber<RequestHandler>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            throw new OnErrorNotImplementedException(e);
                        }

                        @Override
                        public void onNext(RequestHandler handler) {
                        }
                    });
        } else {
            Logger.e(TAG, "internetConnectionListener is null");
        }
    }

    public void stopInternetChecking(InternetConnectionListener internetConnectionListener) {
        if (null != internetConnectionListener) {
            // Runs on the caller's thread with no scheduler and stops every periodic handler of
            // the listener; handlers in singleSet stay. Each handler is removed from the set
            // before stopRequest is called on it.
            Observable.just(internetConnectionListener)
                    .flatMap(listener -> {
                        // iterate over a copy, since matching handlers are removed from the set
                        return Observable.from(new HashSet<>(periodicSet))
                                .filter(handler -> handler.getListener().equals(listener))
                                .doOnNext(stop -> Logger.d(TAG, "stop request"))
                                .doOnNext(periodicSet::remove)
                                .doOnNext(RequestHandler::stopRequest)
                                .map(handler -> handler);
                    })
                    .subscribe(new Subscriber<RequestHandler>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            throw new OnErrorNotImplementedException(e);
                        }

                        @Override
                        public void onNext(RequestHandler handler) {

                        }
                    });


        } else {
            Logger.e(TAG, "internetConnectionListener is null");
        }
    }
}
