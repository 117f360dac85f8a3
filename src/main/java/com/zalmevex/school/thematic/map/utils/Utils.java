package com.zalmevex.school.thematic.map.utils;

import android.content.Context;

import com.github.lorsavan.cache.ACache;

import java.io.File;

/**
 * The thematic module's helpers: its own cache, apart from the campus map's.
 */
public class Utils {

    private static Utils util;

    /**
     * Synchronized so that first calls from two threads still create only one instance.
     */
    public static synchronized Utils getInstance() {
        if (util == null) {
            util = new Utils();
        }
        return util;
    }

    /** The cache of the logged-in user's details ("userBean"). */
    public ACache aCache(Context context) {
        // This is a separate "ThematicCache" folder in the app's cache directory, so its entries
        // stay apart from ACache.get(context)'s default folder.
        return ACache.get(new File(context.getCacheDir(), "ThematicCache"));
    }
}
