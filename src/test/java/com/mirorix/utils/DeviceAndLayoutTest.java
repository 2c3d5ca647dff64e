/*
 * Checks the layout and device helpers. Positions are parsed from text and numbers, and the
 * Substrate layout places children by those positions. Dip conversions are checked at a fixed
 * density, along with tablet detection and the app name under another locale. MCC, MNC and
 * connection type come from shadowed system services, and GeoInfo's three callback outcomes are
 * covered. Shadowed services are set before each helper call, because the helpers read them live.
 */
package com.mirorix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.mirorix.utils.Substrate.HPosition;
import com.mirorix.utils.Substrate.VPosition;
import com.mirorix.utils.info.AppInfo;
import com.mirorix.utils.info.DeviceInfo;
import com.mirorix.utils.info.GeoInfo;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndLayoutTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void positionsParseFromTextAndNumbers() {
        assertEquals(HPosition.RIGHT, HPosition.detectPosition("right"));
        assertEquals(HPosition.CENTER, HPosition.detectPosition("middle"));
        // Numbers map as -1 to LEFT, and an out-of-range 5 falls back to CENTER; vertically 0 is
        // CENTER and 1 is BOTTOM.
        assertEquals(HPosition.LEFT, HPosition.detectPosition(-1));
        assertEquals(HPosition.CENTER, HPosition.detectPosition(5));
        assertEquals(VPosition.CENTER, VPosition.detectPosition("center"));
        // An empty string gives the vertical default BOTTOM, the same default a view added without
        // a position gets below.
        assertEquals(VPosition.BOTTOM, VPosition.detectPosition(""));
        assertEquals(VPosition.CENTER, VPosition.detectPosition(0));
        assertEquals(VPosition.BOTTOM, VPosition.detectPosition(1));
    }

    @Test
    public void substratePlacesViewsByPosition() {
        Substrate substrate = new Substrate(context);
        View placed = new View(context);
        placed.setLayoutParams(new RelativeLayout.LayoutParams(10, 10));
        substrate.addView(placed, HPosition.RIGHT, VPosition.TOP);
        View plain = new View(context);
        plain.setLayoutParams(new RelativeLayout.LayoutParams(10, 10));
        // Added without positions, this view must get the defaults: centred horizontally and
        // aligned to the parent's bottom.
        substrate.addView(plain);

        int[] rules = ((RelativeLayout.LayoutParams) placed.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        rules = ((RelativeLayout.LayoutParams) plain.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        // Removing the view from its parent leaves one child. A view with no layout params can
        // still be added, raising the count to two.
        Views.removeFromParent(placed);
        assertNull(placed.getParent());
        assertEquals(1, substrate.getChildCount());
        substrate.addView(new View(context));
        assertEquals(2, substrate.getChildCount());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void screenSizeAndDips() {
        // At xhdpi the density is 2.0, so 50 dips give 100 pixels. 101 pixels give 50.5 dips,
        // which the helper returns as 51.
        assertEquals(100, Dips.dipsToIntPixels(50, context));
        assertEquals(51, Dips.pixelsToIntDips(101, context));
        assertFalse(DeviceInfo.isTablet(context));
        // Adding the large screen-size qualifier at runtime is enough to flip isTablet, so the
        // check reads the current configuration rather than a cached value.
        RuntimeEnvironment.setQualifiers("+large");
        assertTrue(DeviceInfo.isTablet(context));
    }

    @Test
    @Config(qualifiers = "fr")
    public void appNameLeavesTheAppLanguage() {
        // Under a French locale the app name still comes back as the default string, and the
        // context's locale stays fr afterwards.
        assertEquals("Bouncing Balls", AppInfo.getAppName(context));
        assertEquals("fr", context.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void deviceFieldsFromOperatorAndNetwork() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string is split after three digits: "23415" gives MCC "234" and MNC "15".
        shadowOf(tm).setNetworkOperator("23415");
        assertEquals("234", DeviceInfo.getMcc(context));
        assertEquals("15", DeviceInfo.getMnc(context));
        // With an empty operator string, the MCC falls back to the one in the resource
        // configuration.
        shadowOf(tm).setNetworkOperator("");
        assertEquals("" + context.getResources().getConfiguration().mcc, DeviceInfo.getMcc(context));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(cm.getActiveNetworkInfo().getType(), DeviceInfo.getConnectionType(context));
        // Without an active network the connection type is -1.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, DeviceInfo.getConnectionType(context));
    }

    @Test
    public void geoInfoReportsLocationOrError() throws Exception {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The queue holds one result, and each call must deliver exactly one callback before the
        // next poll. A second callback from the same call would make add throw on the full queue.
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(1);
        GeoInfo.Callback callback = new GeoInfo.Callback() {
            @Override
            public void onLocationDataUpdated(Location location) {
                results.add(location);
            }

            @Override
            public void onErrorOccurred(Exception e) {
                results.add(e.getMessage());
            }
        };
        // With the network provider disabled, the callback gets an error, not a location.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        GeoInfo.updateLocationData(context, callback);
        assertEquals("NETWORK_PROVIDER is disabled", results.poll(5, TimeUnit.SECONDS));
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Enabled but with no last known location, the result is still the error path, with a
        // message saying the location was null.
        GeoInfo.updateLocationData(context, callback);
        assertEquals("Location successfully received, but it is null", results.poll(5, TimeUnit.SECONDS));

        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(52.5);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        GeoInfo.updateLocationData(context, callback);
        assertEquals(52.5, ((Location) results.poll(5, TimeUnit.SECONDS)).getLatitude(), 0);
        // For this location both lookups return empty strings rather than null.
        assertEquals("", GeoInfo.getCountryCode(context, location));
        assertEquals("", GeoInfo.getFullAddress(context, location));
    }
}
