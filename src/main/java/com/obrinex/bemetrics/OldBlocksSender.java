/*
 * send runs on the io scheduler and takes the ids in order, skipping the current block. Each block
 * is posted to the main domain and, on any failure, to the reserve one. Only a 2xx answer emits
 * the id and removes the file, so a block that fails on both stays on disk for a later send.
 */
package com.obrinex.bemetrics;

import android.app.Activity;

import com.mirorix.utils.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * Posts every stored block but the one still being written to the main analytics domain, then to
 * the reserve one; a block leaves the storage once a server took it.
 */
class OldBlocksSender {

    private final Activity activity;
    private final String currentBlockId;

    OldBlocksSender(Activity activity, String currentBlockId) {
        this.activity = activity;
        this.currentBlockId = currentBlockId;
    }

    void send(List<String> blockIds) {
        // concatMap finishes one block before the next starts. The lines are joined into a JSON
        // array: {"a":1} and {"b":2} become [{"a":1},{"b":2}]. A block's error is logged and
        // replaced with an empty stream, so the other blocks still go.
        Observable.fromIterable(blockIds)
                .filter(blockId -> !blockId.equals(currentBlockId))
                .concatMap(blockId -> Observable
                        .fromCallable(() -> "[" + String.join(",", BeMetrics.eventsStorage.readBlock(blockId)) + "]")
                        .flatMap(body -> post("main_analytics_domain", body)
                                .onErrorResumeNext(post("reserve_analytics_domain", body)))
                        .map(code -> blockId)
                        .doOnError(e -> Logger.e(Session.TAG, "block " + blockId + " not sent: " + e.getMessage()))
                        .onErrorResumeNext(Observable.empty()))
                .subscribeOn(Schedulers.io())
                .subscribe(blockId -> BeMetrics.eventsStorage.remove(blockId),
                        e -> Logger.e(Session.TAG, "old blocks: " + e.getMessage()));
    }

    /**
     * Deferred: nothing is sent until it is subscribed to. So send can build the reserve post up
     * front, and that post runs only after the main one fails.
     */
    private Observable<Integer> post(String domainKey, String body) {
        return Observable.fromCallable(() -> {
            URL url = new URL(BeMetrics.appJson.getValue().getString(domainKey));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            Logger.d(Session.TAG, activity.getPackageName() + " posted to " + url + ": " + code);
            // Integer division: 204/100 is 2 and passes, while 302/100 is 3 and throws.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " from " + url);
            return code;
        });
    }
}
