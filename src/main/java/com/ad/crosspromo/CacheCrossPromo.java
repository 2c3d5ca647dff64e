/*
 * Connects cross-promotion ads to named observable streams, and all of the wiring happens in the
 * static initializer. The initializer keeps three BehaviorSubjects: the latest created or resumed
 * Activity, a disable flag and banner availability. The banner, interstitial and rewarded
 * pipelines are built on top of them. When the disable flag changes to false, createBanner
 * subscribes the banner and interstitial pipelines; when it changes to true, unsubscribe cancels
 * them. Banner size and cache directory are static fields filled from streams and read later by
 * makeBannerWebView.
 */
package com.ad.crosspromo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.mirorix.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

final public class CacheCrossPromo extends Wrapper {
    private static final String TAG = "promo";
    /**
     * share() lets the zip and the take(1) cache lookup below use one upstream subscription
     * instead of each subscribing separately.
     */
    private static final Observable<Activity> onCreate = Rx.subscribeToLifecycle("activity_on_create").share();
    private static final Observable<Boolean> isStandardBanner = Rx.subscribe("is_standard_banner_type")
            .map(CacheCrossPromo::standardBannerValue).cast(Boolean.class);
    private static final Observable<Integer> setSkipInterval = Rx.subscribe("skip_interval")
            .map(CacheCrossPromo::skipIntervalValue).cast(Integer.class);
    /**
     * Holds the banner and interstitial subscriptions made by createBanner until unsubscribe
     * cancels them and clears the list.
     */
    private static List<Subscription> listSubscription = new ArrayList<>();
    /**
     * Non-null once applyBannerSize has subscribed to the skip interval stream, so that
     * subscription is made only once.
     */
    private static Subscription skipIntervalSubscription;

    /**
     * Used until a skip_interval value arrives; it is copied into each launch Bundle.
     */
    private static Integer skipInterval = PartnerPromo.STANDARD_SKIP_INTERVAL;

    static BehaviorSubject<Boolean> disableAd = BehaviorSubject.create();
    /**
     * withLatestFrom on this subject drops any show request that arrives before any Activity has
     * been recorded.
     */
    static BehaviorSubject<Activity> lastActivity = BehaviorSubject.create();
    static BehaviorSubject<Boolean> bannerAvailable = BehaviorSubject.create();

    private static Observable<Object> showRewardedObservable;
    private static Observable<Object> showInterstitialObservable;
    private static Observable<Map<String, Object>> publishLoadedObservable;

    private static File cache;
    private static int bannerWidth;
    private static int bannerHeight;


    static {
        // Both create and resume feed lastActivity, so intents launch from the Activity most
        // recently created or resumed.
        Observable.merge(
                Rx.subscribeOnComputation("activity_on_create", Activity.class),
                Rx.subscribeOnComputation("activity_on_resume", Activity.class))
                .subscribe(lastActivity::onNext);

        // ad_enabled maps to false and ad_disabled to true, so disableAd holds "ads are disabled".
        Observable.merge(
                Rx.subscribeOnComputation("ad_enabled").map(CacheCrossPromo::mapAdEnabled),
                Rx.subscribeOnComputation("ad_disabled").map(CacheCrossPromo::mapAdDisabled))
                .subscribe(disableAd::onNext);
        // distinctUntilChanged stops a repeated value from acting twice. For example, two
        // ad_enabled events in a row call createBanner once, so duplicate subscriptions are not
        // added.
        disableAd.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread()).doOnNext(CacheCrossPromo::onDisableChanged).subscribe();

        Rx.subscribe("promo_banner_available", Boolean.class).subscribe(CacheCrossPromo::updateBannerAvailable);

        // zip pairs the first banner type, first onCreate and first app_json, and take(1) limits
        // the partner cache sync to one run on the computation thread.
        Observable.zip(isStandardBanner, onCreate,
                Rx.subscribe("app_json", JSONObject.class), CacheCrossPromo::combineBannerInputs).take(1)
                .observeOn(Schedulers.computation()).subscribe(CacheCrossPromo::syncPartnerCache, Throwable::printStackTrace);

        // The first created Activity alone decides the cache directory used for banner images.
        onCreate.take(1).map(CacheCrossPromo::resolveCacheDir).subscribe(CacheCrossPromo::setCacheDir);
        // Each banner type value resets the size used by later banners.
        isStandardBanner.subscribe(CacheCrossPromo::applyBannerSize);

