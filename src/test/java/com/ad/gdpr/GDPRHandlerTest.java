package com.ad.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.ad.wrapper.Rx;
import com.obrinex.gdpr.GDPRManager;
import com.obrinex.gdpr.R;
import com.obrinex.gdpr.activity.GDPRBaseActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GDPRHandlerTest {

    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    @Test
    public void policyShownOnStartAndAgreeAcceptedOnBothBusesAndKept() throws Exception {
        List<String> adAccepted = new CopyOnWriteArrayList<>();
        List<String> frameworkAccepted = new CopyOnWriteArrayList<>();
        Rx.subscribe("policy_accepted", String.class).subscribe(adAccepted::add);
        com.obrinex.rxbase.Rx.subscribe("policy_accepted", String.class).subscribe(frameworkAccepted::add);
        await(() -> false);

        Intent start = new Intent(RuntimeEnvironment.getApplication(), PolicyGameActivity.class).putExtra("keys", PolicyGameActivity.KEYS);
        PolicyGameActivity game = Robolectric.buildActivity(PolicyGameActivity.class, start).setup().get();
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
}
