package com.zalmevex.mapview.util.utils;

/**
 * The map server's addresses.
 */
public class URLUtil {

    /** The map server's root, ending with "/": set at the app's start from the settings, and by the map tab from its "MAP_URL". */
    public static String rootURL;
}
