/*
 * Shows the policy page at privacy_url in a WebView with an agree button and a back-or-cancel
 * button, taking its labels from the Intent's "bundle" extra. The "type" value decides the event
 * flow. For "register" it is a standalone screen that publishes shown, closed, accepted and
 * revoked events. For other types it is the detail page opened from GDPRBaseActivity's link:
 * agreement is published as "base_policy_accepted", which makes that dialog finish.
 */
package com.obrinex.gdpr.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.obrinex.gdpr.R;
import com.obrinex.rxbase.Rx;
import com.mirorix.utils.Strings;

public final class GDPRRegisterActivity extends Activity {
    String backOrCancelButtonText;
    String agreeButtonText;
    private static final String TAG = "GDPRContentActivity";
    /**
     * Static and overwritten by each onCreate; onStart, onDestroy and the click handlers read it,
     * and it must not be null because equals is called on it.
     */
    private static String typePolicy = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gdpr_register);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        String privacyUrl = bundle.getString("privacy_url");
        typePolicy = bundle.getString("type");
        // Type "base" shows the back label (default "Back"); every other type shows the disagree
        // label (default "Cancel").
        String backOrCancelKey = typePolicy.equals("base") ? "back_button" : "disagree_button";
        String backOrCancelValue = typePolicy.equals("base") ? "Back" : "Cancel";
        backOrCancelButtonText = Strings.isStringEmptyOrNull(bundle.getString(backOrCancelKey)) ? backOrCancelValue : bundle.getString(backOrCancelKey);
        agreeButtonText = Strings.isStringEmptyOrNull(bundle.getString("agree_button")) ? "AGREE" : bundle.getString("agree_button");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web content is turned on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        WebView webView = findViewById(R.id.gdpr_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(privacyUrl);
        // With a WebViewClient set, links tapped in the page load inside this WebView.
        webView.setWebViewClient(new WebViewClient());

        webView.setWebChromeClient(new WebChromeClient());

        Button buttonAccept = findViewById(R.id.policy_agree_button);

        buttonAccept.setText(agreeButtonText);
        buttonAccept.setOnClickListener(v -> {
            // Only "register" reports a final acceptance; other types hand the acceptance back to
            // GDPRBaseActivity through its bus subscription.
            if (typePolicy.equals("register"))
                Rx.publish("policy_accepted", "GDPRContentActivity", "value", typePolicy);
            else
                Rx.publish("base_policy_accepted", "GDPRContentActivity", "value", typePolicy);
            finish();
        });

        Button buttonBack = findViewById(R.id.back_policy_button);

        buttonBack.setText(backOrCancelButtonText);
        buttonBack.setOnClickListener(v -> {
            // For "base", this returns to the dialog without publishing anything; for any other
            // type it publishes a revocation and closes.
            if (typePolicy.equals("base"))
                super.onBackPressed();
            else {
                Rx.publish("policy_revoked", "GDPRContentActivity", "value", typePolicy);
                finish();
            }

        });
        setSensorOrientation();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only "register" publishes shown and closed, so opening the page from the base dialog
        // does not add a second pair of those events.
        if (typePolicy.equals("register"))
            Rx.publish("policy_shown", "GDPRContentActivity");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (typePolicy.equals("register"))
            Rx.publish("policy_closed", "GDPRContentActivity");
    }

    /**
     * Same rotation lock as the base dialog: 0 or 180 degrees locks to sensor portrait, 90 or 270
     * to sensor landscape.
     */
    private void setSensorOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        // lock to the sensor-driven variant of the current orientation
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;

            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;

            default:
                setRequestedOrientation(getRequestedOrientation());
                break;
        }
    }
}
