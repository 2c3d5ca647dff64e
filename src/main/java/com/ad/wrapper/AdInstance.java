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

/**
 * Shared holder that starts each ad format when its init event is published. It also keeps the
 * ad-disabled flag in shared preferences.
 */
public class AdInstance {

    private static volatile AdInstance instance;
    public Activity currentActivity;
    public InternetState internetState;
    public InternetState getInternetState() {
        return internetState;
    }

    private static final String TAG = "SSDLOG-Wrapper-adinstans";

    /**
     * Once an instance exists, later calls return it unchanged and ignore their activity argument,
     * so currentActivity stays the first activity passed in. Constructor failures are rethrown
     * unchecked.
     */
    public static AdInstance getInstance(Activity activity) {
        if (instance == null) {
            synchronized (AdInstance.class) {
                try {
                    if (instance == null) instance = new AdInstance(activity);
                } catch (Exception exc) {
                    throw new RuntimeException(exc);
                }
            }
        }
        return instance;
    }

    private AdInstance(Activity activity) {
        this.currentActivity = activity;
        // All three rewarded init events start the same RewardedVideo. Their map payloads are not
        // used.
        Observable
                .merge(
                        Rx.<Map, Void>subscribe("rewarded_init"),
                        Rx.<Map, Void>subscribe("promo_rewarded_init"),
                        Rx.<Map, Void>subscribe("hard_rewarded_init")
                )
                .subscribe(
                        i -> startRewardedVideo(AdInstance.this,i),
                        AdInstance::throwOnError);

        internetState = new InternetState(activity);

        Rx.<Map, Void>subscribe("interstitial_init")
                .subscribe(
                        i -> startInterstitial(AdInstance.this,i),
                        AdInstance::throwOnError);

        Rx.<Map, Void>subscribe("flex_init")
                .subscribe(
                        i -> startFlexAd(AdInstance.this,i),
                        AdInstance::throwOnError);

        // Announces the stored ad state once, at creation. After that, changes come only from the
        // disable_ad and enable_ad handlers below.
        if (SharedPreferenceUtils.getBoolean(activity, AD_PREFERENCE, DISABLE_AD_KEY)) {
            Rx.publish("ad_disabled", "AdInstance");
            Logger.i(TAG,"Ads disabled");
        } else {
            Logger.i(TAG,"Ads not disabled");
            Rx.publish("ad_enabled", "AdInstance");
        }

        // The flag is written on an io thread before the event is published. Subscribers that see
        // "ad_disabled" can therefore rely on the stored value, and the next instance reads it at
        // startup.
        Rx
                .<Map, Void>subscribe("disable_ad")
                .observeOn(Schedulers.io())
                .doOnNext(i -> disableAds(AdInstance.this, i))
                .subscribe(AdInstance::publishAdDisabled, AdInstance::throwOnError);

        Rx
                .<Map, Void>subscribe("enable_ad")
                .observeOn(Schedulers.io())
                .doOnNext(i -> enableAds(AdInstance.this, i))
                .subscribe(AdInstance::publishAdEnabled, AdInstance::throwOnError);

    }

    private static final String DISABLE_AD_KEY = "disable_ad";
    private static final String AD_PREFERENCE = "amad_storage";

    private static void startRewardedVideo(AdInstance obj, Map ign) {
        RewardedVideo.getInstance(obj).start();
    }
    /**
     * Rethrows stream errors instead of letting the subscription end silently.
     */
    private static void throwOnError(Throwable t) { throw new OnErrorNotImplementedException(t); }
    private static void startInterstitial(AdInstance obj, Map ign) { Interstitial.getInstance(obj).start(); }
    private static void startFlexAd(AdInstance obj, Map ign) { FlexAd.getInstance(obj).start(); }
    private static void disableAds(AdInstance obj, Map ign) { obj.changeStatusDisableAd(true); }
    private static void publishAdDisabled(Map ign) { Rx.publish("ad_disabled", "AdInstance"); }
    private static void enableAds(AdInstance obj, Map ign) {obj.changeStatusDisableAd(false);}
    private static void publishAdEnabled(Map ign) {Rx.publish("ad_enabled", "AdInstance");}

    private void changeStatusDisableAd(boolean status) {
        SharedPreferenceUtils.putBoolean(currentActivity, AD_PREFERENCE, DISABLE_AD_KEY, status);
    }

    /**
     * Here and below, a configuration read or parse failure falls back to a default: auto
     * interstitials stay enabled, cross ads stay off, and banners sit at "bottom" and "center".
     */
    public boolean isDisableAutoInterstitial(){
        try {
            return ProjectParser.getInstance(currentActivity).getDisableAutoInterstitial();
        } catch (IOException | JSONException exc) {
            Logger.e(TAG, exc);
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
