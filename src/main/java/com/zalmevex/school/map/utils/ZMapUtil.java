/*
 * Builds RectF boxes centred on the origin and converts longitude/latitude into world coordinates
 * through the MapView map calculator. Box sizes are given in dp and multiplied by the display
 * density so they keep the same physical size on different screens.
 */
package com.zalmevex.school.map.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.zalmevex.mapview.MapView;

public class ZMapUtil {
    public static float font_size(MapView.LMap map) {
        // FONT_SIZE is scaled by the map's density, so density 3 gives 36.
        return map.getDensity() * FONT_SIZE;
    }
    public static final float FONT_SIZE = 12f;
    /**
     * 获取RectF
     *
     * @param activity
     * @return 返回默认的10*10dp的RectF
     */
    public static RectF getRectF(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        // Extends 10dp on each side of the origin, so at density 2 it is (-20, -20, 20, 20).
        return new RectF(-10f * density, -10f * density, 10f * density, 10f * density);
    }
    /**
     * 获取RectF
     *
     * @param activity
     * @return 返回默认的13*13dp的RectF
     */
    public static RectF getRectF2(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        // Same as getRectF but 13dp on each side, so at density 2 it is (-26, -26, 26, 26).
        return new RectF(-13f * density, -13f * density, 13f * density, 13f * density);
    }
    /**
     * 获取RectF
     *
     * @param context
     * @return 返回默认的13*13dp的RectF
     */
    public static RectF gPS_RectF(Context context) {
        // Reads density from the resources, so no Activity is needed; the box is the same as
        // getRectF2.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;
        return new RectF(-13f * density, -13f * density, 13f * density, 13f * density);
    }
    /**
     * 获取RectF
     *
     * @param activity
     * @param width  左
     * @param height 上
     * @param right  右
     * @param bottom 下
     * @return
     */
    public static RectF pointRectF(Activity activity,int width, int height, int right, int bottom) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        // Left and top are negated but right and bottom are not, so width 5 and height 8 at
        // density 2 give a left of -10 and a top of -16.
        return new RectF(-width* density, -height * density,right*density,bottom * density);
    }
    /**
     * 经纬度转世界坐标的点
     *
     * @param lMap            地图
     * @param map_point_Value 经纬度
     * @return 世界坐标
     */
    public static float[] map2World2f(MapView.LMap lMap, double[] map_point_Value) {
        // If the transform throws, the exception is printed and the zero-filled array is returned,
        // so a failure looks like (0, 0).
        float[] to_point_Value = new float[2];
        try {
            lMap.getMapCalculator().transformMapToWorld2f(map_point_Value, to_point_Value);
        } catch (Exception e) {
                e.printStackTrace();
        }
        return to_point_Value;
    }
    /**
     * 经纬度转世界坐标的点
     *
     * @param lMap 地图
     * @param lon  经度
     * @param lat  纬度
     * @return 世界坐标
     */
    public static float[] mapStringtoWord(MapView.LMap lMap,String lon, String lat) {
        double[] map_point_Value = new double[2];float[] to_point_Value = new float[2];
        // Longitude goes in slot 0 and latitude in slot 1. Unlike map2World2f, nothing is caught
        // here, so a malformed or null string throws to the caller.
        map_point_Value[0] = Double.parseDouble(lon);
        map_point_Value[1] = Double.parseDouble(lat);

        lMap.getMapCalculator().transformMapToWorld2f(map_point_Value, to_point_Value);
        return to_point_Value;
    }
}
