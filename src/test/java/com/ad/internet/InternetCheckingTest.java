/*
 * Drives the InternetChecking module through the bus. Each test publishes an internet_check event
 * that carries an action and a map with url, listener and timeInterval. The module answers through
 * the listener, whose callbacks append "ok" or "none" to a shared list. Setup creates the wrapper
 * with InternetChecking on a bare activity and passes onCreate through ActivityLifecycle before
 * any check is sent. Tests poll the list with BusTestSupport.await because the callbacks arrive
 * off the test thread.
 */
package com.ad.internet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ad.wrapper.ActivityLifecycle;
import com.ad.wrapper.BusTestSupport;
import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.mirorix.events.InternetConnectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternetCheckingTest {

    /**
     * Synchronized because listener callbacks add from worker threads while the test thread reads
     * the size and contents.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());

    private final InternetConnectionListener listener = new InternetConnectionListener() {
        @Override
        public void onInternetConnectionSucceeded() {
            results.add("ok");
        }

        @Override
        public void onInternetConnectionNotEstablished() {
            results.add("none");
        }
    };

    @Before
    public void startModule() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The module class is handed to Wrapper.create first, and only the onCreate that follows
        // reaches it.
        Wrapper.create(activity, BusTestSupport.KEYS, InternetChecking.class);
        ActivityLifecycle.onCreate(activity, null);
        // Waits for subscriptions made on the computation scheduler to attach, so the first check
        // a test publishes has a receiver.
        BusTestSupport.settle();
    }

    private void check(String action, String url, int timeInterval) {
        Map<String, Object> map = new HashMap<>();
        map.put("url", url);
        map.put("listener", listener);
        map.put("timeInterval", timeInterval);
        // Sent with sender "test": "value" holds the action (single, periodic or stop) and "map"
        // holds the parameters.
        Rx.publish("internet_check", "test", "value", action, "map", map);
    }

    @Test
    public void singleCheckReachesTheListener() throws Exception {
        check("single", "https://google.com/", 0);
        // Waits for the first callback only, so a second, later result would make the equality
        // below fail.
        assertTrue(BusTestSupport.await(() -> !results.isEmpty()));
        assertEquals(List.of("ok"), results);
    }

    @Test
    public void unreachableUrlIsNotEstablished() throws Exception {
        // The reserved .invalid domain never resolves, so a single check must report that the
        // connection was not established.
        check("single", "https://unknown-host.invalid/", 0);
        assertTrue(BusTestSupport.await(() -> !results.isEmpty()));
        assertEquals(List.of("none"), results);
    }

    @Test
    public void periodicCheckRepeatsUntilStopped() throws Exception {
        check("periodic", "https://google.com/", 1);
        // The interval has a floor of 3 s: the first check runs at once, the next after 3 s.
        assertTrue(BusTestSupport.await(() -> results.size() >= 2));
        // A stop needs no url, so a null one is put in the map.
        check("stop", null, 0);
        BusTestSupport.settle();
        // Counts successes after the stop has settled. After 4 s, which is longer than the 3 s
        // floor, the count must not have grown.
        long afterStop = results.stream().filter("ok"::equals).count();
        Thread.sleep(4000);
        BusTestSupport.settle();
        assertEquals(afterStop, results.stream().filter("ok"::equals).count());
    }
}
