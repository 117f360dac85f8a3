package com.zalmevex.school.map.view.bouncecircle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A layer over the list that draws an unread badge while it is dragged: a circle at the finger,
 * joined to the badge's place by a band that thins as it stretches. Let go far enough away and
 * the badge breaks off; nearer, it bounces back.
 */
public class BounceCircle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private float startX, startY, x, y;
    private String text;

    public BounceCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 10 dp in pixels; breaking off takes more than 5 radii, which is 50 dp.
        radius = 10 * getResources().getDisplayMetrics().density;
        paint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(radius);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** The drag of {@code badge}, showing {@code text}, begins. */
    public void start(View badge, String text) {
        int[] at = new int[2];
        badge.getLocationOnScreen(at);
        // Starts at the badge's center, turned from screen coordinates into this view's.
        float[] local = local(at[0] + badge.getWidth() / 2f, at[1] + badge.getHeight() / 2f);
        startX = x = local[0];
        startY = y = local[1];
        this.text = text;
        invalidate();
    }

    /** The finger is at the screen point {@code rawX, rawY}. */
    public void moveTo(float rawX, float rawY) {
        float[] local = local(rawX, rawY);
        x = local[0];
        y = local[1];
        invalidate();
    }

    /** The drag ends; true when the badge was pulled far enough to break off. */
    public boolean release() {
        boolean broken = stretch() > 5 * radius;
        // Clearing text stops all drawing until the next start.
        text = null;
        invalidate();
        return broken;
    }

    private float stretch() {
        return (float) Math.hypot(x - startX, y - startY);
    }

    /**
     * The screen point minus this view's own screen position.
     */
    private float[] local(float rawX, float rawY) {
        int[] at = new int[2];
        getLocationOnScreen(at);
        return new float[]{rawX - at[0], rawY - at[1]};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (text == null) {
            return;
        }
        // The share of the break distance still left. With radius 20 px and stretch 50 px, left is
        // 0.5, so the anchor circle and band are 10 px. At or past the break distance the band is
        // not drawn.
        float left = 1 - stretch() / (5 * radius);
        if (left > 0) {
            paint.setStrokeWidth(radius * left);
            canvas.drawCircle(startX, startY, radius * left, paint);
            canvas.drawLine(startX, startY, x, y, paint);
        }
        canvas.drawCircle(x, y, radius, paint);
        canvas.drawText(text, x, y + radius / 3, textPaint);
    }
}
