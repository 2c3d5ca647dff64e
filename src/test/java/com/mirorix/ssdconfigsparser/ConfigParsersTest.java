/*
 * Checks that the two settings parsers read the app's bundled settings. The build parser supplies
 * the inner id, the language list and whether a banner is on. The project parser supplies the
 * orientation, the banner's horizontal and vertical positions, and the cross-ad flag. Both are
 * obtained through getInstance with the application context.
 */
package com.mirorix.ssdconfigsparser;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigParsersTest {

    @Test
    public void parsersReadTheAppsSettingsFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The expected values below come from the settings files packaged with the app, so
        // changing those files means changing this test.
        BuildsParser builds = BuildsParser.getInstance(context);
        assertEquals("android.YOUR_APP_ID.google-play", builds.getInnerId());
        assertEquals(List.of("en"), builds.getLanguage());
        assertEquals(true, builds.hasBanner());

        ProjectParser project = ProjectParser.getInstance(context);
        assertEquals("landscape", project.getOrientation());
        assertEquals("center", project.getHorizontalBannerPosition());
        assertEquals("bottom", project.getVerticalBannerPosition());
        assertEquals(true, project.getCrossAd());
    }
}
