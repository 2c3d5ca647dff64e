/*
 * Empty ComponentCallbacks implementation: configuration changes and low-memory signals reach it
 * and are ignored.
 */
package com.obrinex.rxbase;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

/**
 * Registered with the application as its ComponentCallbacks; the framework acts on neither call.
 */
public final class ComponentCallback implements ComponentCallbacks {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
