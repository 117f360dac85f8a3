/*
 * Computes great-circle distance between two coordinates with the haversine formula, as text or as
 * a double, and keeps a shared static key and latitude/longitude pair that any caller can read or
 * overwrite.
 */
package com.github.lorsavan.utils;

public class GeoUtil {

	public static String key = "0";
	public static String cityCode = "0";
	public static double[] latlon = {0.0, 0.0};

	/**
	 * 两坐标距离，超过1000米时返回千米数
	 */
	public static String GetDistance(double lat1, double lng1, double lng2, double lat2) {
		// Mind the parameter order: the second point passes its longitude before its latitude.
		double radLat1 = toRadians(lat1);
		double radLat2 = toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = toRadians(lng1) - toRadians(lng2);
		// Haversine: a is the latitude gap and b the longitude gap, both in radians.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2))) * 6378137.0;// 乘上地球半径，单位为米
		// Rounds to four decimals: 1234.56789 m becomes 1234.5679.
		s = Math.round(s * 10000) / 10000.0;//保留小数点后四位
		// Above 1000 m the value is divided by 1000; the string itself carries no unit.
		if (s > 1000) {
			return s / 1000 + "";
		} else {
			return s + "";
		}
	}

	public static double GetDistance2(double lat1, double lng1, double lng2, double lat2) {
		double radLat1 = toRadians(lat1);
		double radLat2 = toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = toRadians(lng1) - toRadians(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2))) * 6378137.0;// 乘上地球半径，单位为米
		s = Math.round(s * 10000) / 10000.0;//保留小数点后四位
		return s;
	}

	private static double toRadians(double degree) {
		return Math.PI * degree / 180.0;
	}

	public static String getKey() {
		return key;
	}

	public static double[] getLatlon() {
		return latlon;
	}

	public static void setKey(String key) {
		GeoUtil.key = key;
	}

	public static void setLatlon(double[] latlon) {
		// Copies into the existing two-slot array; a longer input throws
		// ArrayIndexOutOfBoundsException, a shorter one leaves later slots unchanged.
		for (int i = 0; i < latlon.length; i++) {
			GeoUtil.latlon[i] = latlon[i];
		}
	}

}
