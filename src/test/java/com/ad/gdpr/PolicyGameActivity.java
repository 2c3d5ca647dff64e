package com.ad.gdpr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ad.wrapper.ActivityLifecycle;
import com.ad.wrapper.Wrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A game's activity with the privacy module only: it hands the keys JSON from its intent to
 * Wrapper.create and forwards its creation and resume.
 */
public class PolicyGameActivity extends Activity {

    /** The app's privacy keys (UnityPlayerActivity's keys JSON). */
    public static final String KEYS = "{\"inner_id\":\"android.YOUR_APP_ID.google-play\",\"platform\":\"android\",\"versions\":{\"gdpr\":\"2.0.0\"},"
            + "\"gdpr_support\":\"default\",\"auth_gdpr\":false,\"public_api_key\":\"YOUR_PUBLIC_API_KEY\","
            + "\"main_privacy_domain\":\"https://privacy0.gamestudio.example/api/v3/privacy/\","
            + "\"reserve_privacy_domain\":\"https://privacy1.gamestudio.example/api/v3/privacy/\"}";

    public static PolicyGameActivity start(String keys) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PolicyGameActivity.class).putExtra("keys", keys);
        return Robolectric.buildActivity(PolicyGameActivity.class, intent).setup().get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Wrapper.create(this, getIntent().getStringExtra("keys"), GDPRHandler.class);
        ActivityLifecycle.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLifecycle.onResume(this);
    }
}
