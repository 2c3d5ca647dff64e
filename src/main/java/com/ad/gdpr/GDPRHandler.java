/*
 * All of the wiring happens in a static initializer, once, when the class is first initialized.
 * zip pairs the first app_json with the first activity_on_create, whichever of the two comes
 * first, and take(1) drops later ones, so the framework is started at most once. Outbound policy
 * events pass through toAdBus unchanged. The two local show requests go inward under the
 * framework's ids, with TAG as their sender.
 */
package com.ad.gdpr;

import android.os.Bundle;
import android.util.Pair;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.obrinex.framework.Framework;
import com.obrinex.gdpr.GDPRManager;
import com.obrinex.rxbase.ActivityCallback;
import com.mirorix.utils.Logger;

import java.util.Map;

import org.json.JSONObject;

import rx.Observable;

/**
 * Bridge between the ad bus and the framework's privacy policy. On the first app_json (and the
 * first activity_on_create) it starts GDPRManager through Framework.init. Framework events
 * policy_ready, policy_accepted, policy_shown and policy_closed are re-published on the ad bus; the
 * ad bus's show_policy_content_local and show_register_policy_content_local reach the framework as
 * show_policy_content and show_register_policy_content.
 */
public class GDPRHandler extends Wrapper {

    private static final String TAG = "gdpr-handler";

    /**
     * The single module Framework.init creates; creating a generic array forces the unchecked
     * cast.
     */
    @SuppressWarnings("unchecked")
    static Class<? extends com.obrinex.rxbase.Wrapper>[] integrationClass = new Class[]{GDPRManager.class};

    static {
        // The framework takes the newest created activity it knows, so this module's own activity
        // is handed over before the framework starts.
        Observable.zip(
                Rx.subscribe("app_json", JSONObject.class).take(1),
                Rx.subscribeToLifecycle("activity_on_create").take(1),
                Pair::create)
                .doOnNext(pair -> new ActivityCallback().onActivityCreated(pair.second, new Bundle()))
                .subscribe(pair -> Framework.init(pair.first.toString(), integrationClass),
                        e -> Logger.e(TAG, "framework init error", e));

        // An RxJava 2 stream from the framework bus; an error in any of the four ends the
        // forwarding of all of them.
        io.reactivex.Observable.merge(
                com.obrinex.rxbase.Rx.subscribe("policy_ready"),
                com.obrinex.rxbase.Rx.subscribe("policy_accepted"),
                com.obrinex.rxbase.Rx.subscribe("policy_shown"),
                com.obrinex.rxbase.Rx.subscribe("policy_closed")
        ).subscribe(GDPRHandler::toAdBus, e -> Logger.e(TAG, "policy event error", e));

        // The content of the ad bus's message is ignored; only its arrival matters.
        Rx.subscribe("show_policy_content_local")
                .subscribe(m -> com.obrinex.rxbase.Rx.publish("show_policy_content", TAG));
        Rx.subscribe("show_register_policy_content_local")
                .subscribe(m -> com.obrinex.rxbase.Rx.publish("show_register_policy_content", TAG));
    }

    /**
     * Uses containsKey rather than a null check, so a VALUE key that holds null is still forwarded
     * through the three-argument publish.
     */
    private static void toAdBus(Map<String, Object> event) {
        String id = (String) event.get(Rx.ID);
        String sender = (String) event.get(Rx.SENDER);
        if (event.containsKey(Rx.VALUE)) {
            Rx.publish(id, sender, event.get(Rx.VALUE));
        } else {
            Rx.publish(id, sender);
        }
    }
}
