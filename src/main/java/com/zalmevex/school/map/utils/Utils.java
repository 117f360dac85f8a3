/*
 * Gathers screen-unit conversions, bitmap downsampling, date-string handling, plane geometry and
 * campus-location state for the map. The cache directory, gate location and 3D center live on one
 * lazily created instance reached through getInstance, while the school bounding box and the touch
 * flag are static and shared by all callers. setSchoolRange replaces the box that isInSchool
 * reads. decodeSampledBitmapFromResource reads image bounds first and then decodes using the
 * factor from calculateInSampleSize.
 */
package com.zalmevex.school.map.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.github.lorsavan.cache.ACache;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    /**
     * 是否可以点击
     */
    public static boolean isTouchable = true;

    public static int dip2px(Context context, float pixValue) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, so 10dp at density 2.75
        // gives 27.5 + 0.5, which becomes 28.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pixValue * scale + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        // scaledDensity also reflects the user's font-size setting, so text sizes follow it.
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    public static Utils getInstance() {
        // The instance is created on the first call; the second check inside the lock keeps a
        // thread that waited on the lock from creating another.
        if (util == null) {
            synchronized (Utils.class) {
                if (util == null) {
                    util = new Utils();
                }
            }
        }
        return util;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 减去状态栏高度
        int identifier = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = identifier > 0 ? activity.getResources().getDimensionPixelSize(identifier) : 0;
        // For example, 1920 pixels of display height minus a 63-pixel status bar gives 1857.
        return metrics.heightPixels - statusBarHeight;
    }

    /**
     * ACache的缓存路径
     *
     * @param context
     * @return
     */
    public ACache CachePath(Context context) {
        // The File is built once from the first context passed in and then reused, so later
        // contexts do not change the directory.
        if (file == null) {
            file = new File(context.getCacheDir(), "ACache");
        }
        return ACache.get(file);
    }

    /**
     * 比较时间
     *
     * @param first  要比较的第一个
     * @param second 要比较的第二个
     * @return 前面的小于或等于第二个返回true
     */
    public boolean CompareDate(String first, String second) {
        boolean flag = false;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date dt1 = df.parse(first);
            Date dt2 = df.parse(second);

            if (dt1.getTime() <= dt2.getTime()) {
                flag = true;
            } else if (dt1.getTime() < dt2.getTime()) {
                flag = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return flag;
    }

    /**
     * Chooses the smaller of the rounded height and width ratios so that neither side is shrunk
     * past its target. An image with outHeight 600 and outWidth 400, against a 50x60 target, gives
     * ratios of 10 and 8 and so 8. If neither side is larger than its target, the result stays 1.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        int heightRatio;
        int widthRatio;

        if (height > reqHeight || width > reqWidth) {
            heightRatio = Math.round((float) height / (float) reqHeight);
            widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * 将接口中的时间日期转换为MM.dd 格式
     *
     * @param datetime
     * @return
     */
    public String changeDateTime(String datetime) {
        String resultDate = datetime;
        try {
            // Drops everything up to and including the first hyphen, then turns the remaining
            // hyphens into dots, so YYYY-MM-DD becomes MM.DD. A string with no hyphen is returned
            // whole because indexOf gives -1 and the substring then starts at 0. A null input
            // causes an exception that is caught and printed, and null is returned.
            resultDate = datetime.substring(datetime.indexOf("-") + 1, datetime.length()).replaceAll("-", ".");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultDate;
    }

    //计算出InsampleSize的方法
    public Bitmap decodeSampledBitmapFromResource(Context context, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight in options without loading pixels;
        // the second decode uses the computed sample size to load a reduced bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    public double distance(float x1, float y1, float x2, float y2) {
        return Math.sqrt((x2 - x1) * (x2 - x1) + ((y2 - y1) * (y2 - y1)));
    }

    public boolean isInCircle(float x1, float y1, float x2, float y2, int radius) {
        // The comparison is strict, so a point exactly radius away counts as outside.
        return distance(x1, y1, x2, y2) < radius;
    }

    public double[] getSchoolGateLocation() {
        // Returns the stored array itself, which is null until setSchoolGateLocation has been
        // called.
        return SchoolGateLocation;
    }

    public double[] getSwCeter() {
        return sanweiCeter;
    }

    public int getTopBarHeight(Activity activity) {
        return activity.getWindow().findViewById(android.R.id.content).getTop();
    }

    public boolean isInSchool(double[] location) {
        // location[0] is checked against west and east and location[1] against south and north;
        // all bounds are strict, so a point on an edge counts as outside. The array needs at least
        // two elements.
        return location[1] > schoolRage[1] && location[1] < schoolRage[3] && location[0] > schoolRage[0] && location[0] < schoolRage[2];
    }

    public void setSchoolGateLocation(double x, double y) {
        this.SchoolGateLocation = new double[]{x, y};
    }

    /**
     * A权限范围
     *
     * @param west  西边界经度
     * @param south 南边界纬度
     * @param east  东边界经度
     * @param north 北边界纬度
     */
    public void setSchoolRange(double west, double south, double east, double north) {
        schoolRage = new double[]{west, south, east, north};
    }

    public void setswCeter(double[] ceter) {
        // Keeps the caller's array reference instead of copying it.
        this.sanweiCeter = ceter;
    }

    //string 转bitmap
    public Bitmap stringToBitMap(String name, String defType, Context context) {
        // Resolves the resource id by name and type within this app's package, then decodes it
        // downsampled toward a 50x60 target.
        int resId = context.getResources().getIdentifier(name, defType, context.getPackageName());
        return decodeSampledBitmapFromResource(context, resId, 50, 60);
    }

    //把字符串的转换成double类型的一一对应的数组；  参数: "(string,double)"
    public double[] stringToduble(String string) {
        double[] doubles = new double[2];
        try {
            // Strips the first and last characters, such as the parentheses, and splits the rest
            // on commas, so "(113.9,33.0)" gives {113.9, 33.0}. Only NumberFormatException is
            // caught, which leaves any unparsed slots at 0.0; input without a comma throws out of
            // the method when index 1 is read.
            doubles[0] = Double.valueOf(string.substring(1, string.length() - 1).split(",")[0]);
            doubles[1] = Double.valueOf(string.substring(1, string.length() - 1).split(",")[1]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return doubles;
    }

    //静态的工具类
    private static Utils util;
    //A缓存到的文件
    private File file;
    // 校门坐标
    private double[] SchoolGateLocation;
    // 三维的中心
    private double[] sanweiCeter = new double[]{113.999185, 33.008633};
    // A权限范围
    public static double[] schoolRage = new double[]{113.98977421116, 33.0013244296582, 114.009764051971, 33.0186722073837};
}
