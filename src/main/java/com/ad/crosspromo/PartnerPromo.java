/*
 * Fetches cross-promotion ads, downloads their images and videos into the app cache, and picks a
 * ready ad at random for display. syncCache seeds two BehaviorSubjects: synced holds ads from this
 * run's server response, and cached holds the JSON restored from SharedPreferences. It then posts
 * the enabled placements to the server, reshapes the reply with prepareJson and downloads each
 * record's files, appending a record to synced once its files are stored. Every synced change is
 * saved back to preferences. The first update from either subject that yields a ready ad publishes
 * banner or video availability. syncCache must run before getBannerJson or getInterstitialJson,
 * since it sets the subjects, cachePath and URL that they read.
 */
package com.ad.crosspromo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.ad.wrapper.Rx;
import com.mirorix.ssdconfigsparser.BuildsParser;
import com.mirorix.utils.Logger;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Completable;
import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

/**
 * Static-only holder: all state sits in static fields assigned by syncCache and shared by every
 * method below.
 */
final class PartnerPromo {

    /**
     * Set by syncCache from the config's "orientation", with "auto_rotation" stored as
     * "landscape"; prepareJson and checkOrientation read the "video_file_<orientation>" key with
     * it.
     */
    static String orientation;
    /**
     * Suffix for the key that stores a file's cache name (its last path segment, from getHash)
     * next to the image or video URL.
     */
    static final String HASH = "_hash";
    private static final String OPTIONS = "options";
    private static final String IMAGE = "image";
    public static final String VIDEO_ANDROID = "eco_video";
    private static final String STANDARD = "eco_standard";

    private static final String MARKET_URL = "market_url";
    private static final String PRIORITY = "priority";
    private static final String TITLE = "title";
    static final String TAG = "crosspromo";
    private static final String TAG_LOGGER = "Rx PartnerPromo";
    public static final int STANDARD_SKIP_INTERVAL = 9000;
    private static final String CACHE = "cache";
    private static final String PROMO = "promo";
    private static final String SUBSTRING_API = "/api";
    /**
     * Prefix of crosspromo_url before "/api", e.g. "host/api/promo" gives "host"; prepareJson
     * prepends it to the relative media paths in the server reply.
     */
    private static String URL;
    /**
     * Seeded with the same empty JSONObject as cached, then grows in place as appendRecord adds
     * each downloaded record.
     */
    private static BehaviorSubject<JSONObject> synced;
    /**
     * Holds the previously saved ads until notifyUpdated replaces them with an empty object after
     * a sync finishes.
     */
    private static BehaviorSubject<JSONObject> cached;

    /**
     * Directory for downloaded media, with files named by their hash; checkExists and
     * downloadWithCacheCheck both resolve names against it.
     */
    private static File cachePath;
    static final String REWARDED = "rewarded";
    /**
     * True selects the "image_320x50" banner image in prepareJson, false selects "image_728x90";
     * it is boxed, so prepareJson needs syncCache to have set it first.
     */
    private static Boolean standardBannerSize;
    private static final String ACTIVE = "active";

