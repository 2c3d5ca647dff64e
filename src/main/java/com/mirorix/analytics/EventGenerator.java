/*
 * Static fan-out hub for analytics: listeners are registered in a shared set, and each generate
 * method calls the matching callback on every registered listener, in registration order, with its
 * arguments passed through unchanged. All generate methods are static synchronized and add and
 * remove lock the same class monitor, so registration cannot change from another thread while a
 * dispatch loop iterates. Only the two generateLogEvent overloads filter by name; every other
 * event reaches all listeners. Callbacks must not add or remove listeners, because they run on the
 * iterating thread, already hold the lock and would change the set mid-loop.
 */
package com.mirorix.analytics;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class EventGenerator {
    public static final String FIELD_TARGET = "target";

    public static final String FIELD_INAPP_ITEM_ID = "inapp_item_id";

    public static final String FIELD_RESULT = "result";

    public static final String FIELD_VOLUME = "volume";

    public static final String FIELD_NAME = "name";

    public static final String FIELD_MODE = "mode";

    // Log events whose names start with one of these prefixes are not forwarded
    private static final String[] excludeEventFromCustom = {

            "video_show"
    };

    /**
     * LinkedHashSet keeps registration order and ignores a second add of the same listener; the
     * synchronized wrapper covers single calls only, so iteration depends on the class lock.
     */
    private static Set<EventsListener> eventsListeners = Collections.synchronizedSet(new LinkedHashSet<EventsListener>());

    public static void addAnalyticsListener(EventsListener eventsListener) {
        // Nulls are dropped here, so dispatch loops never call through a null listener.
        if (eventsListener != null) {
            synchronized(EventGenerator.class) {
                eventsListeners.add(eventsListener);
            }
        }
    }

    public static void removeAnalyticsListener(EventsListener eventsListener) {
        // Removing a listener that was never added leaves the set unchanged.
        if (eventsListener != null) {
            synchronized(EventGenerator.class) {
                eventsListeners.remove(eventsListener);
            }
        }
    }

    /**
     * With listeners A then B registered, generateButtonClickEvent("play") calls A then B; an
     * exception thrown by A propagates to the caller and B never receives the event.
     */
    public static synchronized void generateButtonClickEvent(String target) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateButtonClickEvent(target);
        }

    }

    /**
     * volume is forwarded as given, with no range check.
     */
    public static synchronized void generateStartSceneEvent(int volume, String sceneName) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateStartSceneEvent(volume, sceneName);
        }

    }

    public static synchronized void generateStartLevelEvent(String levelName, String mode) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateStartLevelEvent(levelName, mode);
        }

    }

    public static synchronized void generateWinLevelEvent(String levelName, String mode) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateWinLevelEvent(levelName, mode);
        }

    }

    public static synchronized void generateInAppShopButtonClickEvent() {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateInAppShopButtonClickEvent();
        }

    }

    /**
     * The price stays a String; nothing here parses or validates it.
     */
    public static synchronized void generateInAppItemButtonClickEvent(String inAppItemID, String inAppPrice) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateInAppItemButtonClickEvent(inAppItemID, inAppPrice);
        }

    }

    public static synchronized void generateInAppPurchaseCompletedEvent(String inAppItemID) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateInAppPurchaseCompletedEvent(inAppItemID);
        }

    }

    public static synchronized void generateInAppPurchaseFailedEvent(String inAppItemID) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateInAppPurchaseFailedEvent(inAppItemID);
        }

    }

    public static synchronized void generateInAppPurchaseCanceledEvent(String inAppItemID) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateInAppPurchaseCanceledEvent(inAppItemID);
        }

    }

    /**
     * amount is forwarded unchecked, so zero or negative values reach listeners as they are.
     */
    public static synchronized void generateLootAppendEvent(String currency, int amount) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateLootAppendEvent(currency, amount);
        }

    }

    public static synchronized void generateLootConsumeEvent(String currency, String itemID, int amount) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateLootConsumeEvent(currency, itemID, amount);
        }

    }

    public static synchronized void generateLevelLoseEvent(String levelName, String mode) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateLevelLoseEvent(levelName, mode);
        }

    }

    public static synchronized void generateAppStartEvent(String currentVersion) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateAppStartEvent(currentVersion);
        }

    }

    public static synchronized void generateAppInstallEvent() {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateAppInstallEvent();
        }

    }

    public static synchronized void generateGameOverEvent(String result) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateGameOverEvent(result);
        }

    }

    public static synchronized void generateInAppPurchaseRefundedEvent(String inAppItemID) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateInAppPurchaseRefundedEvent(inAppItemID);
        }

    }

    /**
     * Carries only a success flag, with no item ID.
     */
    public static synchronized void generateInAppPurchaseRestoredEvent(boolean success) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateInAppPurchaseRestoredEvent(success);
        }

    }

    /**
     * The prefix check drops the whole event for every listener: "video_show_end" starts with
     * "video_show" and is discarded, while "show_video" passes. A null name throws
     * NullPointerException at startsWith.
     */
    public static synchronized void generateLogEvent(String name) {
        for (String item : excludeEventFromCustom) {
            if (name.startsWith(item)) {
                return;
            }
        }

        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateLogEvent(name);
        }

    }

    /**
     * Same prefix filter as the single-argument overload; the one parameters map object goes to
     * every listener, so changes one listener makes are seen by the next.
     */
    public static synchronized void generateLogEvent(String name, Map<String, String> parameters) {
        for (String item : excludeEventFromCustom) {
            if (name.startsWith(item)) {
                return;
            }
        }

        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateLogEvent(name, parameters);
        }

    }

    /**
     * Timed events skip the prefix filter, so a "video_show" timed event is still forwarded.
     */
    public static synchronized void generateLogTimedEvent(String name) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateLogTimedEvent(name);
        }

    }

    public static synchronized void generateLogTimedEvent(String name, Map<String, String> parameters) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateLogTimedEvent(name, parameters);
        }

    }

    /**
     * Ending a timed event is not filtered either, and nothing here checks that a matching start
     * was sent.
     */
    public static synchronized void generateEndTimedEvent(String name) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateEndTimedEvent(name);
        }

    }

    /**
     * The same data map object is shared by all listeners in turn.
     */
    public static synchronized void generateSetCustomData(Map<String, String> data) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onGenerateSetCustomData(data);
        }

    }
}
