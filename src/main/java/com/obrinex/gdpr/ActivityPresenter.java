/*
 * startActivity is posted to the UI thread, while the intent is built on the calling thread.
 */
package com.obrinex.gdpr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obrinex.gdpr.activity.GDPRBaseActivity;

/**
 * Opens GDPRBaseActivity from the given activity, on its main thread, with the extras under
 * "bundle".
 */
final class ActivityPresenter implements Presenter {

    private final Activity activity;

    ActivityPresenter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void showPrivacyContent(Bundle extras) {
        Intent intent = new Intent(activity, GDPRBaseActivity.class);
        // The extras are nested as a single Bundle under "bundle", so the opened screen must read
        // them from there.
        intent.putExtra("bundle", extras);
        activity.runOnUiThread(() -> activity.startActivity(intent));
    }
}
