/*
 * Storage for two accept flags and three URLs. The flag setters take no value, so a policy can
 * only be marked accepted.
 */
package com.obrinex.gdpr.preference;

public interface GDPRPreferenceApi {

    boolean getBasePolicyAcceptStatus();

    void setBasePolicyAcceptStatus();

    boolean getRegisterPolicyAcceptStatus();

    void setRegisterPolicyAcceptStatus();

    String getPrivacyUrl();

    void savePrivacyUrl(String url);

    String getEulaUrl();

    void saveEulaUrl(String url);

    String getTosUrl();

    void saveTosUrl(String url);
}
