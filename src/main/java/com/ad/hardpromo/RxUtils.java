/*
 * Wraps Android callbacks and blocking work in RxJava 1 observables: view touches and clicks,
 * random numbers, bitmap and video aspect ratios, video metadata from raw resources, asset files
 * and bitmaps, and HTTP GET status codes. Helpers that block or touch the UI pick their own
 * scheduler: io for files, metadata and network, computation for random numbers, main thread for
 * listener setup. The video helpers build on each other: getRawURI turns a file name into a
 * resource URI, extractMetaData reads one key from it, and the width, height, duration and ratio
 * helpers parse and combine those strings.
 */
package com.ad.hardpromo;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.mirorix.utils.AssetsUtils;
import com.mirorix.utils.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class RxUtils {

    /**
     * Emits the view on each touch event and never completes on its own. The subject is created
     * once per call and shared by every subscriber. doOnNext installs the listener that feeds it,
     * concatMap switches to the subject's emissions, and subscribeOn(mainThread) makes that
     * installation run on the UI thread.
     */
    public static Observable<View> viewTouchAsObservable(final View view) {
        return Observable.just(PublishSubject.<View>create())
                .doOnNext(subject -> view
                        .setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                subject.onNext(v);
                                // Returning true consumes the event, so the view emits for every
                                // MotionEvent of a gesture (down, each move, up), and the view's
                                // own onTouchEvent, including its click handling, is skipped.
                                return true;
                            }
                        }))
                .concatMap(subject -> subject)
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits one value in [0, upperLimit) and completes, e.g. 6 gives 0 to 5; an upperLimit of zero
     * or less makes nextInt throw, which arrives as onError.
     */
    public static Observable<Integer> randomIntObservable(int upperLimit) {
        return Observable.just(new Random())
                .subscribeOn(Schedulers.computation())
                .map(rand -> rand.nextInt(upperLimit));
    }

    /**
     * Same pattern as viewTouchAsObservable, emitting on each click; setOnClickListener replaces
     * any earlier click listener on the view.
     */
    public static Observable<View> viewClickAsObservable(View view) {
        return Observable.just(PublishSubject.<View>create())
                .doOnNext(subject -> view
                        .setOnClickListener(subject::onNext
                        ))
                .concatMap(subject -> subject)
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    static class Bitmap {
        /**
         * Float division, e.g. 1920 x 1080 gives about 1.78; a zero height yields infinity or NaN
         * rather than an exception.
         */
        static Observable<Float> getRatio(final android.graphics.Bitmap bitmap) {
            return Observable.fromCallable(()
                    -> (float) bitmap.getWidth() / bitmap.getHeight());
        }
    }

    static class MediaPlayer {

        /**
         * A new retriever is built for each emitted URI, and the finally block releases it even if
         * extractMetadata throws. The emitted string is null when the file lacks that key.
         */
        static Observable<String> extractMetaData(final Activity mActivity, final String mediaName, final int keyCode) {
            return getRawURI(mActivity, mediaName)
                    .concatMap(uri ->
                            Observable.just(new MediaMetadataRetriever())
                                    .doOnNext(mediaMetadataRetriever -> mediaMetadataRetriever.setDataSource(mActivity, uri))
                                    .concatMap(mediaMetadataRetriever -> Observable.fromCallable(() -> {
                                        try {
                                            return mediaMetadataRetriever.extractMetadata(keyCode);
                                        } finally {
                                            mediaMetadataRetriever.release();
                                        }
                                    }))
                    )
                    .subscribeOn(Schedulers.io());
        }

        static Observable<Float> getRatio(final Activity mActivity, final String videoName) {
            // Each of the two streams opens its own retriever; e.g. 1280 and 720 give about 1.78.
            return Observable.zip(getWidth(mActivity, videoName), getHeight(mActivity, videoName),
                    (x, y) -> (float) x / y);
        }

        static Observable<Integer> getDuration(final Activity mActivity, final String mediaName) {
            // The duration string is in milliseconds; a missing value makes Integer.valueOf throw
            // NumberFormatException, delivered as onError.
            return extractMetaData(mActivity, mediaName, MediaMetadataRetriever.METADATA_KEY_DURATION)
                    .map(Integer::valueOf);
        }

        static Observable<Integer> getWidth(final Activity mActivity, final String mediaName) {
            return extractMetaData(mActivity, mediaName, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    .map(Integer::valueOf);
        }

        static Observable<Integer> getHeight(final Activity mActivity, final String mediaName) {
            return extractMetaData(mActivity, mediaName, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    .map(Integer::valueOf);
        }

        static Observable<Uri> getRawURI(final Activity mActivity, final String mediaName) {
            return Observable.just(mediaName)
                    .map(s -> s.replace(".mp4", ""))
                    .map(name -> "android.resource://" + mActivity.getPackageName() + "/raw/" + name)
                    .map(Uri::parse);
        }

        static Observable<Boolean> videoExist(final Activity mActivity, String mediaName) {
            // getIdentifier returns 0 for an unknown resource name, which maps to false.
            return Observable.just(mediaName)
                    .map(s -> s.replace(".mp4", ""))
                    .map(name -> mActivity.getResources().getIdentifier(name.replace(".mp4", ""), "raw",
                            mActivity.getPackageName()))
                    .map(id -> id != 0);
        }
    }

    static class Assets {

        public static Observable<String> getFileContent(final Activity mActivity, final String file) {
            return Observable.fromCallable(() -> AssetsUtils.getAllFileData(mActivity, file))
                    .subscribeOn(Schedulers.io());
        }

        public static Observable<android.graphics.Bitmap> getBitmap(final Activity mActivity, final String file) {
            // The try-with-resources closes the stream whether decoding succeeds or throws;
            // decodeStream returns null for data it cannot decode.
            return Observable.fromCallable(() -> AssetsUtils.getFileInputStream(mActivity, file))
                    .concatMap(stream -> Observable.fromCallable(() -> {
                        try (stream) {
                            return BitmapFactory.decodeStream(stream);
                        }
                    }))
                    .subscribeOn(Schedulers.io());
        }
    }

    static class Network {

        private static final String TAG = "SSDLOG-RxNetwork";

        static class Utils {
            static Observable<URL> string2URL(String url) {
                return Observable.fromCallable(() ->
                        new URL(url));
            }
        }

        /**
         * Sends a GET request to the given URL and emits the HTTP response code.
         */
        public static Observable<Integer> GET(URL url) {

            // Observable.create runs the request inside each subscription, so every subscriber
            // opens its own connection. An IOException, including a timeout, goes to onError, and
            // the finally block disconnects in every case.
            return Observable.create(new Observable.OnSubscribe<Integer>() {
                @Override
                public void call(Subscriber<? super Integer> subscriber) {
                    HttpURLConnection urlConnection = null;
                    try {
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setReadTimeout(10000);
                        urlConnection.setConnectTimeout(15000);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setDoInput(true);
                        urlConnection.connect();
                        int response = urlConnection.getResponseCode();
                        Logger.d(TAG, "The response is: " + response);
                        // Any status, including 4xx or 5xx, is emitted as a normal value; the
                        // caller decides what counts as reachable.
                        subscriber.onNext(response);
                        subscriber.onCompleted();
                    } catch (IOException e) {
                        subscriber.onError(e);
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            })
                    .subscribeOn(Schedulers.io());
        }

        public static Observable<Integer> GET(String stringUrl) {
            // A malformed URL throws inside fromCallable and is delivered as onError instead of
            // escaping this call.
            return Utils.string2URL(stringUrl)
                    .flatMap(new Func1<URL, Observable<Integer>>() {
                        @Override
                        public Observable<Integer> call(URL url) {
                            return GET(url);
                        }
                    });
        }
    }

    static class Debug {

        private static final String TAG = "RxUtils";

        /**
         * Logs the current thread name, showing which scheduler a step runs on.
         */
        static void logThread() {
            Logger.w(TAG, "[" + Thread.currentThread().getName() + "]");
        }

        static void logThread(String message) {
            Logger.w(TAG, "[" + Thread.currentThread().getName() + "] " + message);
        }

    }
}
