/*
 * Hosts a UnityPlayer view as the activity's whole content and forwards lifecycle callbacks, input
 * events, memory signals and configuration changes to it. Most callbacks also go to the static
 * ActivityLifecycle hooks, and onAttachedToWindow publishes on Wrapper.events, after onCreate has
 * built the player and called Wrapper.create. mUnityPlayer is the shared state: every override
 * that touches it assumes onCreate already assigned it. The relative order of the player call, the
 * wrapper call and super differs per callback, as noted on each one.
 */
package com.fendaro.BouncingBallsgp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.ad.bemetricadapter.BemetricAdapter;
import com.ad.crosspromo.CacheCrossPromo;
import com.ad.dummywrapper.DummyWrapper;
import com.ad.gdpr.GDPRHandler;
import com.ad.hardpromo.HardPromo;
import com.ad.internet.InternetChecking;
import com.ad.wrapper.ActivityLifecycle;
import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
    // Setup activity layout
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The feature must be requested before any content is set; Android rejects it once
        // setContentView has run.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The "unity" extra is rewritten in place on the intent before the player is constructed;
        // with the hook below returning its input, a missing extra stays null.
        String unityCommandLine = getIntent().getStringExtra("unity");
        unityCommandLine = updateUnityCommandLineArguments(unityCommandLine);
        getIntent().putExtra("unity", unityCommandLine);
        // Every later override that uses mUnityPlayer relies on this assignment.
        mUnityPlayer = new UnityPlayer(this);

           setContentView(mUnityPlayer);
           mUnityPlayer.requestFocus();
          // Wrapper.create receives a JSON configuration string and the module classes, after the
          // player is already the content view and before ActivityLifecycle.onCreate runs.
          Wrapper.create(this, "{\"InnerID\":\"android.YOUR_APP_ID.google-play\",\"ad_nets\":{\"interstitial\":[\"crosspromo\"],\"native\":[],\"rewarded_video\":[],\"banner\":[]},\"orientation\":\"landscape\",\"inner_id\":\"android.YOUR_APP_ID.google-play\",\"build_name\":\"1.1.0\",\"platform\":\"android\",\"gdpr_support\":\"default\",\"auth_gdpr\":false,\"company_id\":30,\"public_api_key\":\"YOUR_PUBLIC_API_KEY\",\"main_privacy_domain\":\"https://privacy0.gamestudio.example/api/v3/privacy/\",\"reserve_privacy_domain\":\"https://privacy1.gamestudio.example/api/v3/privacy/\",\"main_analytics_domain\":\"https://bh0.gamestudio.example/receiver/api/v2/events\",\"reserve_analytics_domain\":\"https://bh1.gamestudio.example/receiver/api/v2/events\",\"test_analytics_domain\":\"https://bh-test.gamestudio.example/receiver/api/v2/events\",\"build_tech_version\":4,\"crosspromo_url\":\"https://acs0.gamestudio.example/api/v1/banners\",\"versions\":{\"bemetric-adapter\":\"1.1.3\",\"crosspromo\":\"3.2.7\",\"gdpr\":\"2.0.0\",\"dummywrapper\":\"10.1.3\",\"internetChecking\":\"2.0.2\",\"hardpromo\":\"3.2.6\"},\"project_type\":\"unity\"}", BemetricAdapter.class, CacheCrossPromo.class, GDPRHandler.class, DummyWrapper.class, InternetChecking.class, HardPromo.class);
        ActivityLifecycle.onCreate(this, savedInstanceState);
    }

    // Hand the new intent to Unity
    @Override
    protected void onNewIntent(Intent intent)
    {
        // Replacing the stored intent makes later getIntent calls return this newest intent rather
        // than the launching one.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
    }

    // Quit Unity
    @Override
    protected void onDestroy ()
    {
		// Teardown runs in reverse of creation: wrapper first, then the player, then the
		// framework.
		ActivityLifecycle.onDestroy(this);
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    // Pause Unity
    @Override
    protected void onPause()
    {
		// On pause the wrapper and framework go first and the player last; onResume below runs the
		// mirror order.
		ActivityLifecycle.onPause(this);
        super.onPause();
        mUnityPlayer.pause();
    }

    // Resume Unity
    @Override
    protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
		ActivityLifecycle.onResume(this);
    }

    @Override
    protected void onStart()
    {
	   super.onStart();
      // Start order is framework, player, wrapper, matching onResume.
      mUnityPlayer.start();
        ActivityLifecycle.onStart(this);
    }

    // Notify Unity of the focus change.
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_MULTIPLE events are injected here; down and up events take the normal
        // dispatch path, which can end in onKeyDown or onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }



    // Pass touch events to Unity
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Whatever injectEvent returns is reported as the handled flag, so super never sees touch
        // events.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * Subclass hook for the "unity" extra; this version returns its argument unchanged, null
     * included.
     */
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        return cmdLine;
    }


	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The wrapper sees the result before the framework does.
		ActivityLifecycle.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
	
    @Override
    protected void onStop() {
		ActivityLifecycle.onStop(this);
        super.onStop();
        // Stop mirrors onStart: wrapper, framework, then player.
        mUnityPlayer.stop();
    }
	
	@Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level reaches the player; every other trim level goes to super
        // alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
		// The player is updated before the wrapper is told.
		ActivityLifecycle.onConfigurationChanged(this, newConfig);
    }

	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// keyCode is ignored and super is never called, so Activity's own key handling is bypassed
		// for every key-up that arrives here.
		return mUnityPlayer.injectEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// As in onKeyUp, the player alone decides whether the key-down is consumed.
		return mUnityPlayer.injectEvent(event);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Unlike onTrimMemory, every low-memory signal reaches the player.
		mUnityPlayer.lowMemory();
	}
	
	@Override
	public void onAttachedToWindow() {
        super.onAttachedToWindow();
		// No ActivityLifecycle hook exists for this callback; the activity itself is published as
		// the event value instead.
		Rx.publish(Wrapper.events, "activity_on_attached_to_window", "Wrapper", "value", this);
    }

    @Override
    public void onBackPressed() {
        // The wrapper is notified before super, whose default behaviour finishes the activity.
        ActivityLifecycle.onBackPressed(this);
        super.onBackPressed();
    }

    protected UnityPlayer mUnityPlayer;
}
