package com.github.telbelix.view;

import android.app.Activity;
import android.os.Build;

/**
 * Tints the status bar with the screens' base colour where the system lets an app do that.
 */
public class StatusBarCompat {

    public static void compat(Activity activity, int color) {
        // setStatusBarColor exists from API 21 on; older systems keep their own bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
