/*
 * Keeps per-analytic session counters in a single JSON string stored in SharedPreferences and
 * publishes app lifecycle events over the Rx bus. init wires the streams. The first activity
 * creation loads the preferences, runs the first-launch check and publishes session_start. Each
 * session_start for SESSION_MANAGER reads the JSON, ensures an entry exists, resets daily counters
 * when the date changed, increments the counters and writes the result back. A background is
 * detected when a paused activity stops before another resumes, and the next resume starts a new
 * session and publishes app_foreground.
 */
package com.ad.wrapper.analytic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.ad.wrapper.Rx;
import com.mirorix.utils.Logger;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Single;
import rx.exceptions.OnErrorNotImplementedException;
import rx.schedulers.Schedulers;

public final class SessionManager {
    public static final String SESSION_MANAGER = "SessionManager";
    public static final String APP_FOREGROUND = "app_foreground";
    public static final String APP_BACKGROUND = "app_background";
    public static final String SESSION_START = "session_start";
    public static final String SESSION_NUMBER = "session_number";
    public static final String SESSION_DAY_NUMBER = "session_day_number";

    /**
     * Preferences key under which the whole JSON document is stored; every write replaces the full
     * string.
     */
    private static final String ANALYTIC_JSON = "analytic_json";
    private static final String TODAY = "today";
    private static final String FIRST_LAUNCH = "first_launch";

    /**
     * Used whenever nothing is stored yet: first_launch is true and one zero-count entry already
     * exists for SESSION_MANAGER.
     */
    private static final String defaultAnalyticJson = "{\n" +
            "\t\"first_launch\": true,\n" +
            "\t\"today\": \"\",\n" +
            "\t\"sessions\": [{\n" +
            "\t\t\"analytic\": \"" + SESSION_MANAGER + "\",\n" +
            "\t\t\"session_number\": 0,\n" +
            "\t\t\"session_day_number\": 0\n" +
            "\t}]\n" +
            "}";

