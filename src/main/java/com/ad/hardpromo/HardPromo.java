/*
 * Runs an in-app promotion feature from static streams wired when the class loads. It reads
 * promo.json from the assets to build a list of promo videos and a pool of banner entries. It
 * keeps banner and interstitial availability in BehaviorSubjects and mirrors them into shared
 * preferences. On show requests it builds a banner WebView or starts PlayerActivity. The "ad_nets"
 * arrays of the first app config decide which promo types are resolved, and
 * "ad_enabled"/"ad_disabled" events subscribe or drop the banner and interstitial show streams.
 */
package com.ad.hardpromo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.mirorix.utils.Logger;
import com.mirorix.utils.SharedPreferenceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

@SuppressWarnings("unchecked")
public final class HardPromo extends Wrapper {


    /**
     * Asset name opened from the Activity's assets both for the promo video list and for the
     * banner arrays.
     */
    public static final String PROMO_JSON = "promo.json";
    static final String TAG = "inner";
    /**
     * Per-instance helper, but everything it touches is static, so any instance re-picks into the
     * same shared promoSubject.
     */
    private RxBridge rxBridge = new RxBridge();
    /**
     * share() lets the static chains below reuse one upstream subscription instead of each opening
     * their own.
     */
    private static Observable<Activity>  onCreate = Rx.subscribeToLifecycle("activity_on_create").share();
    private static final Observable<Activity> onResume = Rx.subscribe("activity_on_resume",Activity.class).share();


    /**
     * Seeded with null, so a subscriber to randomPromoObservable first sees null until a promo is
     * resolved.
     */
    private static BehaviorSubject<HardPromo.Promo> promoSubject = BehaviorSubject.create((HardPromo.Promo) null);
    public static Observable<Promo> randomPromoObservable = promoSubject.asObservable();


    /**
     * Holds the last resolved non-empty promo list so RxBridge can re-pick without reading
     * promo.json again.
     */
    private static BehaviorSubject<List<HardPromo.Promo>> promoListBehaviorSubject = BehaviorSubject.create();


    /**
     * Used only as the takeUntil trigger that ends the banner show stream.
     */
    private static Observable<Map<String,Object>> promoBannerLoaded = Rx.subscribe("promo_banner_loaded").share();



    private static final String AVAILABLE_INTERSTITIAL = "available_interstitial";
    private static final String AVAILABLE_STANDARD_BANNER = "available_standard_banner";
    private static final String AD_PREFERENCE = "amad_storage";

    /**
     * Takes each event map's "value" entry; the cast raises ClassCastException if that entry is
     * not a Boolean.
     */
    private static final Observable<Boolean> isStandardBanner = Rx.subscribe("is_standard_banner_type")
            .map(HardPromo::getMapValue)
            .cast(Boolean.class)
            .share();

    private static Observable<JSONObject> appJson = Rx.subscribe("app_json",JSONObject.class);
    /**
     * Seeded from preferences on the first onCreate and updated by "promo_banner_available"
     * events; each value is saved back and passed to Rx.publish.
     */
    private static BehaviorSubject<Boolean> availableStandardBanner = BehaviorSubject.create();
    /**
     * Same cycle as the banner flag, fed by "promo_video_available"; it also gates promo
     * resolution and interstitial shows.
     */
    private static BehaviorSubject<Boolean> availableInterstitial = BehaviorSubject.create();
    /**
     * Holds the first non-null banner array read from promo.json; getStandardBannerArray reads its
     * current value.
     */
    private static BehaviorSubject<JSONArray> standardBannerArray = BehaviorSubject.create();
    /**
     * true after "ad_disabled", false after "ad_enabled"; only changes of value reach
     * handleDisable.
     */
    static BehaviorSubject<Boolean> disableAd = BehaviorSubject.create();
    /**
     * Newest created or resumed Activity; used as the Context for preferences and as the host for
     * WebViews and the player.
     */
    static BehaviorSubject<Activity> lastActivity = BehaviorSubject.create();
    /**
     * Built once in the static block but subscribed only in createBanner.
     */
    private static Observable<Map<String,Object>> showHardPromoBannerObservable;
    private static Observable<String> showHardInterstitialObservable;

    /**
     * Filled by createBanner, cancelled and emptied by unsubscribe.
     */
    private static List<Subscription> listSubscription = new ArrayList<>();


