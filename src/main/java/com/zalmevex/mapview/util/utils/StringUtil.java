package com.zalmevex.mapview.util.utils;

import android.content.Context;

import java.io.File;

public class StringUtil {

    /** Where the image at url is kept on the device: the url's characters made safe for a file name. */
    public static String getImageURLLocalFile(Context context, String url) {
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // files dir is then used.
        File dir = context.getExternalFilesDir("mapImages");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "mapImages");
        }
        dir.mkdirs();
        // A null url becomes "null"; for example, "a/b?c=1" is stored as "a_b_c_1".
        return new File(dir, String.valueOf(url).replaceAll("[^A-Za-z0-9._-]", "_")).toString();
    }
}
