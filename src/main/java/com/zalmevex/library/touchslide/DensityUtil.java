/*
 * Converts dp to pixels by screen density, rounding for non-negative values: 3 dp at density 1.5
 * gives 5 px.
 */
package com.zalmevex.library.touchslide;

import android.content.Context;

public class DensityUtil {

    /** dp to pixels, rounded. */
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
