/*
 * Being a class rather than an interface, it lets a listener override only the callbacks it needs
 * and inherit empty bodies for the rest. The parameters match the Activity methods of the same
 * names.
 */
package com.ad.wrapper;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The host activity's lifecycle calls, as ActivityLifecycle hands them on. Each does nothing
 * unless overridden.
 */
public abstract class ActivityLifecycleListener {

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onBackPressed() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