        // banner requests are dropped once the banner becomes unavailable
        publishLoadedObservable = Observable
                .combineLatest(
                        Rx.subscribe("show_promo_banner").takeUntil(bannerAvailable.filter(CacheCrossPromo::negateBoolean)),

                        bannerAvailable.filter(CacheCrossPromo::identityBoolean).take(1),
                        CacheCrossPromo::requestBannerJson)
                .flatMap(CacheCrossPromo::identityObservable)
                .observeOn(AndroidSchedulers.mainThread())
                .withLatestFrom(lastActivity, CacheCrossPromo::makeBannerWebView)
                .doOnNext(CacheCrossPromo::logBannerCreated);

        // Each request is paired with the latest Activity, launches VideoActivity, and is then
        // mapped to a log message.
        showInterstitialObservable = Rx.subscribe("show_promo_interstitial")
                .withLatestFrom(lastActivity, CacheCrossPromo::buildInterstitialPair)
                .doOnNext((data) -> {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("rewarded", false);
                    bundle.putInt("skip_interval", skipInterval);
                    // The extras travel inside a nested Bundle stored under the "Bundle" key, not
                    // as top-level intent extras.
                    data.second.putExtra("Bundle", bundle);
                    data.first.startActivity(data.second);
                }).map(CacheCrossPromo::startedInterstitialMessage);

