/*
 * Gives Device.Game the modules this test game runs, HardPromo and DummyWrapper, so the banner
 * tests can launch it.
 */
package com.ad.wrapper;

import com.ad.dummywrapper.DummyWrapper;
import com.ad.hardpromo.HardPromo;

import device.Device;

/**
 * A game's own activity as another game writes it, with the hard-promo module.
 */
public class GameActivity extends Device.Game {

    @Override
    @SuppressWarnings("unchecked")
    protected Class<? extends Wrapper>[] modules() {
        return new Class[]{HardPromo.class, DummyWrapper.class};
    }
}