    /**
     * Replaced by the config's "orientation" once the config arrives, or by an empty string when
     * that key is absent, since optString is used.
     */
    static BehaviorSubject<String> orientation = BehaviorSubject.create("landscape" );
    /**
     * Put into the player Bundle as "skip_interval" for both interstitial and rewarded launches.
     */
    private static Integer skipInterval = 5000;


    static class RxBridge{


        /**
         * Used for both player launches; onActivityResult matches it to re-pick a promo.
         */
        static final int PLAYER_ACTIVITY_REQUEST_CODE = 228 ;



        /**
         * Each call picks once: the subject replays the last list, so the pick happens at once,
         * or with the first list when none has been resolved yet.
         */
        void  selectRandomPromo(){

            promoListBehaviorSubject
                    .take(1)
                    .concatMap(RxBridge::pickRandomPromoObservable)
                    .subscribe(RxBridge::publishSelectedPromo);

        }

        /**
         * The first value from RxUtils.randomIntObservable is used directly as the list index, so
         * it must fall within 0 to size-1.
         */
        private static Observable<Promo> pickRandomPromoObservable(List<Promo> list) {
            return RxUtils.randomIntObservable(list.size())
                .take(1)
                .map(list::get);
        }

        /**
         * Feeds the same subject as emitPromo, so randomPromoObservable sees the new pick.
         */
        private static void publishSelectedPromo(Promo promo) {
            promoSubject.onNext(promo);
        }

    }

    /**
     * Filled field by field in getPromoFromJSON; missing keys leave "" for strings, 0 for votes
     * and NaN for rating, from the org.json opt defaults.
     */
    public static class Promo {
        int votes;
        String image;
        String market_url;
        double rating;
        String title;
        String video;

    }

    private static void handleDisableEvent(Boolean isDisabled)
    {
        handleDisable(isDisabled);
    }

