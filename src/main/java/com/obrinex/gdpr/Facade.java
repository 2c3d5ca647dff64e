/*
 * Three groups: show requests, read-only texts, URLs and status flags, and two accept calls, one
 * per kind of policy.
 */
package com.obrinex.gdpr;

/**
 * What GDPRManager forwards to; GDPRHandler implements it.
 */
interface Facade {

    void showPolicyContent();

    void showRegisterPolicyContent();

    String getRegisterText();

    String getBaseText();

    String getPrivacyUrl();

    String getEulaUrl();

    String getTosUrl();

    boolean isPolicyReady();

    boolean isRegisterPolicyAccepted();

    boolean isBasePolicyAccepted();

    boolean isBasePolicyRequired();

    boolean isRegisterPolicyRequired();

    void acceptBasePolicy();

    void acceptRegisterPolicy();
}