        // Same as the interstitial pipeline except that rewarded is true.
        showRewardedObservable = Rx.subscribe("show_promo_rewarded")
                .withLatestFrom(lastActivity, CacheCrossPromo::buildRewardedPair)
                .doOnNext((data) -> {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("rewarded", true);
                    bundle.putInt("skip_interval", skipInterval);
                    data.second.putExtra("Bundle", bundle);
                    data.first.startActivity(data.second);
                }).map(CacheCrossPromo::rewardedStartedMessage);
        // This pipeline is subscribed here, once, so unlike the interstitial it does not follow
        // the disable flag.
        showRewardedObservable.subscribe(CacheCrossPromo::logObject, Throwable::printStackTrace);
    }

    private static Object standardBannerValue(Map map) {
        return map.get("value");
    }

    private static Object skipIntervalValue(Map map) {
        return map.get("value");
    }

    private static Boolean mapAdEnabled(Map map) {
        return false;
    }

    private static Boolean mapAdDisabled(Map map) {
        return true;
    }

    private static void onDisableChanged(Boolean disable) {
        handleDisable(disable);
    }

    private static void updateBannerAvailable(Boolean available) {
        bannerAvailable.onNext(available);
    }

    /**
     * Packs the three zipped values into a map under the keys that syncPartnerCache reads back.
     */
    private static Map<String, Object> combineBannerInputs(Boolean standardType, Activity context, JSONObject json) {
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("isStandardBanner", standardType);
        hashMap.put("context", context);
        hashMap.put("appJson", json);
        return hashMap;
    }

    private static void syncPartnerCache(Map<String, Object> inputs) {
        PartnerPromo.syncCache((Activity) inputs.get("context"),
                (JSONObject) inputs.get("appJson"),
                (Boolean) inputs.get("isStandardBanner"));
    }

    private static File resolveCacheDir(Activity context) {
        // Uses external cache storage when getExternalCacheDir returns non-null, otherwise the
        // internal cache directory.
        return context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
    }

    private static void setCacheDir(File dir) {
        cache = dir;
    }

    /**
     * Sizes are in dp and are converted to pixels when the WebView is built: 320x50 for the
     * standard type, 728x90 otherwise.
     */
    private static void applyBannerSize(Boolean standardType) {
        if (standardType) {
            bannerWidth = 320;
            bannerHeight = 50;
        } else {
            bannerWidth = 728;
            bannerHeight = 90;
        }
        // The skip interval subscription starts only after the first banner type value.
        if (skipIntervalSubscription == null) {
            skipIntervalSubscription = setSkipInterval.subscribe(CacheCrossPromo::setSkipIntervalValue);
        }
    }

    private static void setSkipIntervalValue(Integer interval) {
        CacheCrossPromo.skipInterval = interval;
    }

    private static Boolean negateBoolean(Boolean flag) {
        return !flag;
    }

    private static Boolean identityBoolean(Boolean flag) {
        return flag;
    }

    /**
     * Both arguments are ignored; each combined emission starts a new fetch, and flatMap below
     * flattens the returned observable.
     */
    private static Observable<JSONObject> requestBannerJson(Map request, Boolean available) {
        return PartnerPromo.getBannerJson();
    }

    private static Observable<JSONObject> identityObservable(Observable<JSONObject> source) {
        return source;
    }

    private static void logBannerCreated(Map<String, Object> banner) {
        Logger.d(TAG, "");
    }

    private static Object startedInterstitialMessage(Pair pair) {
        return "started promo interstitial";
    }

    private static Object rewardedStartedMessage(Pair pair) {
        return "started promo interstitial";
    }

    private static void handleDisable(Boolean disable) {
        if (disable) {
            unsubscribe();
        } else {
            createBanner();
        }
    }

    private static void unsubscribe() {
        // takeLast(1) logs once, after every subscription has been cancelled; an empty list logs
        // nothing.
        Observable.from(listSubscription)
                .doOnNext(CacheCrossPromo::unsubscribeSubscription)
                .takeLast(1)
                .subscribe(CacheCrossPromo::logUnsubscribe);
        // Clearing the list keeps the next createBanner from holding on to cancelled
        // subscriptions.
        listSubscription.clear();
    }

    private static void unsubscribeSubscription(Subscription subscription) {
        subscription.unsubscribe();
    }

    private static void logUnsubscribe(Subscription subscription) {
        Logger.d(TAG, " unsubscribe");
    }

    /**
     * Each call adds two subscriptions; distinctUntilChanged upstream makes createBanner and
     * unsubscribe run in turn.
     */
    private static void createBanner() {
        Subscription subsBanner = publishLoadedObservable.subscribe(CacheCrossPromo::publishBannerLoaded, Throwable::printStackTrace);
        Subscription subsInterstitial = showInterstitialObservable.subscribe(CacheCrossPromo::logInterstitialEvent, Throwable::printStackTrace);

        listSubscription.add(subsBanner);
        listSubscription.add(subsInterstitial);
    }

    private static void publishBannerLoaded(Map<String, Object> payload) {
        Rx.publish("promo_banner_loaded", "promo", "value", payload);
    }

    private static void logInterstitialEvent(Object message) {
        Logger.d(TAG, message.toString());
    }

    private static Pair<Activity, Intent> buildInterstitialPair(Map request, Activity context) {
        return Pair.create(context, new Intent(context, VideoActivity.class));
    }

    private static Pair<Activity, Intent> buildRewardedPair(Map request, Activity context) {
        return Pair.create(context, new Intent(context, VideoActivity.class));
    }

    private static void logObject(Object message) {
        Logger.d(TAG, message.toString());
    }


    /**
     * Reads the market link and image file name from the JSON and builds a WebView showing the
     * cached image at the current banner size. Returns a map with "promo_id" and "view".
     */
    static Map<String, Object> makeBannerWebView(JSONObject appJson, Activity context) {
        final Map<String, Object> banner = new HashMap<>();
        final String marketUrl = appJson.optString("market_url");
        final String imageName = appJson.optString("image_hash");

        WebView webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        // File access is turned on so the WebView can load the cached image through a file URI,
        // while JavaScript stays off.
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setJavaScriptEnabled(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);

        File imageFile = new File(cache, imageName);
        // If the name resolves outside the cache directory, for example "../x.png", nothing is
        // loaded and the WebView stays empty.
        if (isInCacheDir(imageFile)) {
            webView.loadUrl(Uri.fromFile(imageFile).toString());
        }


        // For example, 320 dp at density 2.0 gives 640 px.
        int width = toPixelUnits(bannerWidth, context);
        int height = toPixelUnits(bannerHeight, context);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        webView.setLayoutParams(layoutParams);
        // split keeps the text before the first dot, so "abc.png" gives "abc" and "a.b.png" gives
        // "a".
        String promoId = imageName.split("\\.")[0]; //cut off file extension
        banner.put("promo_id", promoId);
        banner.put("view", webView);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Acts only on ACTION_DOWN, so a tap publishes one click and one market intent
                // rather than one per move or up event.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Rx.publish("banner_clicked", "promo", "promo_id", promoId, "ad_type", "banner");
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false leaves the event for the WebView to handle as well.
                return false;
            }
        });
        return banner;
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments are resolved before the prefix
     * test.
     */
    private static boolean isInCacheDir(File file) {
        try {
            String base = cache.getCanonicalPath();
            // Adding the separator rejects a sibling such as "cache2" when the base is "cache",
            // and it rejects the cache directory itself.
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            // A failure to resolve either path counts as being outside the cache.
            return false;
        }
    }

    private static int toPixelUnits(int amount, Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Math.round gives the nearest pixel; for example, 50 dp at density 1.5 gives 75.
        return Math.round(amount * dm.density);
    }
}
