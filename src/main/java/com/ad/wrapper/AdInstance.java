/*
 * Keeps one process-wide object that wires ad types to events on the Rx bus and exposes ad
 * settings. Its constructor subscribes the rewarded, interstitial and flex init events to starting
 * the matching ad singleton, and creates the InternetState. It also announces whether ads are on
 * or off from a stored flag, then listens for disable_ad and enable_ad to update that flag and
 * announce again. The remaining methods read project settings through ProjectParser and fall back
 * to fixed defaults when reading or parsing fails.
 */
package com.ad.wrapper;

import android.app.Activity;

import com.mirorix.ssdconfigsparser.ProjectParser;
import com.mirorix.utils.Logger;
import com.mirorix.utils.SharedPreferenceUtils;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

import rx.Observable;
import rx.exceptions.OnErrorNotImplementedException;
import rx.schedulers.Schedulers;

public class AdInstance {

    /**
     * volatile lets the double-checked locking in getInstance see a fully built instance.
     */
    private static volatile AdInstance instance;
    public Activity currentActivity;
    public InternetState internetState;
    public InternetState getInternetState() {
        return internetState;
    }

    private static final String TAG = "SSDLOG-Wrapper-adinstans";

    /**
     * Only the first activity passed is used. Later calls return the existing instance and ignore
     * their argument.
     */
    public static AdInstance getInstance(Activity activity) {
        if (instance == null) {
            synchronized (AdInstance.class) {
                try {
                    if (instance == null) instance = new AdInstance(activity);
                } catch (Exception exc) {
                    // A failing constructor surfaces as an unchecked RuntimeException and leaves
                    // instance null, so the next call tries again.
                    throw new RuntimeException(exc);
                }
            }
        }
        return instance;
    }

    private AdInstance(Activity activity) {
        this.currentActivity = activity;
        // All three rewarded init events lead to the same RewardedVideo start, passing this
        // instance.
        Observable
                .merge(
                        Rx.subscribe("rewarded_init"),
                        Rx.subscribe("promo_rewarded_init"),
                        Rx.subscribe("hard_rewarded_init")
                )
                .subscribe(
                        event -> startRewardedVideo(AdInstance.this, event),
                        AdInstance::throwOnError);

        internetState = new InternetState(activity);

        Rx.subscribe("interstitial_init")
                .subscribe(
                        event -> startInterstitial(AdInstance.this, event),
                        AdInstance::throwOnError);

        Rx.subscribe("flex_init")
                .subscribe(
                        event -> startFlexAd(AdInstance.this, event),
                        AdInstance::throwOnError);

        // The stored flag is read once here and published so listeners learn the starting state.
        // The disable and enable subscriptions below are set up only after this.
        if (SharedPreferenceUtils.getBoolean(activity, AD_PREFERENCE, DISABLE_AD_KEY)) {
            Rx.publish("ad_disabled", "AdInstance");
            Logger.i(TAG,"Ads disabled");
        } else {
            Logger.i(TAG,"Ads not disabled");
            Rx.publish("ad_enabled", "AdInstance");
        }

        // The preference write runs on an io thread before ad_disabled is published, so the stored
        // flag already matches when listeners react.
        Rx
                .subscribe("disable_ad")
                .observeOn(Schedulers.io())
                .doOnNext(event -> disableAds(AdInstance.this, event))
                .subscribe(AdInstance::publishAdDisabled, AdInstance::throwOnError);

        // Mirrors the disable stream: it stores false, then publishes ad_enabled.
        Rx
                .subscribe("enable_ad")
                .observeOn(Schedulers.io())
                .doOnNext(event -> enableAds(AdInstance.this, event))
                .subscribe(AdInstance::publishAdEnabled, AdInstance::throwOnError);

    }

    /**
     * These are static constants, so they are set before the constructor reads them even though
     * they are declared below it.
     */
    private static final String DISABLE_AD_KEY = "disable_ad";
    private static final String AD_PREFERENCE = "amad_storage";

    private static void startRewardedVideo(AdInstance adInstance, Map event) {
        RewardedVideo.getInstance(adInstance).start();
    }
    private static void throwOnError(Throwable t) { throw new OnErrorNotImplementedException(t); }
    private static void startInterstitial(AdInstance adInstance, Map event) { Interstitial.getInstance(adInstance).start(); }
    private static void startFlexAd(AdInstance adInstance, Map event) { FlexAd.getInstance(adInstance).start(); }
    private static void disableAds(AdInstance adInstance, Map event) { adInstance.changeStatusDisableAd(true); }
    private static void publishAdDisabled(Map event) { Rx.publish("ad_disabled", "AdInstance"); }
    private static void enableAds(AdInstance adInstance, Map event) {adInstance.changeStatusDisableAd(false);}
    private static void publishAdEnabled(Map event) {Rx.publish("ad_enabled", "AdInstance");}

    private void changeStatusDisableAd(boolean status) {
        // Written through the activity the singleton was created with.
        SharedPreferenceUtils.putBoolean(currentActivity, AD_PREFERENCE, DISABLE_AD_KEY, status);
    }

    public boolean isDisableAutoInterstitial(){
        try {
            return ProjectParser.getInstance(currentActivity).getDisableAutoInterstitial();
        } catch (IOException | JSONException exc) {
            Logger.e(TAG, exc);
            // On a read or parse failure, automatic interstitials stay enabled. The getters below
            // fall back to false, "bottom" and "center" the same way.
            return false;
        }
    }

    public boolean enableCross(){
        try {
            return ProjectParser.getInstance(currentActivity).getCrossAd();
        } catch (IOException | JSONException exc) {
            exc.printStackTrace();
            return false;
        }
    }

    public String verticalBannerPosition(){
        try {
            return ProjectParser.getInstance(currentActivity).getVerticalBannerPosition();
        } catch (IOException | JSONException exc) {
            exc.printStackTrace();
            return "bottom";
        }
    }

    public String horizontalBannerPosition(){
        try {
            return ProjectParser.getInstance(currentActivity).getHorizontalBannerPosition();
        } catch (IOException | JSONException exc) {
            exc.printStackTrace();
            return "center";
        }
    }

}
