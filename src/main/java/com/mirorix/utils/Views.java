package com.mirorix.utils;

import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicLong;

public class Views {

    private static final AtomicLong sNextGeneratedId = new AtomicLong(1L);

    /**
     * Generates a unique id, wrapping back to 1 before {@code Long.MAX_VALUE} is reached.
     *
     * @return a generated unique ID
     */
    public static long generateUniqueId() {
        for (; ; ) {
            final long curValue = sNextGeneratedId.get();
            long newValue = curValue + 1L;
            // Long.MAX_VALUE is never handed out. After MAX_VALUE - 1 is returned, the counter
            // resets to 1, so 0 and negative ids never occur.
            if (newValue > Long.MAX_VALUE - 1L) newValue = 1L;
            // On contention the compareAndSet fails and the loop retries, so no two callers get
            // the same value between wraps.
            if (sNextGeneratedId.compareAndSet(curValue, newValue)) return curValue;
        }
    }

    public static void removeFromParent(View view) {
        if (view == null) return;
        if (view.getParent() == null) return;
        // A parent that is not a ViewGroup is left alone.
        if (!(view.getParent() instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup) view.getParent();
        vg.removeView(view);
    }

    /**
     * Gets banner dimensions to check their validity, or {@code throws} the {@link RuntimeException}
     *
     * @param banner {@link View} instance to get dimensions from
     * @return {@code int[]} with banner width and height
     * @throws RuntimeException - if banner width and height are not provided
     */
    public static int[] checkDimensions(final View banner) throws RuntimeException {
        ViewGroup.LayoutParams lp = banner.getLayoutParams();
        if (lp == null) throw new RuntimeException("AMMobView should have LayoutParams.");

        int width = lp.width;

        // For MATCH_PARENT, the width comes from the nearest ancestor with a non-negative width.
        // Ancestors with negative widths are skipped, and a parent that is not a ViewGroup ends
        // the search through the caught cast.
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            ViewGroup parentView = (ViewGroup) banner.getParent();
            while (parentView != null) {
                ViewGroup.LayoutParams lparams = parentView.getLayoutParams();
                if (lparams != null) if ((width = lparams.width) >= 0) break;
                try {
                    parentView = (ViewGroup) parentView.getParent();
                } catch (Exception ex) {
                    break;
                }
            }
        }

        // WRAP_CONTENT, or a MATCH_PARENT no ancestor resolved, is negative here and becomes 0,
        // which then fails the check below.
        if (width < 0) width = 0;

        int height = lp.height;

        // Height is resolved from ancestors the same way as width.
        if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
            ViewGroup parentView = (ViewGroup) banner.getParent();
            while (parentView != null) {
                ViewGroup.LayoutParams lparams = parentView.getLayoutParams();

                if (lparams != null)
                    if ((height = lparams.height) >= 0) break;

                try {
                    parentView = (ViewGroup) parentView.getParent();
                } catch (Exception ex) {
                    break;
                }
            }
        }

        if (height < 0) height = 0;

        if (width <= 0 || height <= 0)
            throw new RuntimeException("AMMobView width and height should be positive.");

        return new int[]{width, height};
    }
}
