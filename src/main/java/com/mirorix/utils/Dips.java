/*
 * Uses the display's density factor. Example at density 2.0: 10.3 dips gives round(20.6) = 21
 * pixels, and 21 pixels gives round(10.5) = 11 dips.
 */
package com.mirorix.utils;

import android.content.Context;

/**
 * Converts between density-independent pixels and screen pixels, rounding to the nearest whole
 * pixel.
 */
public class Dips {

    public static int dipsToIntPixels(float dips, Context context) {
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }

    public static int pixelsToIntDips(float pixels, Context context) {
        return Math.round(pixels / context.getResources().getDisplayMetrics().density);
    }
}
