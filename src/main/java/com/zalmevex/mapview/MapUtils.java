/*
 * Computes the great-circle distance in kilometres between two latitude/longitude points with the
 * haversine formula on a 6378.137 km sphere.
 */
package com.zalmevex.mapview;

public class MapUtils {
	private final static double EARTH_RADIUS = 6378.137;

	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * 获取地理距离（km）
	 */
	public static double GetDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		double distance = 2.0 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2.0), 2.0) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2.0), 2.0)));
		distance = distance * EARTH_RADIUS;
		// Rounds to four decimal places: 1.23456789 km becomes 1.2346.
		distance = Math.round(distance * 10000) / 10000.0;
		return distance;
	}
}
