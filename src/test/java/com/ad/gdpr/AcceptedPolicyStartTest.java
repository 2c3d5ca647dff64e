/*
 * Checks that a base policy already stored as accepted is announced again on the ad bus at
 * startup, and that no policy screen is started.
 */
package com.ad.gdpr;

import static com.ad.wrapper.BusTestSupport.await;
import static com.ad.wrapper.BusTestSupport.settle;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ad.wrapper.Rx;
import com.obrinex.gdpr.preference.SharedGDPRPreference;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcceptedPolicyStartTest {

    @Test
    public void startAfterAnAcceptedPolicyDoesNotAskAgain() throws Exception {
        new SharedGDPRPreference(RuntimeEnvironment.getApplication()).setBasePolicyAcceptStatus();
        List<String> accepted = new CopyOnWriteArrayList<>();
        Rx.subscribe("policy_accepted", String.class).subscribe(accepted::add);
        // Settles so the subscription is in place before the game starts publishing.
        settle();

        PolicyGameActivity game = PolicyGameActivity.start(PolicyGameActivity.KEYS);
        assertTrue(await(() -> accepted.contains("base")));
        settle();
        // Settling again lets the startup work finish, so a null here means no policy activity was
        // started at all.
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
