/*
 * Runs the register-policy flow end to end under Robolectric. A game activity starts with keys
 * edited to ask for custom GDPR support with auth. The manager then reports the policy ready and
 * exposes its texts and terms URL, and the policy screen stays closed until the game publishes a
 * show request. That request makes the game start the policy activity with type register; the test
 * builds that activity from the captured intent and clicks agree in it. The Recorder turns each
 * listener callback into a string, which the test polls for with await.
 */
package com.obrinex.gdpr;

import static com.ad.wrapper.BusTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ad.gdpr.PolicyGameActivity;
import com.ad.wrapper.BusTestSupport;
import com.ad.wrapper.Rx;
import com.obrinex.gdpr.activity.GDPRBaseActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterPolicyTest {

    /**
     * String.replace needs the exact substring, spacing and key order included; if KEYS stops
     * holding it, nothing is replaced and the test runs with the default keys without any error.
     */
    static final String CUSTOM_AUTH_KEYS = PolicyGameActivity.KEYS
            .replace("\"gdpr_support\":\"default\",\"auth_gdpr\":false", "\"gdpr_support\":\"custom\",\"auth_gdpr\":true");

    /** A game's listener: records each callback. */
    static class Recorder implements PolicyListener {
        /**
         * Copy-on-write so the test thread can read the list while callbacks append from other
         * threads, with no ConcurrentModificationException.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        public void onPolicyAccepted(String field) { calls.add("accepted " + field); }

        public void onPolicyError(String field) { calls.add("error " + field); }

        public void onPolicyRevoked(String field) { calls.add("revoked " + field); }

        public void onPolicyReady() { calls.add("ready"); }

        public void onPolicyShown() { calls.add("shown"); }
    }

    @Test
    public void registerPolicyWithAuthGdprShownOnRequestAndAccepted() throws Exception {
        GDPRManager manager = new GDPRManager();
        Recorder listener = new Recorder();
        manager.addPolicyListener(listener);
        PolicyGameActivity game = PolicyGameActivity.start(CUSTOM_AUTH_KEYS);
        assertTrue(await(manager::isPolicyReady));
        assertTrue(await(() -> listener.calls.contains("ready")));
        assertEquals("Please accept the Privacy Policy to create your account.", manager.getRegisterText());
        assertTrue(manager.getBaseText().startsWith("We use data"));
        assertEquals("https://privacy0.gamestudio.example/tos.html", manager.getTosUrl());
        assertTrue(manager.isRegisterPolicyRequired());
        // Lets pending bus work finish first, so the null check below shows that a required policy
        // alone does not open the policy screen.
        BusTestSupport.settle();
        assertNull(shadowOf(game).getNextStartedActivity());

        Rx.publish("show_register_policy_content_local", "game");
        // peek leaves the intent queued, so the get on the next line still returns it.
        assertTrue(await(() -> shadowOf(game).peekNextStartedActivity() != null));
        Intent shown = shadowOf(game).getNextStartedActivity();
        assertEquals("register", shown.getBundleExtra("bundle").getString("type"));
        GDPRBaseActivity policy = Robolectric.buildActivity(GDPRBaseActivity.class, shown).setup().get();
        assertTrue(await(() -> listener.calls.contains("shown")));
        policy.findViewById(R.id.policy_agree_button).performClick();

        assertTrue(await(() -> listener.calls.contains("accepted register")));
        assertTrue(await(manager::isRegisterPolicyAccepted));
        assertFalse(manager.isRegisterPolicyRequired());
        // Accepting the register policy must leave the base policy unaccepted, since the two are
        // tracked apart.
        assertFalse(manager.isBasePolicyAccepted());
    }
}
