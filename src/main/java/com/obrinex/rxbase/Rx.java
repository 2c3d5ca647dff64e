/*
 * Every event goes into one shared PublishSubject, and subscribers are routed by comparing each
 * map's ID with the requested id, while a counter per id tracks live subscriptions. publish reads
 * that counter to decide whether an event is also copied to the replaying missed stream.
 * Subscriptions are made on the computation scheduler, and the main-thread variants then move
 * delivery to the UI thread.
 */
package com.obrinex.rxbase;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

/**
 * The framework's own event bus, separate from com.ad.wrapper.Rx but with its payload rules: each
 * event is a map holding ID, SENDER and the published key/value pairs, a lone trailing value
 * stored under VALUE. An event published while nothing subscribes its id is also kept for the
 * subscribers of MISSED_EVENT, which get every such map, with its own id, even if they subscribe
 * later.
 */
public final class Rx {

    public static final String ID = "id";
    public static final String SENDER = "sender";
    public static final String VALUE = "value";
    public static final String MISSED_EVENT = "missed_event";

    private static final Subject<Map<String, Object>> events = PublishSubject.<Map<String, Object>>create().toSerialized();
    private static final Subject<Map<String, Object>> missed = ReplaySubject.<Map<String, Object>>create().toSerialized();
    /**
     * Live subscription count per id; entries are created on first use and never removed, so an id
     * that has lost all its subscribers stays at zero.
     */
    private static final Map<String, AtomicInteger> subscribers = new ConcurrentHashMap<>();

    private Rx() {
    }

    private static AtomicInteger subscribers(String id) {
        return subscribers.computeIfAbsent(id, key -> new AtomicInteger());
    }

    private static Observable<Map<String, Object>> subscribeInternal(final String id) {
        // doOnSubscribe sits above subscribeOn, so the counter rises only when the computation
        // thread performs the subscription, not when subscribe returns. A publish in between
        // counts as missed, and the new subscriber does not see it, so callers let things settle
        // first. doFinally lowers the counter on dispose, completion or error.
        return (id.equals(MISSED_EVENT) ? missed : events.filter(m -> m.get(ID).equals(id)))
                .doOnSubscribe(d -> subscribers(id).incrementAndGet())
                .doFinally(() -> subscribers(id).decrementAndGet())
                .subscribeOn(Schedulers.computation());
    }

    /**
     * An event with no VALUE entry, or a VALUE of another type, ends the subscription with an error.
     */
    private static <T> Observable<T> subscribeValue(final String id, final Class<T> clazz) {
        return subscribeInternal(id).map(m -> m.get(VALUE)).cast(clazz);
    }

    public static Observable<Map<String, Object>> subscribe(final String id) {
        return subscribeInternal(id).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> Observable<T> subscribe(final String id, final Class<T> clazz) {
        return subscribeValue(id, clazz).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * No observeOn: handlers run on the publishing thread and must not touch views.
     */
    public static Observable<Map<String, Object>> subscribeOnComputation(final String id) {
        return subscribeInternal(id);
    }

    /**
     * Values are taken in pairs (key, value); a single trailing value is stored under VALUE. Null
     * entries are kept as they are.
     */
    private static Map<String, Object> makeEvent(final String id, final String sender, final Object... values) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put(ID, id);
        event.put(SENDER, sender);
        // Example: values ("k", 1, "v") store k=1 and then VALUE="v". A key that is not a String
        // throws ClassCastException, and a key named id or sender overwrites those entries.
        for (int i = 0; i < values.length; i += 2) {
            if (i + 1 == values.length) {
                event.put(VALUE, values[i]);
            } else {
                event.put((String) values[i], values[i + 1]);
            }
        }
        return event;
    }

    public static void publish(final String id, final String sender, final Object... values) {
        Map<String, Object> event = makeEvent(id, sender, values);
        // The count is read before delivery, so an event with no subscriber is copied to missed
        // first and is still sent to events, where nobody receives it.
        if (subscribers(id).get() == 0) {
            missed.onNext(event);
        }
        events.onNext(event);
    }
}
