/*
 * Tests of the privacy module started by PolicyGameActivity. The first test takes the policy
 * screen the game starts, checks its text and link, and agrees. It then expects policy_accepted
 * with base on both the ad bus and the framework bus, and a stored acceptance. The second test
 * builds the screen by hand, with a start text that lacks the link text.
 */
package com.ad.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ad.wrapper.BusTestSupport.await;
import static com.ad.wrapper.BusTestSupport.settle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.ad.wrapper.Rx;
import com.obrinex.gdpr.GDPRManager;
import com.obrinex.gdpr.R;
import com.obrinex.gdpr.activity.GDPRBaseActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GDPRHandlerTest {

    @Test
    public void policyShownOnStartAndAgreeAcceptedOnBothBusesAndKept() throws Exception {
        List<String> adAccepted = new CopyOnWriteArrayList<>();
        List<String> frameworkAccepted = new CopyOnWriteArrayList<>();
        Rx.subscribe("policy_accepted", String.class).subscribe(adAccepted::add);
        // The fully qualified Rx is the framework bus; agreeing must reach it as well as the ad
        // bus.
        com.obrinex.rxbase.Rx.subscribe("policy_accepted", String.class).subscribe(frameworkAccepted::add);
        settle();

        PolicyGameActivity game = PolicyGameActivity.start(PolicyGameActivity.KEYS);
        assertTrue(await(() -> shadowOf(game).peekNextStartedActivity() != null));
        GDPRBaseActivity policy = Robolectric.buildActivity(GDPRBaseActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();

        Spanned text = (Spanned) ((TextView) policy.findViewById(R.id.gdpr_activity_text)).getText();
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertTrue(text.toString().startsWith("Privacy"));
        assertEquals("Privacy\u00a0Policy", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());

        policy.findViewById(R.id.policy_agree_button).performClick();
        assertTrue(await(() -> adAccepted.contains("base") && frameworkAccepted.contains("base")));
        assertTrue(await(() -> new GDPRManager().isBasePolicyAccepted()));
    }

    @Test
    public void policyTextWithoutItsLinkTextStillShows() {
        Bundle bundle = new Bundle();
        bundle.putString("type", "base");
        bundle.putString("title", "Privacy");
        bundle.putString("start_text", "We use data from your device.");
        bundle.putString("key_link", "Privacy Policy");
        // The bundle goes under the extra key bundle. start_text does not contain key_link, so
        // there is nothing to turn into a link, and the text must still appear at the end.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GDPRBaseActivity.class).putExtra("bundle", bundle);
        GDPRBaseActivity policy = Robolectric.buildActivity(GDPRBaseActivity.class, intent).setup().get();
        assertTrue(((TextView) policy.findViewById(R.id.gdpr_activity_text)).getText().toString().endsWith("We use data from your device."));
    }
}