    public static final String FIRST_LAUNCH_EVENT = "first_launch_event";
    private static final String APP_INSTALL_PREF = "app_install";
    /**
     * Static and assigned only by the first activity_on_create in init, so every reader and writer
     * here must run after that point.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * Flattens the stored sessions array into an object keyed by analytic name, each value holding
     * both counters, with missing counters read as 0. Returns null if parsing fails or an entry
     * lacks its "analytic" string, because getString throws JSONException.
     */
    static JSONObject getSessionsJson() {
        try {
            JSONObject sessions = new JSONObject();
            JSONArray array = new JSONObject(
                    sharedPreferences.getString(ANALYTIC_JSON, defaultAnalyticJson)
            ).getJSONArray("sessions");
            int arrayLen = array.length();
            for (int i = 0; i < arrayLen; i++) {
                JSONObject entry = array.getJSONObject(i);
                JSONObject session = new JSONObject();
                session.put(SESSION_NUMBER, entry.optInt(SESSION_NUMBER, 0))
                        .put(SESSION_DAY_NUMBER, entry.optInt(SESSION_DAY_NUMBER, 0));
                sessions.put(entry.getString("analytic"), session);
            }
            return sessions;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parsing happens in the callable on the subscribing thread; observeOn moves everything after
     * it, including the write, onto the io scheduler.
     */
    private static Single<JSONObject> readJson() {
        return Single
                .fromCallable(() -> new JSONObject(
                        sharedPreferences.getString(ANALYTIC_JSON, defaultAnalyticJson)))
                .observeOn(Schedulers.io());
    }

    static void writeJson(JSONObject json) {
        // apply() commits asynchronously, and the last written document wins.
        sharedPreferences.edit().putString(ANALYTIC_JSON, json.toString()).apply();
    }

    /**
     * Counts session starts per analytic and loads the preferences on the first activity creation.
     */
    static void init() {
        handleAppLifecycle();

        // concatMap handles one session_start at a time, so each read-modify-write finishes before
        // the next read; with a plain flatMap two quick starts could read the same old JSON and
        // lose an increment.
        Rx.subscribePublisher(SESSION_START)
                .filter(analytic -> analytic.equals(SESSION_MANAGER))
                .concatMap(analytic ->
                        SessionManager
                        .readJson()
                        .map(jsonObject -> Pair.create(jsonObject, analytic))
                        .flatMap(SessionManager::analyticExist)
                        .flatMap(SessionManager::firstLaunchOfDay)
                        .flatMap(SessionManager::incSessionNumbers)
                        .toObservable()
                        .map(jsonObjectPair -> jsonObjectPair.first)
                )
                .subscribe(SessionManager::writeJson,
                        throwable -> {
                            // Any failure in the counting chain is rethrown wrapped instead of
                            // being swallowed.
                            throw new OnErrorNotImplementedException(throwable);
                        });

        // take(1) assigns the preferences only once. The doOnNext order matters because the
        // first-launch check and the session_start handler both read sharedPreferences.
        Rx.subscribeToLifecycle("activity_on_create")
                .take(1)
                .doOnNext(activity ->
                        sharedPreferences = activity.getSharedPreferences(APP_INSTALL_PREF,
                                Context.MODE_PRIVATE))
                .doOnNext(activity -> firstLaunchAfterInstall())
                .doOnNext(activity -> Rx.publish(SESSION_START, SESSION_MANAGER))
                .subscribe(activity -> Logger.d(SESSION_MANAGER, "set sharedPreferences"),
                        throwable -> {
                            throw new OnErrorNotImplementedException(throwable);
                        });
    }

    /**
     * For each pause, amb races a matching stop, which any resume cuts off, against a resume of a
     * different activity, which emits nothing but still wins the race. If A pauses and then B
     * resumes, nothing is published. If A pauses and then A stops with no resume in between, A is
     * published as app_background.
     */
    private static void handleAppLifecycle() {
        // paused activity that is stopped before any other activity resumes -> app went to background
        Rx
                .subscribeToLifecycle("activity_on_pause")
                .flatMap(paused -> Observable.amb(
                        Rx.subscribeToLifecycle("activity_on_stop")
                                .takeUntil(Rx.subscribeToLifecycle("activity_on_resume"))
                                .filter(stopped -> stopped == paused),
                        Rx.subscribeToLifecycle("activity_on_resume")
                                .filter(resumed -> paused != resumed)
                                .flatMap(resumed -> Observable.<Activity>empty())
                        ).take(1)
                )
                .subscribe(activityOnStop ->
                                Rx.publish(APP_BACKGROUND, SESSION_MANAGER, activityOnStop),
                        throwable -> {
                            // Lifecycle stream errors are rethrown wrapped so they are not
                            // silently dropped.
                            throw new OnErrorNotImplementedException(throwable);
                        });

        // first resume after going to background -> app came to foreground
        Rx.subscribe(APP_BACKGROUND)
                .flatMap(appBackground -> Rx
                        .subscribeToLifecycle("activity_on_resume")
                        .take(1)
                )
                .doOnNext(activityOnResume -> Rx.publish(SESSION_START, SESSION_MANAGER))
                .subscribe(activityOnResume ->
                                Rx.publish(APP_FOREGROUND, SESSION_MANAGER, activityOnResume),
                        throwable -> {
                            // Errors on the foreground path are rethrown wrapped in the same way.
                            throw new OnErrorNotImplementedException(throwable);
                        });
    }

    /**
     * Continues only when first_launch is true or absent, which covers a store still on the
     * default JSON. It then clears the flag, publishes first_launch_event once and writes the
     * document back.
     */
    private static void firstLaunchAfterInstall() {
        SessionManager
                .readJson()
                .toObservable()
                .filter(jsonObject -> jsonObject.optBoolean(FIRST_LAUNCH, true))
                .flatMap(jsonObject ->
                        Observable
                                .fromCallable(() -> jsonObject.put(FIRST_LAUNCH, false))
                )
                .doOnNext(jsonObject -> Rx.publish(FIRST_LAUNCH_EVENT, SESSION_MANAGER))
                .subscribe(SessionManager::writeJson,
                        throwable -> {
                            throw new OnErrorNotImplementedException(throwable);
                        });
    }

    /**
     * Searches the sessions array linearly for the analytic name. If it is absent, a zero-count
     * entry is appended to the same JSON object in place, so the next steps always find the entry.
     */
    static Single<Pair<JSONObject, String>> analyticExist(
            Pair<JSONObject, String> jsonObjectAnalyticPair) {
        return Single.fromCallable(() -> {
            JSONArray array = jsonObjectAnalyticPair.first.getJSONArray("sessions");
            int arrayLen = array.length();
            boolean analyticFound = false;
            for (int i = 0; i < arrayLen; i++) {
                JSONObject entry = array.getJSONObject(i);
                if (entry.getString("analytic").equals(jsonObjectAnalyticPair.second)) {
                    analyticFound = true;
                    break;
                }
            }

            if (analyticFound) {
                return jsonObjectAnalyticPair;
            } else {
                jsonObjectAnalyticPair
                        .first
                        .getJSONArray("sessions")
                        .put(new JSONObject()
                                .put("analytic", jsonObjectAnalyticPair.second)
                                .put(SESSION_NUMBER, 0)
                                .put(SESSION_DAY_NUMBER, 0)
                        );
                return jsonObjectAnalyticPair;
            }
        });
    }

    /**
     * When the stored date string differs from today's, the new date is saved and
     * session_day_number is reset to 0 for every entry, not only this analytic. incSessionNumbers
     * then raises the current analytic's day counter to 1.
     */
    static Single<Pair<JSONObject, String>> firstLaunchOfDay(
            Pair<JSONObject, String> jsonObjectAnalyticPair) {
        String todayInPref = jsonObjectAnalyticPair.first.optString(TODAY, "");
        String today = getCurDayMonthYear();

        if (!todayInPref.equals(today)) {
            return Single.fromCallable(() -> {
                jsonObjectAnalyticPair.first.put(TODAY, getCurDayMonthYear());
                JSONArray array = jsonObjectAnalyticPair.first.getJSONArray("sessions");
                int arrayLen = array.length();
                for (int i = 0; i < arrayLen; i++) {
                    JSONObject entry = array.getJSONObject(i);
                    entry.put(SESSION_DAY_NUMBER, 0);
                }
                return jsonObjectAnalyticPair;
            });
        }

        return Single.just(jsonObjectAnalyticPair);
    }

    /**
     * Builds "day|month|year" from the default calendar, where month is zero-based (January is 0)
     * and values are unpadded. The string is only ever compared for equality, never parsed.
     */
    private static String getCurDayMonthYear() {
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int  month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        return String.format("%s|%s|%s", dayOfMonth, month, year);
    }

    /**
     * Adds 1 to both counters of every entry whose analytic matches. For example, counters of 4
     * and 0 after a day reset become 5 and 1.
     */
    static Single<Pair<JSONObject, String>> incSessionNumbers(
            Pair<JSONObject, String> jsonObjectAnalyticPair) {
        return Single.fromCallable(() -> {
            JSONArray array = jsonObjectAnalyticPair.first.getJSONArray("sessions");
            int arrayLen = array.length();
            for (int i = 0; i < arrayLen; i++) {
                JSONObject entry = array.getJSONObject(i);
                if (entry.getString("analytic").equals(jsonObjectAnalyticPair.second)) {
                    entry.put(SESSION_NUMBER, entry.optInt(SESSION_NUMBER, 0) + 1)
                            .put(SESSION_DAY_NUMBER, entry.optInt(SESSION_DAY_NUMBER, 0) + 1);
                }
            }
            return jsonObjectAnalyticPair;
        });
    }
}
