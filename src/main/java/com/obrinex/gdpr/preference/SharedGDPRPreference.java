/*
 * Every getter and setter goes straight to SharedPreferenceUtils with the same file name and a
 * fixed key. This object caches nothing, so each call reads or writes the stored value itself.
 */
package com.obrinex.gdpr.preference;

import android.content.Context;

import com.mirorix.utils.SharedPreferenceUtils;

/**
 * Keeps the accepted statuses and the policy URLs in the "gdpr_preference" file; a URL never
 * saved reads as "".
 */
public final class SharedGDPRPreference implements GDPRPreferenceApi {

    private static final String FILE = "gdpr_preference";
    /**
     * Builder passes its activity here, so holding this context keeps that activity referenced for
     * as long as this object lives.
     */
    private final Context context;

    public SharedGDPRPreference(Context context) {
        this.context = context;
    }

    @Override
    public boolean getBasePolicyAcceptStatus() {
        return SharedPreferenceUtils.getBoolean(context, FILE, "base_policy_accepted");
    }

    @Override
    public void setBasePolicyAcceptStatus() {
        // Writes only true; nothing here clears an acceptance.
        SharedPreferenceUtils.putBoolean(context, FILE, "base_policy_accepted", true);
    }

    @Override
    public boolean getRegisterPolicyAcceptStatus() {
        return SharedPreferenceUtils.getBoolean(context, FILE, "register_policy_accepted");
    }

    @Override
    public void setRegisterPolicyAcceptStatus() {
        SharedPreferenceUtils.putBoolean(context, FILE, "register_policy_accepted", true);
    }

    @Override
    public String getPrivacyUrl() {
        return SharedPreferenceUtils.getString(context, FILE, "privacy_url");
    }

    @Override
    public void savePrivacyUrl(String url) {
        // Overwrites any earlier URL; the three URL pairs differ only in their key.
        SharedPreferenceUtils.putString(context, FILE, "privacy_url", url);
    }

    @Override
    public String getEulaUrl() {
        return SharedPreferenceUtils.getString(context, FILE, "eula_url");
    }

    @Override
    public void saveEulaUrl(String url) {
        SharedPreferenceUtils.putString(context, FILE, "eula_url", url);
    }

    @Override
    public String getTosUrl() {
        return SharedPreferenceUtils.getString(context, FILE, "tos_url");
    }

    @Override
    public void saveTosUrl(String url) {
        SharedPreferenceUtils.putString(context, FILE, "tos_url", url);
    }
}