    static {

        // Keeps lastActivity on the newest created or resumed Activity, which later steps read
        // through getValue().
        Observable.merge(
                Rx.subscribeOnComputation("activity_on_create",Activity.class),
                Rx.subscribeOnComputation("activity_on_resume",Activity.class)
        ).subscribe(lastActivity::onNext);
        // "ad_enabled" clears the disable flag, "ad_disabled" sets it
        Observable.merge( Rx.subscribeOnComputation("ad_enabled")
                        .map(HardPromo::falseValue),
                Rx.subscribeOnComputation("ad_disabled").map(HardPromo::trueValue)
        ).subscribe(disableAd::onNext);

        // distinctUntilChanged makes two "ad_enabled" events in a row call createBanner once, so
        // the show streams are not subscribed twice; handleDisable runs on the main thread.
        HardPromo.disableAd.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(HardPromo::handleDisableEvent)
                .subscribe();



        // Waits until an Activity, the app config and an interstitial availability value have all
        // arrived. take(1) resolves promos only for the first such combination, so later config
        // changes are ignored.
        Observable.combineLatest(
                lastActivity,
                appJson,
                availableInterstitial,
                HardPromo::pairActivityWithObject )

                .doOnNext(HardPromo::updateOrientation)
                .take(1)
                .subscribe(HardPromo::resolvePromos);

        // Rereads promo.json on each new value from any of the four sources until it yields a
        // non-null array. take(1) then caches that one array and stops. The banner size depends on
        // the "is_standard_banner_type" value at that moment.
        Observable.combineLatest(onCreate,
                isStandardBanner,
                Rx.subscribe("hard_promo_banner_init"),
                availableStandardBanner,
                HardPromo::loadBannerJson)
                .doOnNext(HardPromo::logMissingJson)
                .filter(HardPromo::isJsonPresent)
                .doOnNext(HardPromo::emitBannerJson)
                .take(1)
                .subscribe(HardPromo::publishBannerAvailable);

        // Only the first onCreate seeds both availability subjects from preferences; the chains
        // below then save those same values back and send them through Rx.publish.
        onCreate.take(1).doOnNext(HardPromo::loadInterstitialAvailability)
                .doOnNext(HardPromo::loadBannerAvailability)
                .subscribe();

        Rx.subscribe("promo_video_available",Boolean.class).subscribe(HardPromo::emitInterstitialAvailability);

        // Each value, the seed included, is saved through lastActivity and sent as
        // "hard_promo_available".
        availableInterstitial.doOnNext(HardPromo::storeInterstitialAvailability)
                .subscribe(HardPromo::publishInterstitialAvailable);

        Rx.subscribe("promo_banner_available",Boolean.class).subscribe(HardPromo::emitBannerAvailability);

        // Mirror of the interstitial chain for the banner flag, sent as
        // "hard_promo_banner_available".
        availableStandardBanner.doOnNext(availability -> storeBannerAvailability(availability))
                .subscribe(availability -> publishBannerAvailability(availability));




        // getStandardBannerArray ignores its input and reads the cached array; a request made
        // while no banner is cached is dropped. The WebView is built after
        // observeOn(mainThread), and an entry it cannot read gives no banner. takeUntil ends the
        // stream at the first "promo_banner_loaded" event.
        showHardPromoBannerObservable = Observable.combineLatest(
                Rx.subscribe("show_hard_promo_banner"),
                availableStandardBanner.filter(isAvailable -> isAvailable),
                HardPromo::forwardWithMap
        )
                .observeOn(AndroidSchedulers.mainThread())
                .map(HardPromo::getStandardBannerArray)
                .filter(array -> array != null && array.length() > 0)
                .withLatestFrom(lastActivity, HardPromo::makeHardBannerWebView)
                .filter(banner -> banner != null)
                .takeUntil(promoBannerLoaded);


        // A request passes only once a true availability has been seen. Later false values are
        // filtered out, so they do not replace that latest true. The player starts in doOnNext,
        // before the map to a log text.
        showHardInterstitialObservable = Rx.subscribe("show_hard_interstitial")
                .withLatestFrom(
                        availableInterstitial.filter( isAvailable -> isAvailable),
                        HardPromo::nullWithMap)
                .withLatestFrom(lastActivity, HardPromo::createPlayerIntentForInterstitial)
                .doOnNext(HardPromo::startInterstitialPlayer)
                .map(HardPromo::startMessage);

        // Not tied to disableAd; it stays subscribed for the life of the class. A request needs an
        // earlier "hard_promo_available" event and an Activity from the "activity_on_resume"
        // lifecycle stream; an error is printed and ends this subscription.
        Rx.subscribe("show_hard_rewarded")
                .withLatestFrom(
                        Rx.subscribe("hard_promo_available"),
                        HardPromo::nullWithMaps
                )
                .withLatestFrom(
                        Rx.subscribeToLifecycle("activity_on_resume"),
                        HardPromo::createPlayerIntentForRewarded
                )
                .subscribe(
                        HardPromo::fireRewardedInterstitial,
                        Throwable::printStackTrace
                );
    }

    /**
     * Fixed text handed to logMessage; the pair is ignored.
     */
    private static String startMessage(Pair pair) {
        return "start hard intestitial";
    }

    /**
     * Marks the launch as rewarded and starts the player for a result, so onActivityResult
     * re-picks a promo afterwards.
     */
    private static void fireRewardedInterstitial(Pair pair) {

        final Bundle bundle = new Bundle();
        bundle.putBoolean("rewarded",true);
        bundle.putInt("skip_interval",skipInterval);
        ((Intent) pair.second).putExtra("Bundle",bundle);
        ((Activity) pair.first).startActivityForResult((Intent) pair.second,RxBridge.PLAYER_ACTIVITY_REQUEST_CODE);
    }

    /**
     * The event is the null from nullWithMaps and is ignored.
     */
    private static Pair createPlayerIntentForRewarded(Object event, Activity activity) {

       return Pair.create(activity,new Intent(activity,PlayerActivity.class));

    }

    /**
     * isAvailable is unused; combineLatest only needs it as a gate.
     */
    private static Pair pairActivityWithObject(Activity activity, JSONObject object,Boolean isAvailable) {
       return Pair.create(activity,object);
    }

    private static void updateOrientation(Pair pair) {
        orientation.onNext(((JSONObject)pair.second).optString("orientation"));
    }

