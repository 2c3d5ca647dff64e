/*
 * A read-only view over the parsed answer map. Every getter except getShowOnStart goes through
 * text(), which turns any value into its string form.
 */
package com.obrinex.gdpr.request;

import java.util.Map;

/**
 * The privacy server's answer; a text it does not hold reads as "".
 */
public final class GDPRParams {

    private final Map<String, Object> values;

    GDPRParams(Map<String, Object> values) {
        // Keeps the map as given, so later changes to it show through the getters.
        this.values = values;
    }

    private String text(String key) {
        Object value = values.get(key);
        // Example: the number 3 reads as "3"; a missing key or a null value reads as "".
        return value == null ? "" : value.toString();
    }

    public boolean getShowOnStart() {
        // True only for a Boolean true; the string "true", a missing key or anything else reads as
        // false.
        return Boolean.TRUE.equals(values.get("show_on_start"));
    }

    public String getTitle() {
        return text("title");
    }

    public String getStartText() {
        return text("start_text");
    }

    public String getKeyLink() {
        return text("key_link");
    }

    public String getRegisterText() {
        return text("register_text");
    }

    public String getPrivacyUrl() {
        return text("privacy_url");
    }

    public String getEulaUrl() {
        return text("eula_url");
    }

    public String getTosUrl() {
        return text("tos_url");
    }

    public String getAgreeButton() {
        return text("agree_button");
    }

    public String getDisagreeButton() {
        return text("disagree_button");
    }

    public String getOkButton() {
        return text("ok_button");
    }

    public String getBackButton() {
        return text("back_button");
    }

    public String getButtonMode() {
        return text("button_mode");
    }
}
