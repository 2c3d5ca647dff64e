/*
 * An immutable holder that Builder fills from the keys JSON and the device language. Absent keys
 * arrive as "" because Builder uses optString.
 */
package com.obrinex.gdpr.request;

/**
 * What a request to the privacy server needs.
 */
public final class RequestData {

    private final String publicApiKey;
    private final String mainPrivacyDomain;
    private final String reservePrivacyDomain;
    private final String language;

    /**
     * Nothing is checked: empty or null values are stored as given.
     */
    public RequestData(String publicApiKey, String mainPrivacyDomain, String reservePrivacyDomain, String language) {
        this.publicApiKey = publicApiKey;
        this.mainPrivacyDomain = mainPrivacyDomain;
        this.reservePrivacyDomain = reservePrivacyDomain;
        this.language = language;
    }

    public String getPublicApiKey() {
        return publicApiKey;
    }

    public String getMainPrivacyDomain() {
        return mainPrivacyDomain;
    }

    public String getReservePrivacyDomain() {
        return reservePrivacyDomain;
    }

    public String getLanguage() {
        return language;
    }
}