    /**
     * Runs once, with the Activity first in the pair and the app config second.
     */
    private static void resolvePromos(Pair pair)
    {

        // Each ad type whose "ad_nets" entry mentions "crosspromo" is mapped, and distinct drops
        // repeats, so "interstitial" and "rewarded_video", both "video_android", read promo.json
        // once between them. Each remaining type reads the file, keeps the entries whose video
        // exists and builds a Promo for each. toList then gathers them into one list, empty when
        // nothing matched. Any error upstream, such as a missing asset or a config without
        // "ad_nets", ends the chain silently through onErrorResumeNext.
        Observable.just("interstitial","banner","rewarded_video")
                .flatMap(
                        type -> checkCrossPromo(pair,type)
                )
                .distinct()
                .flatMap(
                        type -> RxUtils.Assets.getFileContent((Activity)pair.first,PROMO_JSON)
                )
                .concatMap(
                        content -> Observable.fromCallable(() -> parsePromoVideos(content))
                )
                .concatMap(
                        array -> loadPromoObjects(pair,array)
                )
                .flatMap(
                        HardPromo::getPromoFromJSON
                )
                .toList()
                .groupBy(
                        HardPromo::isNotEmpty
                )
                .concatMap(
                        HardPromo::skipIfNotResolved
                )

                .doOnNext(HardPromo::emitPromoList)
                .concatMap(
                        HardPromo::pickRandomPromo
                )
                .onErrorResumeNext(Observable.empty())
                .doOnNext(HardPromo::initAvailable)
                .subscribe(
                        HardPromo::emitPromo
                );
    }

    /**
     * availableInterstitial holds a value here because the resolve chain waited for one; only true
     * leads to the Rx.publish call.
     */
    private static void initAvailable(Promo promo) {
        if(availableInterstitial.getValue()) Rx.publish("hard_promo_available",TAG,"value",true);
    }

    private static void emitPromoList(List<Promo> list) {
        promoListBehaviorSubject.onNext(list);
    }

    /**
     * Makes the first pick after resolving; RxBridge repeats the same logic after each playback.
     */
    private static Observable<Promo> pickRandomPromo(List<Promo> list) {
        return RxUtils.randomIntObservable(list.size())
                .take(1)
                .map(list::get);
    }

    private static void emitPromo(Promo promo) {
        promoSubject.onNext(promo);
    }

    /**
     * toList gives one list, so groupBy yields one group: key true passes the list on, while false
     * yields nothing and logs on completion.
     */
    private static Observable<List<Promo>> skipIfNotResolved(GroupedObservable<Boolean, List<Promo>> promos) {
        return  promos.getKey()
                ? promos
                : Observable.<List<Promo>>empty()
                .doOnCompleted( HardPromo::logCannotResolve);
    }

    /**
     * isExist is unused; it is only reached with true after the filter.
     */
    private static void logVideo(JSONObject json,Boolean isExist){
        Logger.v(TAG, "video: " + json.optString("video"));

    }

    /**
     * concatMap keeps file order; optJSONObject gives null for an entry that is not an object.
     */
    private static Observable<JSONObject> loadPromoObjects(Pair pair, JSONArray array) {
        return Observable.range(0, array.length())
                .map(array::optJSONObject)
                .concatMap(object -> loadPromoVideos(pair,object));
    }

    /**
     * Passes the entry on only when RxUtils reports its "video" present; other entries are dropped
     * without a log.
     */
    private static Observable<JSONObject> loadPromoVideos(Pair pair, JSONObject object) {

        return RxUtils
                .MediaPlayer.videoExist(((Activity)pair.first),object.optString("video"))
                .filter(isExist -> isExist)
                .doOnNext(isExist -> logVideo(object,isExist))
                .map(isExist -> object);
    }

    private static void logCannotResolve() {
        Logger.e(TAG,"Can't resolve promo");
    }

    private static Boolean isNotEmpty(List<Promo> list) {
        return list.size() != 0;
    }

    /**
     * Receives the mapped type, so a "banner" entry arrives here as "standard".
     */
    private static void publishBannerInit(String type){
        if( type.equals("standard") ){
            Rx.publish("hard_promo_banner_init",TAG,true);
        }
    }

    /**
     * Compares the raw ad type in the first argument, not the mapped one; the second argument is
     * unused.
     */
    private static void publishInterstitialInit(String type, String adNetName) {
        if (type.equals("interstitial")) {
            Rx.publish("hard_interstitial_init",TAG);
        }
    }

