/*
 * Loads the JSON asset am_builds.txt once per process and answers typed questions about the first
 * entry of its build_params array. getInstance builds the single instance on its first call. The
 * constructor reads the asset text through readFromInputStream, parses it, and keeps both the
 * whole document and that first entry. Every getter then reads one key from the kept entry. On a
 * JSONException it logs the error and returns an empty string, false or an empty list instead of
 * throwing.
 */
package com.mirorix.ssdconfigsparser;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parse am_builds.txt and provides values for specific build.
 */
public class BuildsParser {
    //json keys
    static final String BUILD_PARAMS = "build_params";
    static final String INNER_ID = "innerID";
    static final String BUNDLE = "bundle";
    static final String PLATFORM = "platform";
    static final String LANGUAGE = "language";
    static final String PAYMENT = "payment";
    static final String UNLOCK = "unlock";
    static final String HAS_BANNER = "has_banner";
    static final String BUILD_TYPE = "build_type";

    public static final String TAG = "SSDLOG-configs-parser";
    static final String FILE_NAME = "am_builds.txt";
    private final JSONObject mainJsonObject;
    private final JSONObject buildParamsJsonObject;

    /**
     * Volatile so that a thread that skips the lock in getInstance still sees a fully built parser
     * once another thread has published it.
     */
    private static volatile BuildsParser instance;
    /**
     * Double-checked locking, so only the call that creates the instance uses its context and
     * later calls ignore theirs. If the constructor throws, instance stays null and the next call
     * tries to read the asset again.
     */
    public static BuildsParser getInstance(final Context context) throws IOException, JSONException {
        if(instance==null) {
            synchronized (BuildsParser.class) {
                if(instance==null) {
                    instance = new BuildsParser(context);
                }
            }
        }
        return instance;
    }

    private BuildsParser(final Context context) throws IOException, JSONException {
        Log.d(TAG, "init");
        // Throws IOException when the asset is absent, and that exception propagates out of
        // getInstance.
        final InputStream is = context.getAssets().open(FILE_NAME);
        Log.d(TAG, "read");
        final String data = readFromInputStream(is);
        mainJsonObject = new JSONObject(data);
        // Only index 0 is kept. A missing build_params key or an empty array throws JSONException
        // here, so no instance is created.
        buildParamsJsonObject = mainJsonObject.getJSONArray(BUILD_PARAMS).getJSONObject(0);
    }

    public String getBundle() {
        try{
            return buildParamsJsonObject.getString(BUNDLE);
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
            return "";
        }
    }

    public String getInnerId() {
        try{
            return buildParamsJsonObject.getString(INNER_ID);
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
            return "";
        }
    }

    public String getPlatform() {
        try{
            return buildParamsJsonObject.getString(PLATFORM);
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
            return "";
        }
    }

    /**
     * A missing key or a non-array value yields an empty list. If an element fails partway
     * through, the elements read before it are still returned.
     */
    public List<String> getLanguage() {
        final List<String> result = new ArrayList<>();
        try {
            final JSONArray array = buildParamsJsonObject.getJSONArray(LANGUAGE);
            for (int index = 0; index < array.length(); index++) {
                result.add(array.getString(index));
            }
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
        }
        return result;
    }

    public String getPayment() {
        try{
            return buildParamsJsonObject.getString(PAYMENT);
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
            return "";
        }
    }

    /**
     * A missing or unreadable key gives false, so callers cannot tell an absent flag from an
     * explicit false.
     */
    public boolean isUnlock() {
        try{
            return buildParamsJsonObject.getBoolean(UNLOCK);
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
            return false;
        }
    }

    public boolean hasBanner() {
        try{
            return buildParamsJsonObject.getBoolean(HAS_BANNER);
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
            return false;
        }
    }

    public String getBuildType() {
        try{
            return buildParamsJsonObject.getString(BUILD_TYPE);
        } catch (JSONException ex) {
            Log.e(TAG, "", ex);
            return "";
        }
    }

    @Override
    public String toString() {
        return mainJsonObject.toString();
    }

    /**
     * Lines are appended without their terminators, so lines "{" and "}" come back as "{}". A null
     * stream yields an empty string, which new JSONObject then rejects with JSONException.
     */
    protected static String readFromInputStream(final InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        BufferedReader br = null;
        final StringBuilder sb = new StringBuilder();
        String line;

        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            // The stream is closed first, then the reader wrapping it. Both closes run even when
            // reading throws, and that IOException still reaches the caller.
            inputStream.close();
            if(br != null) {
                br.close();
            }
        }
        return sb.toString();
    }
}
