package com.github.lorsavan.app;

import android.content.Context;

/**
 * Holds the application context for code that has none at hand.
 */
public class AppContextHolder {

    private static Context context;

    public static synchronized Context get(Context context) {
        // The first non-null context wins, and later calls return it whatever they pass. Before
        // that, null returns null.
        if (AppContextHolder.context == null && context != null) {
            AppContextHolder.context = context.getApplicationContext();
        }
        return AppContextHolder.context;
    }
}
