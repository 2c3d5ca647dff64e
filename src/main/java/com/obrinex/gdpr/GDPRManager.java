/*
 * Serves as the public entry point for consent policies, delegating to a Facade built from the key
 * JSON supplied by the Wrapper base class. The constructor builds the Facade on the IO scheduler
 * for each keysJson emission and stores it in a static field, so all instances share whichever
 * Facade was built last. Until one exists, every query returns a fixed fallback and every action
 * is skipped. Listener registration goes straight to the static GDPRCallbackHandler and works at
 * any time.
 */
package com.obrinex.gdpr;

import com.obrinex.rxbase.Wrapper;

import io.reactivex.schedulers.Schedulers;

public final class GDPRManager extends Wrapper {

    static final String EULA_URL = "eula_url";
    static final String TOS_URL = "tos_url";
    static final String PRIVACY_URL = "privacy_url";

    /**
     * Also used by GDPRCallbackHandler as bus topic names.
     */
    static final String POLICY_ERROR = "policy_error";
    static final String NON_EU_POLICY_ACCEPTED = "non_eu_policy_accepted";


    private static GDPRCallbackHandler callbackHandler = new GDPRCallbackHandler();

    /**
     * Type strings that GDPRCallbackHandler compares against accepted events to route them to
     * listeners.
     */
    public static final String REGISTER_FIELD = "register";
    public static final String BASE_FIELD = "base";
    private static Facade GDPRFacade;

    public GDPRManager() {
        keysJson
                .observeOn(Schedulers.io())
                .map(keysJson -> new Builder().build(keysJson, activity))
                .subscribe(facade -> GDPRFacade = facade);

    }


    public void showPolicyContent() {
        if (GDPRFacade == null) return;
        GDPRFacade.showPolicyContent();
    }

    public void showRegisterPolicyContent() {
        if (GDPRFacade == null) return;
        GDPRFacade.showRegisterPolicyContent();
    }


    /**
     * Text and URL getters return an empty string, not null, before the Facade is built.
     */
    public String getRegisterText() {
        if (GDPRFacade == null) return "";

        return GDPRFacade.getRegisterText();
    }

    public String getBaseText() {
        if (GDPRFacade == null) return "";

        return GDPRFacade.getBaseText();
    }

    public String getPrivacyUrl() {
        if (GDPRFacade == null) return "";

        return GDPRFacade.getPrivacyUrl();
    }

    public String getEulaUrl() {
        if (GDPRFacade == null) return "";

        return GDPRFacade.getEulaUrl();
    }

    public String getTosUrl() {
        if (GDPRFacade == null) return "";

        return GDPRFacade.getTosUrl();
    }

    public boolean isPolicyReady() {
        if (GDPRFacade == null) return false;

        return GDPRFacade.isPolicyReady();
    }

    public boolean isRegisterPolicyAccepted() {
        if (GDPRFacade == null) return false;

        return GDPRFacade.isRegisterPolicyAccepted();
    }

    public boolean isBasePolicyAccepted() {
        if (GDPRFacade == null) return false;

        return GDPRFacade.isBasePolicyAccepted();
    }

    /**
     * Required checks fall back to true while the Facade is missing, so callers treat consent as
     * still needed.
     */
    public boolean isBasePolicyRequired() {
        if (GDPRFacade == null) return true;

        return GDPRFacade.isBasePolicyRequired();
    }

    public boolean isRegisterPolicyRequired() {
        if (GDPRFacade == null) return true;

        return GDPRFacade.isRegisterPolicyRequired();
    }

    public void acceptBasePolicy() {
        if (GDPRFacade == null) return;

        GDPRFacade.acceptBasePolicy();
    }

    public void acceptRegisterPolicy() {
        if (GDPRFacade == null) return;

        GDPRFacade.acceptRegisterPolicy();
    }

    /**
     * Works before the Facade exists; the handler replays past events to the new listener.
     */
    public void addPolicyListener(PolicyListener listener) {
        callbackHandler.subscribeEvent(listener);
    }

    public void removePolicyListener(PolicyListener listener) {
        callbackHandler.unsubscribeEvent(listener);
    }


}
