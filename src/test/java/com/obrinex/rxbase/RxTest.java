/*
 * Checks that an event with no subscriber for its id reaches a Rx.MISSED_EVENT subscriber that
 * only subscribes afterwards, while an event that has a subscriber is delivered to it normally.
 */
package com.obrinex.rxbase;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RxTest {

    @Test
    public void eventsNobodyListensForReachLaterMissedEventSubscribers() throws Exception {
        io.reactivex.observers.TestObserver<Map<String, Object>> heard = Rx.subscribeOnComputation("rx_test_heard").test();
        // Gives the computation-thread subscription time to attach before anything is published.
        Thread.sleep(200);
        Rx.publish("rx_test_heard", "test", "a", 1);
        Rx.publish("rx_test_unheard", "test", "a", 1, "b");

        List<Map<String, Object>> missed = Rx.subscribeOnComputation(Rx.MISSED_EVENT)
                .filter(m -> m.get(Rx.ID).toString().startsWith("rx_test_")).take(1).test().await().values();
        // The odd trailing argument b has no key of its own, so it is stored under value.
        assertEquals("{id=rx_test_unheard, sender=test, a=1, value=b}", missed.get(0).toString());
        assertEquals(1, heard.awaitCount(1).values().size());
    }
}
