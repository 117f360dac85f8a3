/*
 * Builds a StateListDrawable from two bitmaps, one for a view's normal look and one for its
 * pressed look, wrapping each bitmap with the system resources.
 */
package com.zalmevex.mapview.util.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableUtil {

    /** A drawable showing normal, and pressed while pressed. */
    public static Drawable createDrawable(Bitmap normal, Bitmap pressed) {
        Resources resources = Resources.getSystem();
        StateListDrawable drawable = new StateListDrawable();
        if (pressed != null) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(resources, pressed));
        }
        // Added last because a state list uses its first matching entry, and an empty state set
        // matches every state.
        drawable.addState(new int[]{}, new BitmapDrawable(resources, normal));
        return drawable;
    }
}
