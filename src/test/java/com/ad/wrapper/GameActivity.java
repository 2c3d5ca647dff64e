package com.ad.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ad.dummywrapper.DummyWrapper;
import com.ad.hardpromo.HardPromo;

/**
 * A game's own activity as another game writes it: it hands the keys JSON from its intent and its
 * modules to Wrapper.create and forwards every lifecycle call.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Wrapper.create(this, getIntent().getStringExtra("keys"), HardPromo.class, DummyWrapper.class);
        ActivityLifecycle.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycle.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLifecycle.onResume(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Rx.publish("activity_on_attached_to_window", "Wrapper", "value", this);
    }

    @Override
    protected void onPause() {
        ActivityLifecycle.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        ActivityLifecycle.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycle.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityLifecycle.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActivityLifecycle.onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycle.onBackPressed(this);
        super.onBackPressed();
    }
}
