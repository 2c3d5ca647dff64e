/*
 * Test game activity whose modules are the cache cross-promo module and internet checking; the
 * suppression covers the raw Class array.
 */
package com.ad.crosspromo;

import com.ad.internet.InternetChecking;
import com.ad.wrapper.Wrapper;

import device.Device;

/**
 * A game's activity as another game writes it, with the cross-promo and internet-check modules.
 */
public class PromoGameActivity extends Device.Game {

    @Override
    @SuppressWarnings("unchecked")
    protected Class<? extends Wrapper>[] modules() {
        return new Class[]{CacheCrossPromo.class, InternetChecking.class};
    }
}
