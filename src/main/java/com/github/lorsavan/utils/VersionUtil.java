package com.github.lorsavan.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed app's version.
 */
public class VersionUtil {

    /** The installed versionCode, or 0 when it can't be read. */
    public static long getVersionCode(Context context) {
        try {
            // Only the int versionCode is read, widened to long.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
