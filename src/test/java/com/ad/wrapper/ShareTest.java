/*
 * Checks that set_network collects network names and publishes them on share_network as a string
 * ending in a JSON array. Only a new name triggers a publish, so the repeated share_net_a adds
 * nothing.
 */
package com.ad.wrapper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void setNetworkPublishesTheGrowingListOncePerName() throws Exception {
        List<String> lists = new ArrayList<>();
        Rx.subscribe("share_network", String.class).subscribe(lists::add);
        BusTestSupport.settle();
        Rx.publish("set_network", "test", "share_net_a");
        Rx.publish("set_network", "test", "share_net_b");
        Rx.publish("set_network", "test", "share_net_a");
        // Settling after await gives a third, unwanted publish time to arrive so the size check
        // can catch it.
        BusTestSupport.await(() -> lists.size() >= 2);
        BusTestSupport.settle();
        assertEquals(2, lists.size());
        assertEquals(true, lists.get(0).endsWith("\"share_net_a\"]"));
        assertEquals(true, lists.get(1).endsWith("\"share_net_a\",\"share_net_b\"]"));
    }
}
