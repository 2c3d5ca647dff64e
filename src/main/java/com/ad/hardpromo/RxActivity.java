package com.ad.hardpromo;

/**
 * PlayerActivity's base: the same lifecycle streams as the cross-promo player's.
 */
public class RxActivity extends com.ad.crosspromo.RxActivity {
}
