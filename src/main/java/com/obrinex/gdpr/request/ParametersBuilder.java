/*
 * build wraps the map without checking it, so validation is a separate call made first.
 */
package com.obrinex.gdpr.request;

import java.util.Map;

/**
 * Turns the privacy server's answer into GDPRParams.
 */
final class ParametersBuilder {

    /**
     * The policy screen needs these; an answer without one of them is refused.
     */
    private static final String[] REQUIRED = {"show_on_start", "title", "start_text", "key_link", "privacy_url"};

    void validateParameters(Map<String, Object> map) {
        // Stops at the first missing key; a key that is present with a null value still passes.
        for (String key : REQUIRED) {
            if (!map.containsKey(key)) {
                throw new IllegalArgumentException("no " + key + " in gdpr params");
            }
        }
    }

    GDPRParams build(Map<String, Object> map) {
        return new GDPRParams(map);
    }
}
