/*
 * Shows a full-screen policy dialog whose title, HTML body, link phrase and button labels come
 * from the "bundle" extra of the launching Intent, and reports the user's decision on the Rx event
 * bus. The key_link phrase in the body becomes a tappable span that opens GDPRRegisterActivity
 * with the policy URL. The agree, OK and disagree buttons and a "base_policy_accepted" bus event
 * all feed one PublishSubject, and only its first value is acted on. True publishes
 * "policy_accepted" and finishes; false publishes "policy_revoked" and ends the process.
 */
package com.obrinex.gdpr.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obrinex.gdpr.R;
import com.obrinex.rxbase.Rx;
import com.mirorix.utils.Strings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

public final class GDPRBaseActivity extends Activity {

    private static final String TAG = "GDPRContentActivity";
    String disAgreeButtonText;
    String okButtonText;
    String backButtonText;
    String agreeButtonText;
    private String buttonMode;
    /**
     * Static, so every instance shares it and each onCreate overwrites it; the link's click
     * handler reads it at click time, not at creation.
     */
    private static String typePolicy = "";
    /**
     * Single funnel for every decision: true means accept, false means revoke.
     */
    private PublishSubject<Boolean> accepted = PublishSubject.create();
    /**
     * Kept so onDestroy can drop the bus subscription; it is assigned in onCreate, so onDestroy
     * relies on onCreate having reached that point.
     */
    private Disposable basePolicyAccepted;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this stays ahead of the
        // layout call below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The theme is chosen by manufacturer before setContentView so that the layout styles and
        // the title_color attribute resolve against it.
        if (Build.MANUFACTURER.equals("Amazon")) {
            setTheme(R.style.Amazon);
        }else {
            setTheme(R.style.Google);
        }

        Bundle bundle = getIntent().getBundleExtra("bundle");

        // The Intent must carry the "bundle" extra, and the bundle must hold start_text and
        // key_link, because those are dereferenced below without checks.
        typePolicy = bundle.getString("type");

        // Null or empty labels fall back to fixed English defaults; the same pattern applies to
        // the three labels that follow.
        disAgreeButtonText = Strings.isStringEmptyOrNull(bundle.getString("disagree_button")) ? "Cancel" : bundle.getString("disagree_button");

        okButtonText = Strings.isStringEmptyOrNull(bundle.getString("ok_button")) ? "OK" : bundle.getString("ok_button");

        backButtonText = Strings.isStringEmptyOrNull(bundle.getString("back_button")) ? "Back" : bundle.getString("back_button");

        agreeButtonText = Strings.isStringEmptyOrNull(bundle.getString("agree_button")) ? "AGREE" : bundle.getString("agree_button");

        buttonMode = bundle.getString("button_mode");

        // A null, empty or "Single" mode picks the single layout and any other value picks the
        // full one; buttons missing from the chosen layout come back null from findViewById, which
        // is why each button is null-checked below.
        setContentView((Strings.isStringEmptyOrNull(buttonMode) || buttonMode.equals("Single")) ? R.layout.activity_gdpr_base_single : R.layout.activity_gdpr_base_full);
        setFinishOnTouchOutside(false);

        String startText = bundle.getString("start_text");
        final String privacyUrl = bundle.getString("privacy_url");
        // Spaces in the link phrase become non-breaking so it stays on one line, and startText
        // gets the same swap so the search below still finds the phrase.
        final String keyLink = bundle.getString("key_link").replace(' ', '\u00a0');
        startText = startText.replace(bundle.getString("key_link"), keyLink);
        String title = bundle.getString("title");
        // Html.fromHtml folds plain newlines into spaces, so they are turned into explicit breaks
        // first.
        startText = startText.replace("\n", "<br>");
        // The offset is taken in the rendered text, the same text contentSpannable is built from,
        // so spans land on the right characters; for "Read our <b>privacy policy</b>." this gives
        // 9 and 9+14=23, and if the phrase is missing it gives -1.
        int startLink = Html.fromHtml(startText).toString().indexOf(keyLink);
        int endLink = startLink + keyLink.length();
        TextView textView = findViewById(R.id.gdpr_activity_text);
        textView.setClickable(true);

