/*
 * Loads the JSON asset am_project.txt once per process and exposes project-wide settings from it.
 * getInstance creates the single instance on first use. The constructor reuses
 * BuildsParser.readFromInputStream to get the text, parses it, and keeps both the whole document
 * and its project_info object. Languages, resolutions, orientation, banner method and banner
 * position come from project_info, while the three advertising flags come from the top level of
 * the document. Each getter catches JSONException, logs it, and returns an empty string, false or
 * an empty list.
 */
package com.mirorix.ssdconfigsparser;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parse am_project.txt and provides common project configuration
 */
public class ProjectParser {
    // json keys
    static final String PROJECT_INFO = "project_info";
    static final String RESOLUTIONS = "resolutions";
    static final String AVAILABLE_LANGUAGES = "available_languages";
    static final String ORIENTATION = "orientation";
    static final String BANNER_METHOD = "banner_method";
    static final String BANNER_POSITION = "banner_position";
    /**
     * {"disable_auto_interstitial": true}
     */
    static final String DISABLE_AUTO_INTERSTITIAL = "disable_auto_interstitial";
    /**
     * {"cross_ad": true}
     */
    static final String CROSS_AD = "cross_ad";
    /**
     * {"advertising_at_the_start": true}
     */
    static final String ADVERTISING_AT_THE_START = "advertising_at_the_start";

    public static final String TAG = "SSDLOG-configs-parser";
    static final String FILE_NAME = "am_project.txt";
    private final JSONObject mainJsonObject;
    private final JSONObject projectInfoJsonObject;

    private ProjectParser(final Context context) throws IOException, JSONException {
        Log.d(TAG, "ProjectParser init");
        final InputStream is = context.getAssets().open(FILE_NAME);
        final String data = BuildsParser.readFromInputStream(is);
        mainJsonObject = new JSONObject(data);
        // A missing or non-object project_info throws JSONException here. Construction then fails
        // and getInstance leaves instance null for a later retry.
        projectInfoJsonObject = mainJsonObject.getJSONObject(PROJECT_INFO);
    }

    private static volatile ProjectParser instance;
    /**
     * Same double-checked locking as BuildsParser, so only the first successful call's context is
     * ever used.
     */
    public static ProjectParser getInstance(final Context context) throws IOException, JSONException {
        if(instance==null) {
            synchronized (ProjectParser.class) {
                if(instance==null) {
                    instance = new ProjectParser(context);
                }
            }
        }
        return instance;
    }

    /**
     * An absent key gives an empty list. A failure partway through still returns the strings read
     * before it.
     */
    public List<String> getAvailableLanguages() {
        final List<String> result = new ArrayList<>();
        try {
            final JSONArray array = projectInfoJsonObject.getJSONArray(AVAILABLE_LANGUAGES);
            for (int index = 0; index < array.length(); index++) {
                result.add(array.getString(index));
            }
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
        }
        return result;
    }

    /**
     *
     * @return horizontal position of banner
     */
    public String getHorizontalBannerPosition() {
        try{
            // banner_position is a nested object. For {"banner_position": {"x": "left", "y":
            // "bottom"}} this returns "left" and the vertical getter returns "bottom". A missing
            // object or key gives "".
            return projectInfoJsonObject.getJSONObject(BANNER_POSITION).getString("x");
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
            return "";
        }
    }

    /**
     *
     * @return vertical position of banner
     */
    public String getVerticalBannerPosition() {
        try{
            return projectInfoJsonObject.getJSONObject(BANNER_POSITION).getString("y");
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
            return "";
        }
    }

    /**
     *
     * @return screen orientation
     */
    public String getOrientation() {
        try{
            return projectInfoJsonObject.getString(ORIENTATION);
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
            return "";
        }
    }

    /**
     *
     * @return banner method
     */
    public String getBannerMethod() {
        try{
            return projectInfoJsonObject.getString(BANNER_METHOD);
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
            return "";
        }
    }

    /**
     * Works the same way as getAvailableLanguages but reads the resolutions array of project_info.
     */
    public List<String> getResolutions() {
        final List<String> result = new ArrayList<>();
        try {
            final JSONArray array = projectInfoJsonObject.getJSONArray(RESOLUTIONS);
            for (int index = 0; index < array.length(); index++) {
                result.add(array.getString(index));
            }
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
        }
        return result;
    }

    @SuppressWarnings("unused")
    public boolean getDisableAutoInterstitial() {
        try{
            // Read from the document root, not from project_info, so the key must sit beside
            // project_info as in {"disable_auto_interstitial": true}.
            return mainJsonObject.getBoolean(DISABLE_AUTO_INTERSTITIAL);
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
            return false;
        }
    }

    @SuppressWarnings("unused")
    public boolean getCrossAd() {
        try{
            // Also read from the document root. A missing key or a non-boolean value gives false.
            return mainJsonObject.getBoolean(CROSS_AD);
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
            return false;
        }
    }

    @SuppressWarnings("unused")
    public boolean getAdvertisingAtTheStart() {
        try{
            // Also read from the document root, with false when the key is missing or unreadable.
            return mainJsonObject.getBoolean(ADVERTISING_AT_THE_START);
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
            return false;
        }
    }

    @Override
    public String toString() {
        return mainJsonObject.toString();
    }
}