    private static void publishRewardedInit(String type, String adNetName) {
        if (type.equals("rewarded_video")) {
            Rx.publish("hard_rewarded_init", TAG);
        }
    }

    /**
     * Example: "interstitial" becomes "video_android", and any other string passes unchanged. In
     * the chain, "rewarded_video" also becomes "video_android", and "banner" becomes "standard".
     */
    private static String mapInterstitialType(String s){return s.equals("interstitial") ? "video_android" : s;}
    private static String mapRewardedType(String s) { return s.equals("rewarded_video") ? "video_android" : s; }
    private static String mapBannerType(String s, Boolean isCrossPromo){ return s.equals("banner") ? "standard" : s; }

    /**
     * optJSONArray gives null when "promo_video" is missing; loadPromoObjects then throws on it,
     * and the resolve chain ends through its onErrorResumeNext.
     */
    private static JSONArray parsePromoVideos(String content) throws Exception {
        return new JSONObject(content).optJSONArray("promo_video");
    }

    /**
     * The rewarded and interstitial init checks use the raw adType, while the banner check uses
     * the mapped type. Example: adType "banner" with a matching entry emits "standard" and passes
     * "hard_promo_banner_init" to Rx.publish.
     */
    private static Observable<String> checkCrossPromo(Pair pair, String adType) {

        // A plain substring test on the serialised array, so any entry containing "crosspromo"
        // counts; a missing array reads "null" and does not.
        return Observable.just(String.valueOf(((JSONObject)pair.second).optJSONObject("ad_nets").optJSONArray(adType)).contains("crosspromo"))
                .filter(isCrossPromo -> isCrossPromo)
                .map(isCrossPromo -> mapBannerType(adType,isCrossPromo))
                .map(HardPromo::mapRewardedType)
                .map(HardPromo::mapInterstitialType)
                .doOnNext(type -> publishRewardedInit(adType,type))
                .doOnNext(type -> publishInterstitialInit(adType,type))
                .doOnNext(HardPromo::publishBannerInit);

    }

    private static void publishBannerAvailability(Boolean available) {
        Rx.publish("hard_promo_banner_available",TAG,"value",available);
    }

    /**
     * Writes through lastActivity's current value, so an Activity must have arrived before any
     * banner availability is stored.
     */
    private static void storeBannerAvailability(Boolean available) {
        SharedPreferenceUtils.putBoolean( lastActivity.getValue(), AD_PREFERENCE, AVAILABLE_STANDARD_BANNER, available);
    }

    private static void emitBannerAvailability(Boolean available) {
        availableStandardBanner.onNext(available);
    }

    private static void publishInterstitialAvailable(Boolean available) {
        Rx.publish("hard_promo_available",TAG,"value",available);
    }

    /**
     * Same precondition as storeBannerAvailability: lastActivity needs a value.
     */
    private static void storeInterstitialAvailability(Boolean available) {
        SharedPreferenceUtils.putBoolean( lastActivity.getValue(), AD_PREFERENCE, AVAILABLE_INTERSTITIAL, available);
    }

    private static void emitInterstitialAvailability(Boolean available) {
        availableInterstitial.onNext(available);
    }

    /**
     * true is passed as the last argument for both stored keys.
     */
    private static void loadBannerAvailability(Activity activity) {
        availableStandardBanner.onNext(
                SharedPreferenceUtils.getBoolean(activity, AD_PREFERENCE, AVAILABLE_STANDARD_BANNER, true));

    }

    private static void loadInterstitialAvailability(Activity activity) {
        availableInterstitial.onNext(
                SharedPreferenceUtils.getBoolean(activity, AD_PREFERENCE, AVAILABLE_INTERSTITIAL, true));
    }

    /**
     * Sends a plain true, unlike the "value" form in publishBannerAvailability, and only while
     * banner availability is currently true.
     */
    private static void publishBannerAvailable(JSONArray bannerJSON) {
        if(availableStandardBanner.getValue())Rx.publish("hard_promo_banner_available",TAG,true);
    }

    private static void emitBannerJson(JSONArray bannerJSON) {
        standardBannerArray.onNext(bannerJSON);
    }

    private static boolean isJsonPresent(JSONArray bannerJSON) {
        return bannerJSON != null;
    }

