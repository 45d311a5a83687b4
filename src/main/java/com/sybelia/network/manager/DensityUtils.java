/*
 * Converts dp to whole pixels with the system display density, rounding to the nearest pixel.
 */
package com.sybelia.network.manager;

import android.content.res.Resources;

/**
 * dp to pixels with the display density of the system, for code without a Context.
 */
public final class DensityUtils {

    public static int dp2Px(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // For example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * density + 0.5f);
    }
}