        //for the Title
        Spannable titleSpannable = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(title + "<br><br>"));
        // The four spans cover the whole title, including the two trailing breaks that separate it
        // from the body.
        titleSpannable.setSpan(new ForegroundColorSpan(getTitleTextColor()), 0, titleSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, titleSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleSpannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, titleSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleSpannable.setSpan(new RelativeSizeSpan(1.25f), 0, titleSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        //for the body

        Spannable contentSpannable = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(startText));


        // Opens the page view with the URL, type and labels; no disagree label is passed, so for a
        // type other than "base" the page view falls back to "Cancel".
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.d("main", "link clicked");
                Bundle b = new Bundle();
                b.putString("privacy_url", privacyUrl);
                b.putString("type", typePolicy);
                b.putString("agree_button", agreeButtonText);
                b.putString("back_button", backButtonText);
                Intent intent = new Intent(GDPRBaseActivity.this, GDPRRegisterActivity.class);
                intent.putExtra("bundle", b);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#4184f3"));
                ds.setUnderlineText(true);
            }
        };
        textView.setGravity(Gravity.LEFT);
        int color = getTitleTextColor();
        // With startLink at -1 no link is attached and the body shows as plain text.
        if (startLink >= 0) {
            contentSpannable.setSpan(new ForegroundColorSpan(color), startLink, endLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentSpannable.setSpan(cs, startLink, endLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // concat keeps the spans of both parts in one styled text.
        textView.setText(TextUtils.concat(titleSpannable, contentSpannable));

        Button buttonRevoke = findViewById(R.id.policy_disagree_button);
        Button buttonAccept = findViewById(R.id.policy_agree_button);
        Button buttonOkay = findViewById(R.id.policy_okay_button);


        if (buttonOkay != null) {
            buttonOkay.setText(okButtonText);
            buttonOkay.setOnClickListener(v -> accepted.onNext(true));
        }


        if (buttonAccept != null) {
            buttonAccept.setText(agreeButtonText);
            buttonAccept.setOnClickListener(v -> accepted.onNext(true));
        }

        if (buttonRevoke != null) {
            buttonRevoke.setText(disAgreeButtonText);
            buttonRevoke.setOnClickListener(v -> accepted.onNext(false));
        }

        // The page view publishes this event when its agree button is pressed for any type other
        // than "register"; here it counts as agreement, and take(1) reacts only once.
        basePolicyAccepted = Rx.subscribe("base_policy_accepted", String.class)
                .take(1).subscribe(receive -> accepted.onNext(true));

        // take(1) sits after the publishing doOnNext steps, so only the first decision is
        // published and handled, and later button presses reach no subscriber.
        Observable.merge(accepted.filter(b -> b).doOnNext(v -> Rx.publish("policy_accepted", "GDPRContentActivity", "value", typePolicy)), accepted.filter(b -> !b).doOnNext(v ->
                Rx.publish("policy_revoked", "GDPRContentActivity", "value", typePolicy)))
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((b) -> {
                    // Agreement only closes this screen; refusal closes the task's activities and
                    // then ends the whole process.
                    if (b) {
                        finish();
                    } else {
                        finish();
                        finishAffinity();
                        System.exit(0);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

        setSensorOrientation();
    }

    /**
     * Locks to the sensor-driven form of the current orientation, so the screen can turn upside
     * down but cannot switch between portrait and landscape.
     */
    private void setSensorOrientation() {
        int rotation = getWindowManager().getDefaultDisplay()
                .getRotation();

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

    /**
     * Resolves title_color from the current theme, following references; data holds the colour int
     * when the attribute resolves to a colour value.
     */
    private int getTitleTextColor() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = this.getTheme();
        theme.resolveAttribute(R.attr.title_color, typedValue, true);
        return typedValue.data;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including the return from the page view, so "policy_shown" can be
        // published more than once per dialog.
        Rx.publish("policy_shown", "GDPRContentActivity");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the bus subscription so a later event cannot reach this finished screen.
        basePolicyAccepted.dispose();
        Rx.publish("policy_closed", "GDPRContentActivity");
    }


    /**
     * Left empty so the dialog can only be left through one of its buttons.
     */
    @Override
    public void onBackPressed() {

    }
}
