/*
 * Immutable holder for the two privacy values read from the keys JSON: the gdpr_support string,
 * stored as given, and the auth_gdpr flag, both only read back through the getters.
 */
package com.obrinex.gdpr.support;

/**
 * The app's privacy settings from its keys JSON: gdpr_support ("default", "custom" or other) and
 * auth_gdpr.
 */
public final class SupportParameters {

    private final String gdprSupport;
    private final boolean authGdpr;

    public SupportParameters(String gdprSupport, boolean authGdpr) {
        this.gdprSupport = gdprSupport;
        this.authGdpr = authGdpr;
    }

    public String getGdprSupport() {
        return gdprSupport;
    }

    public boolean isAuthGdpr() {
        return authGdpr;
    }
}
