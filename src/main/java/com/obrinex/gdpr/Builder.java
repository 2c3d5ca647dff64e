/*
 * Makes every dependency GDPRHandler needs: request data from the keys and the device language,
 * support parameters, preference storage and a presenter tied to the given activity, and the
 * server requester.
 */
package com.obrinex.gdpr;

import android.app.Activity;

import com.obrinex.gdpr.preference.SharedGDPRPreference;
import com.obrinex.gdpr.request.RequestData;
import com.obrinex.gdpr.request.ServerGDPRRequester;
import com.obrinex.gdpr.support.SupportParameters;
import com.mirorix.utils.info.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the facade from the keys JSON and starts it.
 */
final class Builder {

    Facade build(String keysJson, Activity activity) throws JSONException {
        // Only malformed JSON throws; missing keys become "" or false through the opt getters.
        JSONObject keys = new JSONObject(keysJson);
        RequestData requestData = new RequestData(
                keys.optString("public_api_key"),
                keys.optString("main_privacy_domain"),
                keys.optString("reserve_privacy_domain"),
                DeviceInfo.getDefaultLanguage());
        GDPRHandler handler = new GDPRHandler(
                new SharedGDPRPreference(activity),
                new SupportParameters(keys.optString("gdpr_support"), keys.optBoolean("auth_gdpr")),
                new ActivityPresenter(activity),
                new ServerGDPRRequester(requestData));
        handler.init();
        return handler;
    }
}
