/*
 * A progress bar that draws a centered text label over itself. By default the label is the
 * progress as a percentage; if a TextProvider is set, it is the string the provider returns for
 * each setProgress call.
 */
package com.github.lorsavan.libs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ProgressBar;

public class MyProgressBar extends ProgressBar {
    public MyProgressBar(Context context) {
        super(context);
        init(context);
    }

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    Paint paint;
    Rect textBounds;
    float density;
    String text = "0%";

    void init(Context context) {
        textBounds = new Rect();
        paint = new Paint();
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        // The size is 17 scaled by density, for example 34 pixels at density 2.
        paint.setTextSize(17f * density);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        int x = getWidth() / 2 - textBounds.centerX();
        // Text bounds are measured from the baseline, so centerY is negative. With height 40 and
        // bounds top -12, bottom 0, the baseline lands at y = 20 + 6 = 26, which centers the
        // glyphs vertically.
        int y = getHeight() / 2 - textBounds.centerY();
        // the label over the bar
        super.onDraw(canvas);
        canvas.drawText(text, x, y, paint);
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    @Override
    public synchronized void setProgress(int progress) {
        if (textProvider != null) {
            text = textProvider.setText(progress);
        } else {
            text = progress + "%";
        }
        super.setProgress(progress);
        invalidate();
    }


    TextProvider textProvider;

    public void setProgressListener(TextProvider textProvider) {
        this.textProvider = textProvider;
    }

    public interface TextProvider {
        String setText(int progress);
    }
}