    /**
     * Each call replaces both subjects, so chains subscribed by an earlier call keep watching the
     * old subjects.
     */
    static void syncCache(Activity activity, JSONObject config, boolean standard) {
        standardBannerSize = standard;

        // Runs synchronously, so orientation is set before any later step reads it; a missing
        // "orientation" key goes to printStackTrace, and logOrientation runs only on completion.
        Observable.fromCallable(() -> getOrientation(config))
                .map(PartnerPromo::normalizeOrientation)
                .doOnNext(PartnerPromo::setOrientation)
                .subscribe(PartnerPromo::ignoreValue, Throwable::printStackTrace, PartnerPromo::logOrientation);

        // getExternalCacheDir returns null when external storage is unavailable, so internal cache
        // storage is used instead.
        cachePath = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();

        // Also synchronous: the subjects must exist before the cached.skip(1) and synced.skip(1)
        // chains below subscribe to them.
        Observable.fromCallable(PartnerPromo::createEmptyCache)
                .subscribe(PartnerPromo::initSubjects);

        Observable<String> urlObservable = Observable.just(config.optString("crosspromo_url"))
                .filter(PartnerPromo::isNotNull)
                .cache();


        // skip(1) drops each BehaviorSubject's replayed seed, so only real updates count; the
        // label ("Cache" or "Sync") becomes part of the publish tag, e.g. "crosspromo@Sync".
        // share() gives both chains below one upstream subscription.
        Observable<String> onlyUpdated = Observable.merge(
                cached.skip(1)
                        .map(PartnerPromo::cacheLabel),
                synced.skip(1)
                        .map(PartnerPromo::syncLabel))
                .share();

        // For each update, tries to pick a banner whose files are already on disk; take(1)
        // publishes availability at most once per syncCache call, for the first update that yields
        // a ready banner.
        Observable<String> bannersToLoad = onlyUpdated
                .flatMap(PartnerPromo::bannerAdsFor)
                .take(1);

        bannersToLoad
                .subscribe(PartnerPromo::publishBannerAvailable);

        // Same as the banner chain, but over the eco_video array, which serves both interstitial
        // and rewarded placements.
        Observable<String> interstitialsToLoad = onlyUpdated
                .flatMap(PartnerPromo::interstitialAdsFor)
                .take(1);

        interstitialsToLoad
                .subscribe(PartnerPromo::publishVideoAvailable);

        // Restoring the saved JSON into cached counts as an update and can trigger the
        // availability chains before the network sync finishes.
        Observable.fromCallable(() -> readCachedJson(activity))
                .subscribeOn(Schedulers.io())
                .filter(PartnerPromo::isCachePresent)
                .flatMap(PartnerPromo::parseCache)
                .subscribe(PartnerPromo::emitCached);


        // Each synced emission after the seed saves state; saveCache writes synced's current value
        // rather than the emitted one.
        synced
                .skip(1)
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.io())
                .subscribe(json -> saveCache(activity, json));

