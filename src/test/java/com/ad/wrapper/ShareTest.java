package com.ad.wrapper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void setNetworkPublishesTheListOnce() throws Exception {
        List<String> lists = new ArrayList<>();
        Rx.subscribe("share_network", String.class).subscribe(lists::add);
        Thread.sleep(200);
        Rx.publish("set_network", "test", "net_a");
        Rx.publish("set_network", "test", "net_b");
        Rx.publish("set_network", "test", "net_a");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[\"net_a\"]", lists.get(0));
        assertEquals("[\"net_a\",\"net_b\"]", lists.get(lists.size() - 1));
        assertEquals(2, lists.size());
    }
}