    private static Boolean falseValue(Map map) {
        return false;
    }

    private static Boolean trueValue(Map map) {
        return true;
    }

    /**
     * The event map and availability flag only gate the combination; each call rereads the asset.
     */
    private static JSONArray loadBannerJson(Activity activity,Boolean isStandardBanner,Map promoBannerMap,Boolean isAvailable){

        return getHardBannerJson(activity, isStandardBanner);

    }

    private static void logMissingJson(JSONArray jsonBannerArray) {
        if (jsonBannerArray == null)
            Log.i(TAG, "promo.json is missing or problems with reading");
    }

    private static JSONArray getStandardBannerArray(Boolean aBoolean) {
        return standardBannerArray.getValue();
    }

    /**
     * The event map only marks the request; the availability, true after the filter, is forwarded.
     */
    private static Boolean forwardWithMap(Map map, Boolean isAvailable) {
        return isAvailable;
    }

    private static Object getMapValue(Map map) {
        return map.get("value");
    }

    /**
     * true cancels the show streams; false subscribes them again.
     */
    private static void handleDisable(Boolean isDisabled) {
        if(isDisabled){
            unsubscribe();
        }
        else createBanner();
    }

    /**
     * takeLast(1) logs once, after every subscription is cancelled, and not at all for an empty
     * list; clear readies the list for the next createBanner.
     */
    private static void unsubscribe(){

        Observable
                .from(listSubscription)
                .doOnNext(Subscription::unsubscribe)
                .takeLast(1)
                .subscribe(HardPromo::logUnsubscribe);
        listSubscription.clear();
    }

    private static void logUnsubscribe(Subscription sub) {
        Logger.d("inner", " unsubscribe");
    }

    /**
     * Starts both show streams afresh. The banner stream ends itself at the first
     * "promo_banner_loaded", after which banners show again only after a disable followed by an
     * enable.
     */
    private static void createBanner() {


        final Subscription bannersSubscription = showHardPromoBannerObservable
                .subscribe(HardPromo::publishBannerLoaded,Throwable::printStackTrace);
        final Subscription interstitialSubscription = showHardInterstitialObservable
                .subscribe(HardPromo::logMessage,Throwable::printStackTrace);

        listSubscription.add(bannersSubscription);
        listSubscription.add(interstitialSubscription);

    }

    /**
     * The event is the null from nullWithMap; the result pairs the host Activity with an explicit
     * Intent for PlayerActivity.
     */
    static Pair createPlayerIntentForInterstitial(Object event , Activity activity) {

        return Pair.create(activity, new Intent(activity, PlayerActivity.class));
    }

