/*
 * Holds the shared bus statically, so init must run before showInnerInApp, which would otherwise
 * fail on a null bus. Each request is an insertion-ordered map with id and sender keys.
 */
package com.mirorix.events;

import java.util.LinkedHashMap;
import java.util.Map;

import rx.subjects.SerializedSubject;

/**
 * Requests from the SDK to the game, put on the ad bus that Wrapper hands to init.
 */
public final class Event {

    public static final String SHOW_INNER_INAPP = "show_inner_inapp";

    /**
     * Replaced on each init; the last bus given wins.
     */
    private static SerializedSubject<Map<String, Object>, Map<String, Object>> bus;

    private Event() {
    }

    public static void init(SerializedSubject<Map<String, Object>, Map<String, Object>> events) {
        bus = events;
    }

    /**
     * Asks the game to show its own in-app offer.
     */
    public static void showInnerInApp() {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("id", SHOW_INNER_INAPP);
        event.put("sender", "Event");
        bus.onNext(event);
    }
}