        // zip pairs the full crosspromo_url with the request body, e.g.
        // {"inner_id":…,"language":"EN","placements":["eco_standard","eco_video"]}, and emits
        // nothing when either side is empty. extractUrl runs before the request, so URL is set by
        // the time prepareJson uses it. toCompletable drops the download results; notifyUpdated
        // runs only if every step completes without error.
        Observable.zip(
                        urlObservable
                                .doOnNext(PartnerPromo::extractUrl),
                        Observable
                                .fromCallable(() -> buildPromoInfo(activity))
                                .map(promo -> parseAdNetsFor(config, promo))
                                .flatMap(PartnerPromo::identityObservable)
                                .map(PartnerPromo::toJsonString)
                                .subscribeOn(Schedulers.io()),
                        Pair::create)
                .concatMap(PartnerPromo::postRequest)
                .concatMap(PartnerPromo::parseResponse)
                .map(PartnerPromo::prepareJson)
                .concatMap(PartnerPromo::adRecordsStream)
                .toCompletable()
                .subscribe(PartnerPromo::notifyUpdated, Throwable::printStackTrace);

    }

    /**
     * getString throws JSONException when the key is absent; that error ends only the orientation
     * chain.
     */
    static String getOrientation(JSONObject object) throws Exception {
        return object.getString("orientation");
    }

    static String normalizeOrientation(String value) {
        return value.equals("auto_rotation") ? "landscape" : value;
    }

    static void setOrientation(String value) {
        orientation = value;
    }

    static void logOrientation() {
        Log.i(TAG_LOGGER, "orientation: " + orientation);
    }

    /**
     * Seed with an empty array for each ad type, so appendRecord's optJSONArray(type) finds an
     * array to put into.
     */
    static JSONObject createEmptyCache() throws Exception {
        return new JSONObject()
                .put(STANDARD, new JSONArray())
                .put(VIDEO_ANDROID, new JSONArray());
    }

    /**
     * Both subjects start with the same JSONObject instance.
     */
    static void initSubjects(JSONObject emptyCache) {
        synced = BehaviorSubject.create(emptyCache);
        cached = BehaviorSubject.create(emptyCache);
    }

    static Boolean isNotNull(String value) {
        return value != null;
    }

    static String cacheLabel(JSONObject ignored) {
        return "Cache";
    }

    static String syncLabel(JSONObject ignored) {
        return "Sync";
    }

    /**
     * Emits the source label once a ready banner is found, or nothing when none is ready.
     */
    static Observable<String> bannerAdsFor(String source) {
        return getBannerJson()
                .map(object -> keepName(source, object));
    }

    static void publishBannerAvailable(String source) {
        // The tag joins TAG and the update source, e.g. "crosspromo@Cache".
        Rx.publish("promo_banner_available", TAG + "@" + source, "value", true);
    }

    static Observable<String> interstitialAdsFor(String source) {
        return getInterstitialJson()
                .map(object -> keepName(source, object));
    }

    static void publishVideoAvailable(String source) {
        Rx.publish("promo_video_available", TAG + "@" + source, "value", true);
    }

    /**
     * Returns null when nothing has been saved yet; isCachePresent then filters it out.
     */
    static String readCachedJson(Activity activity) throws Exception {
        return activity.getSharedPreferences(PROMO, Context.MODE_PRIVATE).getString(CACHE, null);
    }

    static Boolean isCachePresent(String json) {
        return json != null;
    }

    static JSONObject toJsonObject(String value) throws Exception {
        return new JSONObject(value);
    }

    /**
     * fromCallable turns a JSONException from bad saved text into an onError signal rather than a
     * thrown exception.
     */
    static Observable<JSONObject> parseCache(String json) {
        return Observable.fromCallable(() -> toJsonObject(json));
    }

    static void emitCached(JSONObject value) {
        cached.onNext(value);
    }

    /**
     * Serializes the whole current synced object; apply() writes to SharedPreferences
     * asynchronously.
     */
    static void saveCache(Activity activity, JSONObject ignored) {
        activity.getSharedPreferences(PROMO, Context.MODE_PRIVATE)
                .edit()
                .putString(CACHE, synced.getValue().toString())
                .apply();
    }

    /**
     * Expects "/api" inside the URL; when it is absent, indexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException, which ends the sync chain through its error handler.
     */
    static void extractUrl(String url) {
        URL = url.substring(0, url.indexOf(SUBSTRING_API));
    }

    /**
     * The language is the first two letters of the ISO 639-2 code, uppercased, e.g. "eng" gives
     * "EN" and "deu" gives "DE".
     */
    static JSONObject buildPromoInfo(Activity activity) throws Exception {
        return new JSONObject()
                .put("inner_id", BuildsParser.getInstance(activity).getInnerId())
                .put("language", Locale.getDefault().getISO3Language().substring(0, 2).toUpperCase());
    }

    static Observable<JSONObject> parseAdNetsFor(JSONObject config, JSONObject promo) {
        return parseAdNets(promo, config);
    }

    static String toJsonString(JSONObject object) {
        return object.toString();
    }

    /**
     * pair.first is the request URL and pair.second the JSON body; failures are retried by
     * withRetry.
     */
    static Observable<String> postRequest(Pair<String, String> pair) {
        return RxUtils.Network
                .POST(pair.first, pair.second)
                .retryWhen(PartnerPromo::withRetry);
    }

    /**
     * zipWith numbers each failure 1, 2, 3…; every number is delayed and then emitted, and that
     * emission resubscribes to the POST, so retries go on up to Integer.MAX_VALUE attempts.
     */
    static Observable<Long> withRetry(Observable<? extends Throwable> attempts) {
        return attempts
                .zipWith(Observable.range(1, Integer.MAX_VALUE), PartnerPromo::keepRetryCount)
                .concatMap(PartnerPromo::retryDelay);
    }

    static void logRetry(Integer retries, Long ignoredTimer) {
        Logger.w(TAG_LOGGER, "Retry: " + retries);
    }

    /**
     * A fixed 5000 ms wait before each retry, the same for every attempt number.
     */
    static Observable<Long> retryDelay(Integer retries) {
        return Observable.timer(5000L, TimeUnit.MILLISECONDS)
                .doOnNext(timer -> logRetry(retries, timer));
    }

    static JSONObject parseJsonObject(String value) throws Exception {
        return new JSONObject(value);
    }

    static Observable<JSONObject> parseResponse(String response) {
        return Observable.fromCallable(() -> parseJsonObject(response));
    }

    /**
     * flatMap runs the records of both types concurrently, so appends to synced can arrive in any
     * order.
     */
    static Observable<Object> adRecordsStream(JSONObject json) {
        return getAdRecords(json)
                .flatMap(PartnerPromo::downloadRecord);
    }

    static Observable<Object> downloadAsObservable(Pair<String, String> target) {
        return downloadWithCacheCheck(target).toObservable();
    }

    /**
     * Downloads the image, then the video if there is one; the record is appended to synced only
     * after every file is stored, on the main thread because of observeOn. A failure is logged and
     * swallowed, so other records continue and the failed one is never appended.
     */
    static Observable<Object> downloadRecord(Pair<String, JSONObject> pair) {
        return parseAdRecord(pair.second)
                .subscribeOn(Schedulers.computation())
                .flatMap(PartnerPromo::downloadAsObservable)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> appendRecord(pair))
                .onErrorResumeNext(throwable -> onDownloadError(pair, throwable));
    }

    /**
     * Mutates the array inside synced's current value and re-emits the same object; each emission
     * triggers a save and the availability chains.
     */
    static void appendRecord(Pair<String, JSONObject> pair) {
        synced.getValue().optJSONArray(pair.first).put(pair.second);
        synced.onNext(synced.getValue());
    }

    /**
     * Returning empty completes this record's stream quietly, so the outer flatMap keeps going.
     */
    static Observable<Object> onDownloadError(Pair<String, JSONObject> pair, Throwable throwable) {
        Logger.e(TAG, "error download " + pair.first + "\t" + pair.second);
        return Observable.empty();
    }

    /**
     * Runs after all records are handled: re-emits synced once more and replaces cached with an
     * empty object, so later lookups find ads only in synced.
     */
    static void notifyUpdated() {
        synced.onNext(synced.getValue());
        cached.onNext(new JSONObject());
    }

    /**
     * Collects the storage key of each ad type enabled for crosspromo. Banner maps to
     * eco_standard, and interstitial and rewarded_video both map to eco_video; distinct collapses
     * the duplicates, so all three enabled gives ["eco_standard","eco_video"]. The list is written
     * into promo as "placements", and is empty when no type is enabled.
     */
    private static Observable<JSONObject> parseAdNets(JSONObject promo, JSONObject config) {
        return Observable.just("banner", "interstitial", "rewarded_video")
                .map(type -> loadNetworkAds(config, type))
                .flatMap(PartnerPromo::passObservable)
                .distinct()
                .doOnNext(PartnerPromo::initBanner)
                .toList()
                .map(list -> placementsObservable(promo, list))
                .flatMap(PartnerPromo::passThroughObservable);
    }

    /**
     * Does a substring test on the string form of ad_nets[adType]; String.valueOf(null) yields
     * "null", so a missing array gives false.
     */
    static Boolean hasAdNet(JSONObject config, String adType) throws Exception {
        return config.optJSONObject("ad_nets") != null && String.valueOf(config
                .optJSONObject("ad_nets")
                .optJSONArray(adType))
                .contains("crosspromo");
    }

    /**
     * Disabled types are filtered out. The three maps each rename one name, e.g. "interstitial"
     * passes the first two unchanged and becomes "eco_video" at the third. The init events test
     * the original adType, not the mapped one.
     */
    static Observable<String> loadNetworkAds(final JSONObject config, final String adType) {
        return Observable.fromCallable(() -> hasAdNet(config, adType))
                .filter(PartnerPromo::keepFlag)
                .map(flag -> mapBannerType(adType, flag))
                .map(PartnerPromo::mapRewardedType)
                .map(PartnerPromo::mapInterstitialType)
                .doOnNext(type -> initRewarded(adType, type))
                .doOnNext(type -> initInterstitial(adType, type));
    }

    static String mapBannerType(String value, Boolean ignored) {
        return value.equals("banner") ? STANDARD : value;
    }

    static String mapRewardedType(String value) {
        return value.equals("rewarded_video") ? VIDEO_ANDROID : value;
    }

    static String mapInterstitialType(String value) {
        return value.equals("interstitial") ? VIDEO_ANDROID : value;
    }

    static void initRewarded(String value, String ignored) {
        if (value.equals("rewarded_video")) {
            Rx.publish("promo_rewarded_init", TAG);
        }
    }

    static void initInterstitial(String value, String ignored) {
        if (value.equals("interstitial")) {
            Rx.publish("promo_interstitial_init", TAG);
        }
    }

    /**
     * Runs after distinct, so the banner init event fires at most once per parseAdNets call.
     */
    static void initBanner(String value) {
        if (value.equals(STANDARD)) {
            Rx.publish("promo_banner_init", TAG, true);
        }
    }

    /**
     * Writes into promo in place and returns that same object.
     */
    static JSONObject withPlacements(JSONObject promo, List<String> placements) throws Exception {
        return promo.put("placements", new JSONArray(placements));
    }

    static Observable<JSONObject> placementsObservable(JSONObject promo, List<String> placements) {
        return Observable.fromCallable(() -> withPlacements(promo, placements));
    }

    /**
     * Rebuilds the server reply into the shape used for caching and downloads; each section has
     * its own try, so a failure in one leaves the others intact. A type whose array is a single
     * entry with a non-empty "error" throws before its key is added to result. getAdRecords then
     * skips that type, and no availability=false event is sent for it.
     */
    static JSONObject prepareJson(JSONObject input) {
        JSONObject result = new JSONObject();
        String error;
        try {
            if (input.optJSONArray(STANDARD) != null) {
                int length = input.optJSONArray(STANDARD).length();
                if (length == 1 && !input.optJSONArray(STANDARD).getJSONObject(0).optString("error").isEmpty()) {
                    error = input.optJSONArray(STANDARD).getJSONObject(0).optString("error");
                    Logger.d(TAG_LOGGER, error);
                    throw new JSONException(error);
                }
                result.put(STANDARD, new JSONArray());
                for (int i = 0; i < length; i++) {
                    JSONObject adParam = new JSONObject();
                    // Example: URL "host" and image_320x50 "/img/a.png" give image
                    // "host/img/a.png" and image_hash "a.png".
                    adParam.put(IMAGE,
                            URL + (standardBannerSize ?
                                    input.optJSONArray(STANDARD)
                                            .optJSONObject(i)
                                            .optString("image_320x50") :
                                    input.optJSONArray(STANDARD)
                                            .optJSONObject(i)
                                            .optString("image_728x90")));
                    adParam.put(IMAGE + HASH, getHash(adParam.optString(IMAGE)));
                    adParam.put(PRIORITY, input.optJSONArray(STANDARD).optJSONObject(i).optString(PRIORITY));
                    adParam.put(MARKET_URL, input.optJSONArray(STANDARD).optJSONObject(i).optString(MARKET_URL));
                    result.optJSONArray(STANDARD).put(adParam);
                }
            }
        } catch (JSONException e) {
            Logger.d(TAG_LOGGER, "prepareJson error: Json parsing error. Could not add standard banner");
            e.printStackTrace();
        }

        try {
            if (input.optJSONArray(VIDEO_ANDROID) != null) {
                int length = input.optJSONArray(VIDEO_ANDROID).length();
                if (length == 1 && !input.optJSONArray(VIDEO_ANDROID).getJSONObject(0).optString("error").isEmpty()) {
                    error = input.optJSONArray(VIDEO_ANDROID).getJSONObject(0).optString("error");
                    Logger.d(TAG_LOGGER, error);
                    throw new JSONException(error);
                }

                result.put(VIDEO_ANDROID, new JSONArray());
                for (int i = 0; i < length; i++) {
                    // Videos with no file for the current orientation are left out, so the result
                    // array can be shorter than the input.
                    if (checkOrientation(input.optJSONArray(VIDEO_ANDROID)
                            .optJSONObject(i))) {
                        JSONObject adParam = new JSONObject();
                        adParam.put(IMAGE, URL + input.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString(IMAGE));
                        adParam.put(IMAGE + HASH, getHash(input.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString(IMAGE)));
                        adParam.put(VIDEO_ANDROID, URL + (
                                input.optJSONArray(VIDEO_ANDROID)
                                        .optJSONObject(i)
                                        .optString("video_file_" + orientation) != null ? input
                                        .optJSONArray(VIDEO_ANDROID)
                                        .optJSONObject(i)
                                        .optString("video_file_" + orientation) : ""
                        ));
                        adParam.put(VIDEO_ANDROID + HASH, getHash(adParam.optString(VIDEO_ANDROID)));
                        adParam.put(PRIORITY, input.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString(PRIORITY));
                        adParam.put(MARKET_URL, input.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString(MARKET_URL));
                        adParam.put(TITLE, input.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString(TITLE));
                        adParam.put("votes", input.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optInt("votes"));
                        adParam.put("rating", input.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optDouble("rating"));
                        result.optJSONArray(VIDEO_ANDROID).put(adParam);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.d(TAG_LOGGER, e.getLocalizedMessage());
            e.printStackTrace();
        }

        try {
            // Copied as-is; org.json's put with a null value removes the key, so a reply without
            // "options" leaves no "options" key in the result.
            result.put(OPTIONS, input.optJSONObject(OPTIONS));
        } catch (JSONException e) {
            Logger.d(TAG_LOGGER, e);
            e.printStackTrace();
        }

        return result;
    }

    /**
     * True only for a non-empty "video_file_<orientation>", e.g. "video_file_landscape".
     */
    private static boolean checkOrientation(JSONObject json) {
        return json.optString("video_file_" + orientation) != null && !json.optString("video_file_" + orientation).equals("");
    }

    /**
     * Only types present in the prepared JSON pass; an empty array publishes availability=false
     * and then yields no records, and each other record is emitted paired with its type key.
     */
    private static Observable<Pair<String, JSONObject>> getAdRecords(JSONObject json) {
        return Observable.just(STANDARD, VIDEO_ANDROID)
                .filter(type -> hasType(json, type))
                .doOnNext(type -> reportEmpty(json, type))
                .filter(type -> hasAnyRecords(json, type))
                .flatMap(type -> recordsFor(json, type));
    }

    static Boolean hasType(JSONObject json, String type) {
        return json.has(type);
    }

    static void reportEmpty(JSONObject json, String type) {
        if (json.optJSONArray(type).length() < 1) {
            if (type.equals(STANDARD)) {
                Rx.publish("promo_banner_available", TAG, "value", false);
            } else {
                Rx.publish("promo_video_available", TAG, "value", false);
            }
        }
    }

    static Boolean hasAnyRecords(JSONObject json, String type) {
        return json.optJSONArray(type).length() > 0;
    }

    static Observable<Pair<String, JSONObject>> recordsFor(JSONObject json, String type) {
        return Observable.just(json.optJSONArray(type))
                .flatMap(PartnerPromo::indexedRecords)
                .map(record -> toPair(type, record))
                .doOnNext(PartnerPromo::logRecord);
    }

    static Observable<JSONObject> indexedRecords(JSONArray array) {
        return Observable.range(0, array.length())
                .map(array::optJSONObject);
    }

    static Pair<String, JSONObject> toPair(String type, JSONObject record) {
        return Pair.create(type, record);
    }

    static void logRecord(Pair<String, JSONObject> pair) {
        Logger.i(TAG_LOGGER, ": type of ad get record: " + pair.first + " " + pair.second);
    }

    /**
     * Splits on File.separator and keeps the last segment, e.g. "host/img/a.png" gives "a.png"; a
     * path with no separator comes back whole.
     */
    private static String getHash(String path) {
        String[] split = path.split(File.separator);
        return split[split.length - 1];
    }


    /**
     * Always emits the image pair, then a video pair only when the record has a non-empty video
     * URL; banner records have no video key, so optString returns "" and they get the image only.
     */
    private static Observable<Pair<String, String>> parseAdRecord(JSONObject json) {
        return Observable
                .just(Pair.create(json.optString(IMAGE), json.optString(IMAGE + HASH))).concatWith(
                        Observable.just(json.optString(VIDEO_ANDROID))
                                .filter(PartnerPromo::isNonEmpty)
                                .map(video -> withVideoHash(json, video))
                );
    }

    static Boolean isNonEmpty(String value) {
        return !value.isEmpty();
    }

    static Pair<String, String> withVideoHash(JSONObject json, String video) {
        return Pair.create(video, json.optString(VIDEO_ANDROID + HASH));
    }

    static Observable<JSONObject> getInterstitialJson() {
        return getAdArray(VIDEO_ANDROID)
                .concatMap(PartnerPromo::getRandomAd);
    }

    static Observable<JSONObject> getBannerJson() {
        return getAdArray(STANDARD)
                .concatMap(PartnerPromo::getRandomAd);
    }

    // Takes the synced ads first and falls back to the cached ones.
    private static Observable<JSONArray> getAdArray(String type) {
        // The subjects' values are read when getAdArray is called, not at subscription. A missing
        // key gives null, which the filter drops along with empty arrays; the result is one copied
        // array, or nothing when both sources are empty.
        return Observable.just(synced.getValue(), cached.getValue())
                .map(json -> getArray(type, json))
                .filter(PartnerPromo::isNonEmptyArray)
                .take(1)
                .flatMap(PartnerPromo::arrayItems)
                .subscribeOn(Schedulers.computation());
    }

    static JSONArray getArray(String type, JSONObject json) {
        return json.optJSONArray(type);
    }

    static Boolean isNonEmptyArray(JSONArray array) {
        return array != null && array.length() != 0;
    }

    /**
     * Copies the items into a new JSONArray and emits it once.
     */
    static Observable<JSONArray> arrayItems(JSONArray source) {
        return Observable.range(0, source.length())
                .map(source::optJSONObject)
                .collect(JSONArray::new, (items, item) -> items.put(item));
    }

    // Picks an item at random, weighted by its priority; with no priority at all, each alike.
    public static JSONObject getItemByOrderWeight(JSONArray array) throws JSONException {
        // An empty array makes getJSONObject(0) throw; getAdArray filters empty arrays out before
        // this point.
        if (array.length() <= 1) {
            return array.getJSONObject(0);
        }
        if (getTotalSum(array) == 0) {
            return array.getJSONObject(new Random().nextInt(array.length()));
        }
        int sum = 0;
        // Priorities are stored as strings by prepareJson; optInt parses numeric strings and gives
        // 0 for anything else. Example: priorities [1,3] give a total of 4 and a draw of 0–3; a
        // draw of 0 is below the running sum 1 and picks the first item, while 1–3 pick the
        // second, so the odds are 1/4 and 3/4.
        int randomNumberInRangeOfTotalSum = new Random().nextInt(getTotalSum(array));
        for (int i = 0; i < array.length(); i++) {
            sum += array.getJSONObject(i).optInt("priority");
            if (randomNumberInRangeOfTotalSum < sum) {
                return array.getJSONObject(i);
            }
        }
        return array.getJSONObject(array.length() - 1);
    }

    private static int getTotalSum(JSONArray array) throws JSONException {
        int totalWeights = 0;
        for (int i = 0; i < array.length(); i++) {
            totalWeights += array.getJSONObject(i).optInt("priority");
        }
        return totalWeights;
    }

    /**
     * Emits the chosen ad only when all of its files are already cached, otherwise nothing; no
     * second pick is tried.
     */
    static Observable<JSONObject> getRandomAd(JSONArray array) {
        return Observable.fromCallable(() -> pickWeighted(array))
                .flatMap(PartnerPromo::prepareRecord);
    }

    static JSONObject pickWeighted(JSONArray array) throws Exception {
        return getItemByOrderWeight(array);
    }

    /**
     * all() reduces the existence checks to one Boolean; there is at least one check, since the
     * image pair is always present. The filter then turns false into no emission.
     */
    static Observable<JSONObject> prepareRecord(JSONObject json) {
        return parseAdRecord(json)
                .flatMapSingle(PartnerPromo::checkExists)
                .all(PartnerPromo::isAvailable)
                .filter(PartnerPromo::keepFlag)
                .map(ready -> keepJson(json, ready));
    }

    static Boolean isAvailable(Pair<File, Boolean> file) {
        return file.second;
    }

    /**
     * Resolves the hash (pair.second) under cachePath, so cachePath must already be set by
     * syncCache.
     */
    static Single<Pair<File, Boolean>> checkExists(Pair<String, String> pair) {
        return Single.just(pair.second)
                .map(PartnerPromo::toCacheFile)
                .map(PartnerPromo::toExistsPair);
    }

    static File toCacheFile(String name) {
        return new File(cachePath, name);
    }

    static Pair<File, Boolean> toExistsPair(File file) {
        return Pair.create(file, file.exists());
    }

    /**
     * Downloads only when the file is missing and completes at once otherwise; maxConcurrency 1
     * keeps this record's downloads one at a time.
     */
    private static Completable downloadWithCacheCheck(Pair<String, String> pair) {
        return checkExists(pair)
                .toObservable()
                .filter(PartnerPromo::needsDownload)
                .flatMapCompletable(file -> downloadFile(pair, file), false, 1)
                .toCompletable();
    }

    static Boolean needsDownload(Pair<File, Boolean> file) {
        return !file.second;
    }

    /**
     * Downloads the URL in pair.first into the cache file resolved by checkExists.
     */
    static Completable downloadFile(Pair<String, String> pair, Pair<File, Boolean> file) {
        return RxUtils.Network.download(pair.first, file.first);
    }

    /**
     * These three identity functions let flatMap flatten an Observable of Observables.
     */
    static <T> Observable<T> identityObservable(Observable<T> observable) {
        return observable;
    }

    static <T> Observable<T> passObservable(Observable<T> observable) {
        return observable;
    }

    static <T> Observable<T> passThroughObservable(Observable<T> observable) {
        return observable;
    }

    static void ignoreValue(String ignored) {
    }

    /**
     * Keeps the attempt number from the zip and drops the error.
     */
    static Integer keepRetryCount(Throwable ignored, Integer count) {
        return count;
    }

    /**
     * Keeps the record after the readiness check has passed.
     */
    static JSONObject keepJson(JSONObject json, Boolean ignored) {
        return json;
    }

    static Boolean keepFlag(Boolean value) {
        return value;
    }

    static String keepName(String value, JSONObject ignored) {
        return value;
    }
}