    /**
     * "rewarded" false is what sets this launch apart from the rewarded path.
     */
    static void startInterstitialPlayer(Pair pair) {
             Bundle bundle = new Bundle();
        bundle.putBoolean("rewarded",false);
        bundle.putInt("skip_interval",skipInterval);
        ((Intent)pair.second).putExtra("Bundle",bundle);
        ((Activity)pair.first).startActivityForResult((Intent)(pair.second), RxBridge.PLAYER_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Only the trigger matters, so the combined value is null.
     */
    private static Object nullWithMaps(Map map, Map map1) {
        return null;
    }

    private static Object nullWithMap(Map map, Boolean aBoolean) {
        return null;
    }

    /**
     * The map holds "promo_id" and "view" as built by makeHardBannerWebView.
     */
    static void publishBannerLoaded(Map map){

        Rx.publish("hard_promo_banner_loaded",TAG,"value",map);
    }

    static void logMessage(String message){
        Logger.d(TAG,message);
    }

    /**
     * Empty: all wiring lives in the static block and runs once at class load, not per instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    /**
     * true reads "promo_banner_320x50" and false reads "promo_banner_728x90". A missing key, an IO
     * error or a JSON error all yield null, which the caller filters out.
     */
    private static JSONArray getHardBannerJson(Activity ctx, Boolean isStandardBanner) {

        try {

            JSONArray json;
            InputStream is = ctx.getBaseContext().getAssets().open(PROMO_JSON);

            // The buffer is sized by available() and filled with a single read, then decoded as
            // UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            JSONObject jsonObject = new JSONObject(new String(buffer, "UTF-8"));
            if (isStandardBanner) {
                json = jsonObject.optJSONArray("promo_banner_320x50");
            } else {
                json = jsonObject.optJSONArray("promo_banner_728x90");
            }

            return json;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }


    }

    /**
     * The caller's filter guarantees a non-empty array, so nextInt has a positive bound. A missing
     * "img" or "market_url" throws JSONException, caught here to return null, which the caller
     * drops.
     */
    static Map<String, Object> makeHardBannerWebView(JSONArray jsonArray, Activity activity) {
        Map<String, Object> hardBanner = new HashMap<>();
        try {
            JSONObject item = jsonArray.optJSONObject(new Random().nextInt(jsonArray.length()));
            String image = item.getString("img");
            String promoId = null;
            String rawPromoId = item.optString("promo_id");
            if (rawPromoId != null) {
                // Keeps the text before the first dot: "alpha.beta" gives "alpha", and a value
                // without a dot stays whole.
                String[] values = rawPromoId.split("\\.");
                promoId = values[0];
            }
            if (promoId == null) {
                promoId = "error get promo_id";
            }

            final String marketUrl = item.getString("market_url");

            WebView hardBannerView = new WebView(activity);
            WebSettings hardBannerSettings = hardBannerView.getSettings();
            hardBannerSettings.setAllowFileAccess(true);
            hardBannerSettings.setAllowFileAccessFromFileURLs(true);
            hardBannerSettings.setJavaScriptEnabled(true);
            hardBannerSettings.setSupportZoom(false);
            hardBannerSettings.setBuiltInZoomControls(false);
            hardBannerView.loadUrl(image);
            // "w" and "h" are in dp and converted; a missing key gives 0.
            int w = toPixelUnits(item.optInt("w"), activity);
            int h = toPixelUnits(item.optInt("h"), activity);

            hardBannerView.setLayoutParams(new RelativeLayout.LayoutParams(w, h));

            hardBanner.put("promo_id", promoId);
            hardBanner.put("view", hardBannerView);

            final String finalPromoId = promoId;
            // Acts on ACTION_DOWN only; returning false leaves the event to the WebView.
            hardBannerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The click is sent before the market URL opens, so it is counted even
                        // when no app can open it.
                        Rx.publish("banner_clicked", TAG, "promo_id", finalPromoId, "ad_type", "banner");
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(marketUrl)));
                        } catch (ActivityNotFoundException e) {
                            // No app handles the URL; the trace is printed and the touch still
                            // returns false.
                            e.printStackTrace();
                        }
                    }
                    return false;
                }
            });

            return hardBanner;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Example: 320 dp at density 2.0 gives 640 px; 50 dp at density 1.5 gives 75.0, rounded to 75.
     */
    private static int toPixelUnits(int dipUnit, Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return Math.round(dipUnit * density);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the player's request code re-picks a promo; the result code and data are ignored.
        switch(requestCode){
            case RxBridge.PLAYER_ACTIVITY_REQUEST_CODE :
                rxBridge.selectRandomPromo();break;
            default : break;

        }
    }


    /**
     * Runs on the computation scheduler, filling one fresh Promo per entry from item.
     */
    static Observable<HardPromo.Promo> getPromoFromJSON(JSONObject item){

        return Observable.just(new HardPromo.Promo())
                .subscribeOn(Schedulers.computation())
                .doOnNext(promo -> setVotes(item, promo))
                .doOnNext(promo -> setImage(item, promo))
                .doOnNext(promo -> setVideo(item, promo))
                .doOnNext(promo -> setTitle(item, promo))
                .doOnNext(promo -> setRating(item, promo))
                .doOnNext(promo -> setMarketUrl(item, promo));
    }

    private static void setMarketUrl(JSONObject item, Promo promo) {
        promo.market_url = item.optString("market_url");
    }

    private static void setVotes(JSONObject item, Promo promo) {
        promo.votes = item.optInt("votes");
    }

    private static void setRating(JSONObject item, Promo promo) {
        promo.rating = item.optDouble("rating");
    }

    private static void setTitle(JSONObject item, Promo promo) {
        promo.title = item.optString("title");
    }

    private static void setVideo(JSONObject item, Promo promo) {
        promo.video = item.optString("video");
    }

    private static void setImage(JSONObject item, Promo promo) {
        promo.image = item.optString("image");
    }


}
