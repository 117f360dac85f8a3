/*
 * Draws a light disc, overlays a darker copy clipped to the lower part that matches percent, and
 * prints the percent in the center. setPercent clamps the value and requests a redraw.
 */
package com.zalmevex.school.map.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading indicator: a disc filled from below up to the percent done, with the percent in it.
 */
public class WaveLoadingView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int percent;

    public WaveLoadingView(Context context) {
        this(context, null);
    }

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getPercent() {
        return percent;
    }

    /** 0 to 100. */
    public void setPercent(int percent) {
        // The value is clamped, so 150 stores 100 and -5 stores 0. invalidate schedules onDraw
        // with the new value.
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0xBB, 0xDE, 0xFB));
        canvas.drawCircle(cx, cy, r, paint);
        // save and restore confine the clip to the darker disc, so the text afterwards draws
        // unclipped.
        canvas.save();
        // The clip top rises from the disc's bottom (cy + r) by percent of the diameter. With r =
        // 50, cy = 50 and percent 40, the top is 100 - 40 = 60, so the lower 40 px of the 100 px
        // disc are filled.
        canvas.clipRect(0, cy + r - 2 * r * percent / 100f, getWidth(), getHeight());
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        canvas.drawCircle(cx, cy, r, paint);
        canvas.restore();
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r / 2);
        canvas.drawText(percent + "%", cx, cy + r / 6, paint);
    }
}
