/*
 * Collects analytics events from the app's Rx topics and from direct log calls into one shared
 * replay buffer, turns each into a JSON event record with session, device and app fields, and
 * saves it in event storage under the current block id. All streams are static and wired once in
 * the static initializer, so every Session instance feeds the same pipeline. Events are formatted
 * only after the init flag, an ad status, the app JSON, the app config and at least one event have
 * each emitted; earlier events wait in the buffer and are replayed then. Every 15 seconds,
 * starting at once, a fresh UUID becomes the block id and an OldBlocksSender is handed all stored
 * block ids, but only after the policy has been accepted.
 */
package com.obrinex.bemetrics;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.obrinex.analytics.AdStatus;
import com.obrinex.rxbase.Rx;
import com.mirorix.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.ReplaySubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Session {
    static final String TAG = "bemetrics-session";
    static final String FIELD_EVENT_NAME = "Event";
    static final String BEMETRICS = "bemetrics";
    /**
     * Period of the send timer in milliseconds; startWith(0L) also makes the timer fire once at
     * start.
     */
    static final long DEFAULT_INTERVAL_BETWEEN_REQUESTS = 15000; //ms

    /**
     * Causes already appended by getStackTrace; a cause found here is not printed again, which
     * ends cyclic cause chains.
     */
    private List<Throwable> causeList = new ArrayList<>();
    private Context context;
    private static GeneralEventsParameters generalEventsParameters;
    /**
     * Receives one sender per timer tick from sendEvent; the pipeline skips the first one and
     * gives each later one all stored block ids once the policy is accepted.
     */
    private static BehaviorSubject<OldBlocksSender> oldBlocksSender = BehaviorSubject.create();
    /**
     * Formatted event JSON strings; the storage writer skips the default empty string and saves
     * each later string under the current requestId.
     */
    private static BehaviorSubject<String> eventsWriter = BehaviorSubject.createDefault("");
    /**
     * Buffer of (event name, properties) pairs from both the Rx topics and the logEvent methods.
     * The argument is a capacity hint, not a size limit, so every pair is kept; the formatting
     * pipeline subscribes through switchMap once its start conditions hold, and then gets all
     * earlier pairs before live ones.
     */
    private static ReplaySubject<Pair<String, Map<String, Object>>> logEventBehavior = ReplaySubject.create(100);
    /**
     * Session id in seconds from GeneralEventsParameters; 0 until a Session is built, reset by
     * each constructor and again when the formatting pipeline first starts.
     */
    private static BehaviorSubject<Long> sid = BehaviorSubject.createDefault(0L);
    /**
     * True while the latest ad status is "nothing"; written into each event as disable_ad.
     */
    private static BehaviorSubject<Boolean> disableAd = BehaviorSubject.createDefault(false);
    /**
     * Latches to true once the policy subject given to a constructor emits true; nothing here sets
     * it back to false.
     */
    private static BehaviorSubject<Boolean> policyAccepted = BehaviorSubject.createDefault(false);
    /**
     * Current block id, a UUID string replaced on each timer tick; the storage writer and
     * sendEvent read its latest value with take(1) and wait if none exists yet.
     */
    private static BehaviorSubject<String> requestId = BehaviorSubject.create();
    /**
     * Latest ad status string; the formatting pipeline waits for its first value, and each event
     * copies it as ad_status.
     */
    private static BehaviorSubject<String> adStatusValue = BehaviorSubject.create();


    /**
     * Sets the shared parameters and session id that makeEventString reads; the context is kept
     * only for getContext.
     */
    public Session(Context context, BehaviorSubject<Boolean> bsAgreedWithPolicy) {
        this.context = context;
        generalEventsParameters = GeneralEventsParameters.getInstance(context);
        sid.onNext(GeneralEventsParameters.getSystemTimeInSeconds());
        Log.d(TAG, "new session " + sid);

        // Only true values pass, so a later false from the caller leaves policyAccepted true.
        bsAgreedWithPolicy
                .filter(isTrue -> isTrue)
                .subscribe(aBoolean -> policyAccepted.onNext(aBoolean));
    }


    /**
     * Emits one new random UUID string per call; flatMap uses it to give each timer tick its own
     * block id.
     */
    private static Observable<String> generateBlockId() {
        return Observable
                .just(UUID.randomUUID())
                .map(UUID::toString);
    }

    static {

        /**
         * Обычные логи
         */
        Observable.mergeArray(
                Rx.subscribe("analytic_system_event"),
                Rx.subscribe("missed_event").filter(stringObjectHashMap -> stringObjectHashMap.get("id").equals("analytic_system_event")),

                Rx.subscribe("analytic_log_event"),
                Rx.subscribe("missed_event").filter(stringObjectHashMap -> stringObjectHashMap.get("id").equals("analytic_log_event")),

                Rx.subscribe("analytic_tech_event"),
                Rx.subscribe("missed_event").filter(stringObjectHashMap -> stringObjectHashMap.get("id").equals("analytic_tech_event"))
        )
                .filter(stringObjectHashMap -> !stringObjectHashMap.get("event_name").equals(Event.APP_START_SYS.getName()))
                .filter(stringObjectHashMap -> !stringObjectHashMap.get("event_name").equals(Event.APP_INSTALL_SYS.getName()))
                .filter(stringObjectHashMap -> !stringObjectHashMap.get("event_name").equals(Event.APP_HIDE_SYS.getName()) )
                .map(Session::makeMap)
                .subscribe(pair -> logEventBehavior.onNext(pair),
                       err -> { throw new OnErrorNotImplementedException(err);});

        // Timed events get no name filtering and go into the same buffer as plain events.
        Observable.merge(
                Rx.subscribe("analytic_log_timed_event"),
                Rx.subscribe("missed_event").filter(map -> map.get("id").equals("analytic_log_timed_event"))
        )
                .map(Session::makeMap)
                .subscribe(pair -> logEventBehavior.onNext(pair),
                        err -> { throw new OnErrorNotImplementedException(err);});

        // Ad events pass unfiltered, custom events only when their "analytic" key equals
        // BEMETRICS; redelivered "missed_event" maps must match both the topic id and that key.
        Observable.merge(
                Rx.subscribe("analytic_ad_event"),
                Rx.subscribe("missed_event").filter(map -> map.get("id").equals("analytic_ad_event")),
                Rx.subscribe("analytic_custom_event").filter(map -> map.get("analytic").equals(BEMETRICS)),
                Rx.subscribe("missed_event").filter(map -> map.get("id").equals("analytic_custom_event")).filter(map -> map.get("analytic").equals(BEMETRICS))
        )
                .map(Session::makeMap)
                .subscribe(pair -> logEventBehavior.onNext(pair),
                        err -> { throw new OnErrorNotImplementedException(err);});

        /**
         * Ошибки
         */
        Observable.merge(
                Rx.subscribe("analytic_error_event"),
                Rx.subscribe("missed_event").filter(stringObjectHashMap -> stringObjectHashMap.get("id").equals("analytic_error_event"))
        )
        .map(Session::makeMap)
        .subscribe(pair -> logEventBehavior.onNext(pair),
                err -> { throw new OnErrorNotImplementedException(err);});

        /**
         * Отправка логов
         */
        Observable.interval(DEFAULT_INTERVAL_BETWEEN_REQUESTS, TimeUnit.MILLISECONDS)
                .startWith(0L)
                .doOnNext(s -> Logger.v(TAG, "generateBlockId " + s + " " + Thread.currentThread().getName()))
                .flatMap(s -> generateBlockId())
                .doOnNext(s -> requestId.onNext(s))
                .doOnNext(l -> sendEvent())
                .doOnError(err -> Logger.e(TAG, err.getMessage()))
                .subscribe(requestId -> Logger.d(TAG, "start send oldBlock"),
                        err -> err.printStackTrace());

        /**
         * Формирование событий
         */
        Observable.zip(
                BeMetrics.eventParamsInit,
                adStatusValue,
                logEventBehavior,
                BeMetrics.appJson,
                BeMetrics.appConfig,
                (aBoolean, adStatus, pair, json, config) -> pair)
                .take(1)
                .doOnNext(o -> sid.onNext(GeneralEventsParameters.getSystemTimeInSeconds()))
                .switchMap(value -> logEventBehavior)
                .doOnNext(pair -> Logger.d("logevent", pair.first))
                .map(Session::makeEventProperties)
                .map(Session::makeEventString)
                .subscribe(string -> eventsWriter.onNext(string),
                        err -> { throw new OnErrorNotImplementedException(err);});

        /**
         * Отправка старых блоков
         */
        oldBlocksSender.skip(1)
                .withLatestFrom(policyAccepted.filter(Boolean::booleanValue).take(1),
                    (sender, accepted) -> sender)
                .filter(sender -> !BeMetrics.eventsStorage.readBlocksIds().isEmpty())
                .doOnNext(sender -> sender.send(BeMetrics.eventsStorage.readBlocksIds()))
                .doOnNext(sender -> Logger.d(TAG, "try send old blocks. current: " +
                        (requestId.hasValue() ? requestId.getValue() : null)))
                .subscribe();


        /**
         * Запись в хранилище
         */
        eventsWriter.skip(1)
                .flatMap(s -> requestId.take(1).doOnNext(key -> BeMetrics.eventsStorage.save(key, s)).map(s1 -> s))
                .subscribe(s -> Logger.d(TAG, s));

    }

    /**
     * Waits for the first activity, then the current block id, and emits an OldBlocksSender built
     * from both. It runs on every timer tick right after requestId is updated, so the sender
     * carries the newly generated id.
     */
    static void sendEvent() {
        BeMetrics.getActivity()
                .take(1)
                .flatMap(activity -> requestId
                        .take(1)
                        .doOnNext(blockId -> oldBlocksSender.onNext(new OldBlocksSender(activity, blockId))))
                .subscribe(s -> Logger.d(TAG, "oldBlocksSender handl"),
                        err -> Logger.e(TAG, err.getMessage()));
    }

    /**
     * Turns a bus map into a pair of its "event_name" and a copy of its "map" entry; a missing map
     * gives an empty property map, so later steps get non-null properties for bus events.
     */
    static Pair<String, Map<String, Object>> makeMap(Map<String, Object> hashMap) {
        String event_name = (String) hashMap.get("event_name");
        HashMap<String, Object> map = (HashMap<String, Object>) hashMap.get("map");
        Map<String, Object> values = new HashMap<>();
        if (map != null)
            values.putAll(map);
        return Pair.create(event_name, values);
    }

    /**
     * Turns the property map into a JSON array of {name, type, value} objects; a null map gives an
     * empty array, as happens for logEvent(name) and the app lifecycle methods.
     */
    static Pair<String, JSONArray> makeEventProperties(Pair<String, Map<String, Object>> pair) {

        JSONArray event_properties = new JSONArray();
        if (pair.first.equals("analytic_error_event")) {
            event_properties = new JSONArray();
        }

        if (pair.second != null) {
            for (Map.Entry<String, Object> entry : pair.second.entrySet()) {
                JSONObject property = new JSONObject();
                try {
                    property.put("name", entry.getKey());
                    String type = "string";
                    // Booleans are sent as numbers: true becomes 1, false becomes 0.
                    Object value = entry.getValue() instanceof Boolean ? (((Boolean) entry.getValue()) ? 1 : 0) : entry.getValue();
                    try {
                        // The type comes from the value's class name: for an Integer, "class
                        // java.lang.Integer" splits to "Integer", maps to INTEGER and gives "int".
                        // A class not listed in Type, or a null value, throws here and the type
                        // stays "string".
                        String[] ss = entry.getValue().getClass().toString().split("\\.");
                        type = Type.valueOf(ss[ss.length - 1].toUpperCase(Locale.ROOT)).type;
                    } catch (Exception e) {
                        Logger.d(TAG, e.getMessage());
                    }
                    property.put("type", type);

                    // Each value is written as a string, so 3.5 becomes "3.5" with type "float",
                    // and a null value becomes "null".
                    property.put("value", "" + value);
                    event_properties.put(property);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.d(TAG, e.getStackTrace().toString());
                }
            }
        }
        return Pair.create(pair.first, event_properties);
    }

    /**
     * Builds the final event JSON from the name and properties plus session, device, app and ad
     * fields.
     */
    static String makeEventString(Pair<String, JSONArray> pair) {
        // Raises the shared counter before reading it back for sequence_number, so each event's
        // number is one more than the previous event's.
        BeMetrics.numberEvents.onNext(BeMetrics.numberEvents.getValue() + 1);
        JSONObject params = new JSONObject();
        boolean custom = true;
        try {
            // A name matching an Event constant, such as "app_start_sys" for APP_START_SYS, takes
            // that constant's flag, and every listed constant has false; any other name makes
            // valueOf throw and the event is marked custom.
            custom = Event.valueOf(pair.first.toUpperCase(Locale.ROOT)).getIsCustom();
        } catch (Exception e) {
            custom = true;
        }

        Logger.d(TAG, "\n MAKE EVENT STRING");

        try {
            // If any put throws, the fields after it are skipped and the partial object is still
            // returned.
            params.put("session_id", sid.getValue());
            params.put("event_name", pair.first);
            params.put("event_properties", pair.second);
            params.put("timestamp", GeneralEventsParameters.getSystemTimeInSeconds());
            params.put("sequence_number", BeMetrics.numberEvents.getValue());
            params.put("device_manufacturer",generalEventsParameters.getManufacture());
            params.put("device_model", generalEventsParameters.getModel());
            params.put("os_name", generalEventsParameters.getOS());
            params.put("platform", BeMetrics.getPlatform());
            params.put("config_group_id", BeMetrics.getConfigGroupId());
            params.put("os_version", generalEventsParameters.getOSVersion());
            params.put("country", generalEventsParameters.getCountry());
            params.put("language", generalEventsParameters.getLocale());
            params.put("timezone_offset", generalEventsParameters.getTimezoneOffset());
            params.put("connection_type", GeneralEventsParameters.getConnectionType());
            params.put("timezone", generalEventsParameters.getTimezoneId());
            params.put("carrier_name", generalEventsParameters.getCarrierName());
            params.put("device_id", generalEventsParameters.getDeviceId());
            params.put("device_name", generalEventsParameters.getDeviceName());
            params.put("device_idfv", generalEventsParameters.getAndroidId());
            params.put("device_idfa", generalEventsParameters.getGaidId());
            params.put("screen_height", generalEventsParameters.getScreenHeight());
            params.put("screen_width", generalEventsParameters.getScreenWidth());
            params.put("bundle_id", generalEventsParameters.getBundle());
            params.put("inner_id", BeMetrics.getInnerId());
            params.put("version_name", BeMetrics.getMarketVersion());
            params.put("technical_version", BeMetrics.getTechVersion());
            params.put("library", BeMetrics.library.getValue().toString());
            params.put("disable_ad", disableAd.getValue());
            params.put("ad_status", adStatusValue.getValue());
            params.put("custom", custom);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }
    /**
     * Counts frames shared at the tail of both traces, walking back from the ends. Current [a, b,
     * c, d] against parent [x, c, d] matches d and c, then stops at b versus x, giving 2.
     */
    private static int countDuplicates(StackTraceElement[] currentTrace, StackTraceElement[] parentTrace) {
        int duplicates = 0;
        int parentIndex = parentTrace.length;
        int currentIndex = currentTrace.length;
        while (--currentIndex >= 0 && --parentIndex >= 0) {
            StackTraceElement parentFrame = parentTrace[parentIndex];
            StackTraceElement currentFrame = currentTrace[currentIndex];
            if (parentFrame.equals(currentFrame)) {
                duplicates++;
            } else {
                break;
            }
        }
        return duplicates;
    }

    /**
     * Subscribes to the ad status stream; each value updates disableAd first and then
     * adStatusValue, so an event formatted afterwards reads both from the same status.
     */
    public static void setAdStatusBS(AdStatus adStatus) {
        adStatus.getAdStatus()
                .doOnNext(s -> sendDisableAd(s))
                .subscribe(s -> adStatusValue.onNext(s));
    }

    private static void sendDisableAd(String s) {
        if (s.equals("nothing")) {
            disableAd.onNext(true);
        } else {
            disableAd.onNext(false);
        }
    }


    /**
     * Built-in system events: the name is the string sent, and isCustom feeds the custom field.
     * makeEventString finds a constant by upper-casing the event name.
     */
    public enum Event {
        APP_INSTALL_SYS("app_install_sys", false),
        APP_START_SYS("app_start_sys", false),
        APP_HIDE_SYS("app_hide_sys", false),
        ADS_SHOW_SYS("ads_show_sys", false),
        ADS_CLICK_SYS("ads_click_sys", false),
        ADS_CLOSE_SYS("ads_close_sys", false),
        REWARD_SHOW_SYS("reward_show_sys", false),
        REWARD_CLICK_SYS("reward_click_sys", false),
        REWARD_CLOSE_SYS("reward_close_sys", false),
        REWARD_COMPLETE_SYS("reward_complete_sys", false),
        POLICY_ACCEPT_SYS("policy_accept_sys", false),
        POLICY_REVOKE_SYS("policy_revoke_sys", false),
        APP_CRASH_SYS("app_crash_sys", false);


        private String name;
        private boolean isCustom = false;

        Event(String eventName, boolean isCustom) {
            this.name = eventName;
            this.isCustom = isCustom;
        }

        public String getName() {
            return name;
        }
        public boolean getIsCustom() {
            return isCustom;
        }

    }

    /**
     * Maps boxed value class names to the type strings sent with event properties: integral and
     * boolean types give "int", char and string give "string", and floating types give "float".
     */
    public enum Type {
        BOOLEAN("int"),
        BYTE("int"),
        SHORT("int"),
        INTEGER("int"),
        LONG("int"),
        CHAR("string"),
        STRING("string"),
        FLOAT("float"),
        DOUBLE("float");

        private String type;

        Type(String type) {
            this.type = type;
        }

        /**
         * Converts a value to the form sent for this type; the cast assumes the value's class
         * matches the constant.
         */
        public Object convert(Object value) {
            switch (this) {
                case BOOLEAN:
                    return ((Boolean) value) ? 1 : 0;

                case SHORT:
                    return ((Short) value).intValue();

                case LONG:
                    // Longs outside the int range are clamped to its bounds, so 3000000000L gives
                    // Integer.MAX_VALUE.
                    return ((Long) value) > Integer.MAX_VALUE ? Integer.MAX_VALUE : (((Long) value) < Integer.MIN_VALUE ? Integer.MIN_VALUE : ((Long) value).intValue());

                case CHAR:
                    return value.toString();

                case STRING:
                    return value.toString();

                case DOUBLE:
                    return ((Double) value).floatValue();

                default:
                    return value;
            }
        }

    }

    public Context getContext() {
        return context;
    }

    /**
     * Reads the shared session id, so every instance returns the same value.
     */
    public Long getSid() {
        return sid.getValue();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    /**
     * Goes straight into the buffer without the topic filters, so names dropped on the plain-event
     * topics, such as app_start_sys, still pass here; properties may be null.
     */
    public void logEvent(String eventName, Map<String, Object> eventProperties) {
        logEventBehavior.onNext(Pair.create(eventName, eventProperties));
    }

    /**
     * Records no timing; it logs like logEvent with no properties.
     */
    public void logTimedEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logAppInstallEvent() {
        logEventBehavior.onNext(Pair.create(Event.APP_INSTALL_SYS.getName(), null));
    }

    public void logAppOpenEvent() {
        logEventBehavior.onNext(Pair.create(Event.APP_START_SYS.getName(), null));
    }

    public void logAppHideEvent() {logEventBehavior.onNext(Pair.create(Event.APP_HIDE_SYS.getName(), null)); }

    /**
     * Sends the thread description and the full cause chain as a single "stacktrace" string
     * property.
     */
    public void logAppCrashEvent(Thread thread, Throwable throwable) {
        String stacktrace = thread.toString() + "\n" + getStackTrace(throwable, new StringBuilder(), "", null);
        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("stacktrace", stacktrace);
        logEventBehavior.onNext(Pair.create(Event.APP_CRASH_SYS.getName(), eventProperties));
    }

    /**
     * Appends t and its trace in the layout of printStackTrace, then recurses into the cause with
     * this trace as caller, so frames the cause shares with its wrapper collapse into "... N
     * more".
     */
    private String getStackTrace(Throwable t, StringBuilder target, String prefix, StackTraceElement[] caller) {
        target.append(t.toString());
        target.append("\n");
        StackTraceElement[] currentTrace = t.getStackTrace();
        if (currentTrace != null) {
            int duplicates = 0;
            if (caller != null) {
                duplicates = countDuplicates(currentTrace, caller);
            }
            // Prints only the frames not shared with the caller; the shared tail is summed up
            // below.
            for (int i = 0; i < currentTrace.length - duplicates; i++) {
                target.append(prefix);
                target.append("\tat ");
                target.append(currentTrace[i].toString());
                target.append("\n");
            }
            if (duplicates > 0) {
                target.append(prefix);
                target.append("\t... ");
                target.append(duplicates);
                target.append(" more\n");
            }
        }
        Throwable cause = t.getCause();
        // Stops when there is no cause, when the cause is t itself, or when it is already in
        // causeList, which ends cyclic chains.
        if (cause != null && cause != t && !causeList.contains(cause)) {
            causeList.add(cause);
            target.append(prefix);
            target.append("Caused by: ");
            getStackTrace(cause, target, prefix, currentTrace);
        }
        return target.toString();
    }

}
