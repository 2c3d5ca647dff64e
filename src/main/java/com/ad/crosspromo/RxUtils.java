/*
 * Wraps Android view events, random numbers, HTTP calls, asset reads and raw-resource video
 * metadata as RxJava 1 Observables and Completables. The nested static classes group these helpers
 * by area. Blocking work is moved to the io or computation scheduler, while view listeners are
 * installed on the main thread. The string overloads of Network.GET and Network.POST parse the URL
 * with Utils.string2URL and then call the URL overloads. The MediaPlayer helpers turn a file name
 * into a raw-resource URI and read one metadata key per subscription.
 */
package com.ad.crosspromo;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.mirorix.utils.AssetsUtils;
import com.mirorix.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import rx.Completable;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class RxUtils {

    /**
     * Each subscription replaces the view's touch listener, which runs findViewById on the
     * subscribing thread. The listener returns true, so it consumes every event and emits null for
     * each down, move and up. The stream never completes on its own.
     */
    public static Observable<Void> viewTouchAsObservable(Activity act, int viewId) {
        return Observable.create(s ->
                act.findViewById(viewId).setOnTouchListener((v, event) -> {
                    s.onNext(null);
                    return true;
                })
        );
    }

    /**
     * Each subscription gets its own PublishSubject. doOnNext installs a listener that feeds the
     * subject, and concatMap then subscribes to that subject, so touches flow downstream.
     * subscribeOn(mainThread) makes setOnTouchListener run on the UI thread. The stream never
     * completes.
     */
    public static Observable<View> viewTouchAsObservable(View view) {
        return Observable.just(PublishSubject.<View>create())
                 .doOnNext(s -> view.setOnTouchListener((v, event) -> {
                    s.onNext(view);
                    return true;
                })).concatMap(p -> p)
                 .subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * One Random serves the whole subscription and emits up to Integer.MAX_VALUE values, each in
     * [0, endExclusive). For example, 3 yields values from 0 to 2. A non-positive bound makes
     * nextInt throw, which arrives as onError.
     */
    public static Observable<Integer> randomIntObservable(int endExclusive) {
        return Observable.just(new Random())
          .subscribeOn(Schedulers.computation())
          .concatMap(rnd -> Observable.range(0, Integer.MAX_VALUE)
          .map(i -> rnd.nextInt(endExclusive)));
    }

    /**
     * Uses the same subject pattern as the touch version, so every click emits the clicked view.
     */
    public static Observable<View> viewClickAsObservable(View view) {
        return Observable.just(PublishSubject.<View>create())
                .doOnNext(s -> view.setOnClickListener(s::onNext))
                .concatMap(p -> p)
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    static class Bitmap {
        /**
         * Uses float division, so a 1920x1080 bitmap gives about 1.778. A height of 0 yields
         * Infinity rather than an exception.
         */
        static Observable<Float> getRatio(android.graphics.Bitmap bitmap) {
            return Observable.fromCallable(() -> (float) bitmap.getWidth() / bitmap.getHeight());
        }
    }

    static class Network {

        static class Utils {
            private Utils() { }

            /**
             * A malformed string raises MalformedURLException inside fromCallable, which reaches
             * subscribers as onError.
             */
            static Observable<URL> string2URL(String url) {
                return Observable.fromCallable(() -> new URL(url));
            }
        }

        /**
         * Streams the response body into path in 4096-byte chunks and completes when at least
         * Content-Length bytes were read. Any failure deletes the partial file and rethrows.
         * retry(3) then resubscribes, giving up to four attempts in total. doOnError logs only the
         * error that survives the retries, while doOnEach logs every notification.
         */
        public static Completable download(String url, File path) {

            return Completable.fromCallable(() -> {
                int count;
                HttpURLConnection connection = null;

                OutputStream output = null;
                InputStream input = null;

                try {
                    URL href = new URL(url);
                    connection = (HttpURLConnection) href.openConnection();
                    connection.setReadTimeout(60 * 1000);

                    connection.connect();

                    // getContentLength returns -1 when the header is absent, so the size check
                    // below cannot fail in that case.
                    int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();
                    output = new FileOutputStream(path);

                    byte data[] = new byte[4096];
                    long total = 0;

                    while ((count = input.read(data)) != -1) {

                        total += count;

                        output.write(data, 0, count);
                    }
                    output.close();
                    input.close();
                    connection.disconnect();

                    // If 3000 bytes arrive against a declared 4096, this throws. The throw lands
                    // in the catch below, so the short file is deleted and the attempt is retried.
                    if (total < fileLength) {
                        throw new RuntimeException("download size < total size" + total + "\t" + fileLength);
                    }
                } catch (Exception e) {

                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                    Logger.e("cross-q", path.toString() + "\n" + e.getMessage());
                    // Deletion escalates from the plain path to the canonical path and then to
                    // Context.deleteFile by bare name. The last step reads
                    // CacheCrossPromo.lastActivity, so that field must hold an Activity whenever
                    // the first two attempts fail.
                    final File partialFile = new File(path.getPath());

                    partialFile.delete();

                    if (partialFile.exists()) {
                        try {
                            partialFile.getCanonicalFile().delete();
                        } catch (IOException e1) {
                            Logger.e("crosspromo", "error delete file " + path + "\t" + e1.getMessage());
                            e1.printStackTrace();
                        }
                        if (partialFile.exists()) {
                            CacheCrossPromo.lastActivity.getValue().getApplicationContext().deleteFile(partialFile.getName());
                        }
                        if (partialFile.exists()) {
                            Logger.e("crosspromo", "error delete file " + path + "\t");
                        }
                    }

                    // Rethrowing makes the callable fail, which is what triggers retry(3).
                    throw new RuntimeException(e);
                }
                return true;
            }).retry(3)
              .doOnError(e -> Logger.e("crosspromo", "error load " + path + "\t" + e.getMessage()))
              .subscribeOn(Schedulers.io())
              .doOnEach(notification -> {
                  Logger.e("crosspromo", "dooneach " + notification.getKind() + "\t" + path);
              });
        }

        /**
         * Sends the request and ignores the result; any error is only printed.
         */
        public static void get(String url) {
            GET(url).subscribe(() -> {
            }, Throwable::printStackTrace);
        }

        /**
         * Completable.fromCallable discards the returned status code, so this completes for any
         * response, including 404 or 500. It errors only when connecting or reading the status
         * throws.
         */
        public static Completable GET(URL url) {
            return Completable.fromCallable(() -> {
                final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                final int code = urlConnection.getResponseCode();
                urlConnection.disconnect();
                return code;
            }).subscribeOn(Schedulers.io());
        }

        public static Completable GET(String url) {
            // flatMapCompletable yields an Observable here, and toCompletable turns it back into a
            // Completable for callers.
            return Utils.string2URL(url).flatMapCompletable(Network::GET).toCompletable();
        }

        /**
         * Sends body as UTF-8 JSON and emits the response text. Only statuses 200 and 201 are
         * read, and each line gets a trailing newline. Any other status emits an empty string
         * instead of an error.
         */
        public static Observable<String> POST(URL url, String body) {

            return Observable.fromCallable(() -> {
                HttpURLConnection conn = null;

                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setAllowUserInteraction(false);

                // Timeouts (in ms)
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                // When body is null nothing is written and no output stream is opened, so the
                // request goes out with no payload.
                if (body != null) {
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    OutputStream os = conn.getOutputStream();
                    os.write(body.getBytes("UTF-8"));
                    os.close();

                }
                conn.connect();

                final int code = conn.getResponseCode();
                Log.i("HTTP Client","HTTP status code : " + code);
                StringBuilder received = new StringBuilder();
                // For example, a 201 response with lines "a" and "b" emits "a\nb\n".
                if (code == 200 || code == 201) {
                    BufferedReader rd = null;
                    rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = rd.readLine()) != null) {
                        received.append(line + "\n");
                    }
                    rd.close();
                    Log.i("HTTP Client", "Received String : " + received.toString());
                }
                return received.toString();
            }).subscribeOn(Schedulers.io());
        }

        public static Observable<String> POST(String url, String body) {
            return Utils.string2URL(url).flatMap(u -> POST(u, body));
        }
    }

    static class Assets {

        /**
         * Reads the whole asset on the io scheduler; any failure inside AssetsUtils surfaces as
         * onError.
         */
        public static Observable<String> getFileContent(Activity act, String file) {
            return Observable.fromCallable(() -> AssetsUtils.getAllFileData(act, file))
                    .subscribeOn(Schedulers.io());
        }

        /**
         * Whatever BitmapFactory.decodeStream returns for the asset stream is emitted as is.
         */
        public static Observable<android.graphics.Bitmap> getBitmap(Activity act, String file) {
            return Observable.fromCallable(() -> AssetsUtils.getFileInputStream(act, file)).map
                    (BitmapFactory::decodeStream).subscribeOn(Schedulers.io());
        }
    }

    static class MediaPlayer {

        /**
         * A new MediaMetadataRetriever is created for each subscription and points at the raw
         * resource. After one key is read, finally releases it even if extraction throws.
         */
        static Observable<String> extractMetaData(Activity act, String path, int key) {
            return getRawURI(act, path)
                    .concatMap(u ->
                            Observable.just(new MediaMetadataRetriever())
                                    .doOnNext(mmr -> mmr.setDataSource(act, u))
                                    .concatMap(mmr -> Observable.fromCallable(() -> {
                                        try {
                                            return mmr.extractMetadata(key);
                                        } finally {
                                            mmr.release();
                                        }
                                    }))
                    ).subscribeOn(Schedulers.io());
        }

        /**
         * zip pairs two independent retrievals, so the resource is opened twice. A 1280x720 video
         * gives 1280f / 720, about 1.778.
         */
        static Observable<Float> getRatio(Activity act, String path) {
            return Observable.zip(
                    getWidth(act, path),
                    getHeight(act, path),
                    (width, height) -> (float) width / height
            );
        }

        /**
         * The duration string, in milliseconds, is parsed to Integer. A missing key makes
         * Integer.valueOf throw NumberFormatException, which reaches subscribers as onError.
         */
        static Observable<Integer> getDuration(Activity act, String path) {
            return extractMetaData(act, path, MediaMetadataRetriever.METADATA_KEY_DURATION)
                        .map(Integer::valueOf);
        }

        static Observable<Integer> getWidth(Activity act, String path) {
            return extractMetaData(act, path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    .map(Integer::valueOf);
        }

        static Observable<Integer> getHeight(Activity act, String path) {
            return extractMetaData(act, path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    .map(Integer::valueOf);
        }

        static Observable<Uri> getRawURI(Activity act, String path) {
            return Observable.just(path)
                    .map(s -> s.replace(".mp4", ""))
                    .map(s -> "android.resource://" + act.getPackageName() + "/raw/" + s)
                    .map(Uri::parse);
        }

        /**
         * getIdentifier returns 0 when no raw resource has that name, so this emits true only for
         * a bundled video.
         */
        static Observable<Boolean> videoExist(Activity act, String path) {
            return Observable.just(path)
                    .map(s -> s.replace(".mp4",""))
                    .map(s -> act.getResources().getIdentifier(s.replace
                            (".mp4", ""), "raw", act
                            .getPackageName
                                    ()))
                    .map(id -> id != 0);
        }
    }

    /**
     * Debug logs the current thread name at warn level under the tag "Rx", optionally followed by
     * a value.
     */
    static class Debug {

        private static final String TAG = "Rx";

        static void logThread() {
            Logger.w(TAG, "[" + Thread.currentThread().getName() + "]");
        }

        static void logThread(Object o) {
            Logger.w(TAG, "[" + Thread.currentThread().getName() + "] " + o);
        }
    }
}
