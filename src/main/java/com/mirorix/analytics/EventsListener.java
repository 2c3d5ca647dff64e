/*
 * A callback contract with one method per kind of analytics event. Each method takes the event's
 * data as plain strings, ints, a boolean or string maps. The implementation decides what to
 * forward and where.
 */
package com.mirorix.analytics;

import java.util.Map;

/**
 * Receives every call of EventGenerator, in the same form.
 */
public interface EventsListener {
    void onGenerateAppInstallEvent();

    void onGenerateAppStartEvent(String currentVersion);

    void onGenerateButtonClickEvent(String target);

    void onGenerateStartSceneEvent(int volume, String sceneName);

    void onGenerateStartLevelEvent(String levelName, String mode);

    void onGenerateWinLevelEvent(String levelName, String mode);

    void onGenerateInAppShopButtonClickEvent();

    void onGenerateInAppItemButtonClickEvent(String inAppItemID, String inAppPrice);

    void onGenerateInAppPurchaseCompletedEvent(String inAppItemID);

    void onGenerateInAppPurchaseFailedEvent(String inAppItemID);

    void onGenerateInAppPurchaseCanceledEvent(String inAppItemID);

    void onGenerateInAppPurchaseRefundedEvent(String inAppItemID);

    /**
     * Carries only whether the restore succeeded and no item id, unlike the other in-app purchase
     * callbacks.
     */
    void onGenerateInAppPurchaseRestoredEvent(boolean success);

    void onGenerateLootAppendEvent(String currency, int amount);

    void onGenerateLootConsumeEvent(String currency, String itemID, int amount);

    void onGenerateLevelLoseEvent(String levelName, String mode);

    void onGenerateGameOverEvent(String result);

    void onGenerateLogEvent(String name);

    /**
     * The one-argument overloads carry the same event with no parameters.
     */
    void onGenerateLogEvent(String name, Map<String, String> parameters);

    void onGenerateLogTimedEvent(String name);

    void onGenerateLogTimedEvent(String name, Map<String, String> parameters);

    void onGenerateEndTimedEvent(String name);

    void onGenerateSetCustomData(Map<String, String> data);
}
