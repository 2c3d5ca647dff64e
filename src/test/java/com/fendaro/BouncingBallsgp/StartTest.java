/*
 * Walks the app's start-up. It checks that the app JSON is logged, the privacy policy activity
 * opens, and agreeing publishes policy_accepted on both the framework bus and the ad bus. The test
 * then reaches the Unity game activity, swaps its player for a recording one to check that key and
 * touch input are forwarded, and sends the app to the background and back. Each lifecycle step
 * must be reported to the ad side.
 */
package com.fendaro.BouncingBallsgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsThePolicyHostsThePlayerAndForwardsLifecycleAndInput() throws Exception {
        // open(null) starts the app without a keys JSON, unlike run, which takes one.
        Device device = new Device().open(null);
        assertTrue(device.saw("ad: app_json from SSDLOG-Wrapper"));
        assertTrue(device.saw("activity: opened com.obrinex.gdpr.activity.GDPRBaseActivity"));
        device.act("click policy_agree_button");
        assertTrue(device.saw("framework: policy_accepted", "value=base") && device.saw("ad: policy_accepted", "value=base"));

        UnityPlayerActivity game = (UnityPlayerActivity) device.front();
        assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        List<InputEvent> input = new ArrayList<>();
        // The replacement player records every injected event instead of handling it. This works
        // because the activity reads its mUnityPlayer field when dispatching.
        game.mUnityPlayer = new UnityPlayer(game) {
            @Override
            public boolean injectEvent(KeyEvent event) {
                return input.add(event);
            }

            @Override
            public boolean injectEvent(MotionEvent event) {
                return input.add(event);
            }
        };
        assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE)));
        assertTrue(game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        // One key event plus one touch event: exactly two entries show that both dispatch paths
        // reached the player once each.
        assertEquals(2, input.size());

        device.act("background");
        device.act("back");
        // Every id must appear as an activity_on_ event from a UnityPlayerActivity instance. The
        // id is passed as the assertion message, so a failure names the missing step.
        for (String id : new String[]{"create", "start", "resume", "attached_to_window", "pause", "stop", "backpressed", "destroy"}) {
            assertTrue(id, device.saw("ad: activity_on_" + id + " from", "UnityPlayerActivity@"));
        }
        assertTrue(device.saw("activity: app closed"));
    }
}
