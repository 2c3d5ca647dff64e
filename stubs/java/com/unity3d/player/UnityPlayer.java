/*
 * Gives UnityPlayerActivity an empty view to host; unlike Unity's player, nothing here loads or
 * renders a game.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Stands in for the Unity engine's player, which is not rebuilt here: a plain empty view with the
 * calls UnityPlayerActivity makes on it. Lifecycle calls do nothing and no input is handled.
 */
public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    public void start() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void destroy() {
    }

    public void newIntent(Intent intent) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public boolean injectEvent(KeyEvent event) {
        return false;
    }

    public boolean injectEvent(MotionEvent event) {
        return false;
    }

    public void lowMemory() {
    }

    public void configurationChanged(Configuration newConfig) {
    }
}
