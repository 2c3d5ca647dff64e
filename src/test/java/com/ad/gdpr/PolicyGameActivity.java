/*
 * Test game activity whose only module is GDPRHandler, with a helper that starts it with the given
 * keys and returns it.
 */
package com.ad.gdpr;

import android.content.Intent;

import com.ad.wrapper.Wrapper;

import device.Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A game's activity with the privacy module only.
 */
public class PolicyGameActivity extends Device.Game {

    /** The app's privacy keys (UnityPlayerActivity's keys JSON). */
    public static final String KEYS = "{\"inner_id\":\"android.YOUR_APP_ID.google-play\",\"platform\":\"android\",\"versions\":{\"gdpr\":\"2.0.0\"},"
            + "\"gdpr_support\":\"default\",\"auth_gdpr\":false,\"public_api_key\":\"YOUR_PUBLIC_API_KEY\","
            + "\"main_privacy_domain\":\"https://privacy0.gamestudio.example/api/v3/privacy/\","
            + "\"reserve_privacy_domain\":\"https://privacy1.gamestudio.example/api/v3/privacy/\"}";

    /**
     * setup drives the activity through create, start, resume and becoming visible before it is
     * returned.
     */
    public static PolicyGameActivity start(String keys) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PolicyGameActivity.class).putExtra("keys", keys);
        return Robolectric.buildActivity(PolicyGameActivity.class, intent).setup().get();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Class<? extends Wrapper>[] modules() {
        // The raw array creation is why the unchecked warning is suppressed.
        return new Class[]{GDPRHandler.class};
    }
}
