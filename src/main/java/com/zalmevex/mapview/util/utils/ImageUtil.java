package com.zalmevex.mapview.util.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The map's own images: button faces, zoom signs and colour swatches, drawn in code.
 */
public class ImageUtil {

    private static Bitmap textBitmap(String text, int textColor, int bgColor, float width, float height, float textSize) {
        // The size is at least 1×1 because createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) width), Math.max(1, (int) height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(bgColor);
        // The corner radius is a fifth of the height.
        canvas.drawRoundRect(new RectF(0, 0, width, height), height / 5, height / 5, paint);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline centres the text vertically, and ascent is negative. For example, height 40
        // with ascent -28 and descent 7 puts the baseline at (40 + 28 - 7) / 2 = 30.5.
        canvas.drawText(text, width / 2, (height - paint.ascent() - paint.descent()) / 2, paint);
        return bitmap;
    }

    /** A floor button's face: the text on a width by width / 2 rounded box. */
    public static Bitmap createTopTextBitmap(String text, int textColor, int bgColor, float width, float textSize) {
        return textBitmap(text, textColor, bgColor, width, width / 2, textSize);
    }

    /** The text on a width by height rounded box. */
    public static Bitmap createRectTextBitmap(String text, int textColor, int bgColor, float width, float height) {
        return textBitmap(text, textColor, bgColor, width, height, height * 0.7f);
    }

    /** A zoom button of sizeDp: "+" to enlarge the map, "−" to shrink it. */
    public static Bitmap createZoomBitmap(float sizeDp, boolean zoomIn) {
        // Twice sizeDp in pixels; for example, 20 dp at density 2 gives an 80 px square.
        float size = sizeDp * 2 * Resources.getSystem().getDisplayMetrics().density;
        return textBitmap(zoomIn ? "+" : "−", Color.DKGRAY, 0xeeffffff, size, size, size * 0.8f);
    }

    /** The bitmap darkened, for a pressed state. */
    public static Bitmap createBitmapHighlighted(Bitmap bitmap) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Black at alpha 0x44, about 27%, is drawn over the mutable copy, leaving the given bitmap
        // as it was.
        new Canvas(result).drawColor(0x44000000);
        return result;
    }

    /** A small square of the colour. */
    public static Bitmap createColorBitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, float width, float height) {
        // Scaled with filtering; sizes below one pixel become one.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) width), Math.max(1, (int) height), true);
    }
}
