package com.zalmevex.mapview.util.utils;

/**
 * The map server's addresses.
 */
public class URLUtil {

    /** The map server's root, ending with "/": set at the app's start from the settings, and by the map tab from its "MAP_URL". */
    public static String rootURL;

    /** The map server's access key, sent with the map data requests. */
    private static final String SKEY = "xiaoyuan";

    /** The access key parameter, "skey=...". */
    public static String getSkeyParam() {
        return "skey=" + SKEY;
    }

    /** One line of JSON, {"version":...}: the version of the zone's road network. */
    public static String getNavigationRoadVersionURL(String zoneKey) {
        // rootURL must already be set and end with "/". zoneKey is appended as given, without URL
        // encoding.
        return rootURL + "map_getGuidRoadVersion?zoneid=" + zoneKey;
    }

    /** The zone's road network, zipped. */
    public static String getNavigationRoadURL(String zoneKey) {
        return rootURL + "map_getGuidRoad?zoneid=" + zoneKey;
    }
}
