/*
 * Checks that the privacy policy can be reopened on request. After the startup prompt is drained,
 * show_policy_content_local makes the game start GDPRBaseActivity. Its link opens
 * GDPRRegisterActivity with the privacy page in a WebView, and agreeing there publishes
 * policy_accepted with base and also finishes the policy screen.
 */
package com.ad.gdpr;

import static com.ad.wrapper.BusTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.ad.wrapper.Rx;
import com.obrinex.gdpr.R;
import com.obrinex.gdpr.activity.GDPRBaseActivity;
import com.obrinex.gdpr.activity.GDPRRegisterActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyOnRequestTest {

    @Test
    public void showPolicyContentLocalOpensThePolicyAndItsLinkThePrivacyPage() throws Exception {
        List<String> accepted = new CopyOnWriteArrayList<>();
        Rx.subscribe("policy_accepted", String.class).subscribe(accepted::add);
        PolicyGameActivity game = PolicyGameActivity.start(PolicyGameActivity.KEYS);
        assertTrue(await(() -> shadowOf(game).peekNextStartedActivity() != null));
        // Takes the startup policy prompt off the queue, so the next peek sees only the screen
        // opened on request.
        shadowOf(game).getNextStartedActivity();

        Rx.publish("show_policy_content_local", "AdManager");
        assertTrue(await(() -> shadowOf(game).peekNextStartedActivity() != null));
        Intent shown = shadowOf(game).getNextStartedActivity();
        assertEquals(GDPRBaseActivity.class.getName(), shown.getComponent().getClassName());
        GDPRBaseActivity policy = Robolectric.buildActivity(GDPRBaseActivity.class, shown).setup().get();

        TextView textView = policy.findViewById(R.id.gdpr_activity_text);
        Spanned text = (Spanned) textView.getText();
        // Calls the first clickable span's onClick directly, as a tap on the link would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(textView);
        Intent page = shadowOf(policy).getNextStartedActivity();
        assertEquals(GDPRRegisterActivity.class.getName(), page.getComponent().getClassName());
        // The page URL is on the host of the main privacy domain, not the reserve one.
        assertEquals("https://privacy0.gamestudio.example/policy.html", page.getBundleExtra("bundle").getString("privacy_url"));

        GDPRRegisterActivity register = Robolectric.buildActivity(GDPRRegisterActivity.class, page).setup().get();
        WebView webView = register.findViewById(R.id.gdpr_webview);
        assertEquals("https://privacy0.gamestudio.example/policy.html", shadowOf(webView).getLastLoadedUrl());
        register.findViewById(R.id.policy_agree_button).performClick();
        assertTrue(await(() -> accepted.contains("base")));
        // Agreeing in the register screen also ends the policy screen that opened it.
        assertTrue(policy.isFinishing());
    }
}
