/*
 * Draws a shaded layer over the window with a see-through hole on the target view, and places a
 * custom view next to that hole. The Builder fills in the fields of one GuideView; show attaches
 * it to the window's decor view and hide detaches it. onLayout and onDraw both take the target's
 * place from targetRect, so the hole and the custom view follow the target at each layout and
 * draw. The shown flag lives in SharedPreferences under a key built from the target's id.
 */
package com.github.lorsavan.libs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A first-run guide: a shaded layer over the window with a hole round the target view and a
 * custom view beside it. A tap calls the click callback; once {@link #showOnce()} has marked it
 * (per target view id), {@link #show()} shows nothing again.
 */
public class GuideView extends FrameLayout {

    public enum Direction {LEFT_BOTTOM, LEFT_TOP, RIGHT_TOP}

    public enum MyShape {RECTANGULAR, CIRCULAR}

    public interface OnClickCallback {
        void onClickedGuideView();
    }

    private static final String PREFS = "guide_view";

    private View targetView;
    private View customGuideView;
    private int guideWidth;
    private int guideHeight;
    private int offsetX;
    private int offsetY;
    private int radius;
    private int bgColor;
    private Direction direction = Direction.LEFT_BOTTOM;
    private MyShape shape = MyShape.RECTANGULAR;
    private OnClickCallback onClickCallback;
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private GuideView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default; without this the shade and hole are never drawn.
        setWillNotDraw(false);
        // A software layer gives this view its own bitmap, so the CLEAR paint erases only that
        // bitmap and the window below shows through the hole.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the layer that no child handles lands here; it does not hide the guide
                // by itself.
                if (onClickCallback != null) {
                    onClickCallback.onClickedGuideView();
                }
            }
        });
    }

    private String key() {
        // Example: a target with id 7 gives "shown_7"; a missing target, and targets sharing an
        // id, share one key.
        return "shown_" + (targetView == null ? 0 : targetView.getId());
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void show() {
        // Also returns when the guide is already attached, so repeated calls add it only once.
        if (prefs().getBoolean(key(), false) || getParent() != null) {
            return;
        }
        ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        if (customGuideView != null && customGuideView.getParent() == null) {
            // Added only on the first show; a width or height of 0 or less means wrap content.
            addView(customGuideView, new LayoutParams(guideWidth > 0 ? guideWidth : LayoutParams.WRAP_CONTENT,
                    guideHeight > 0 ? guideHeight : LayoutParams.WRAP_CONTENT));
        }
        // The decor view holds the whole window, so the layer covers the toolbar as well as the
        // content.
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** Marks this guide as shown, so that it is not shown again. */
    public void showOnce() {
        // Only saves the flag; a guide now showing stays until hide is called.
        prefs().edit().putBoolean(key(), true).apply();
    }

    private RectF targetRect() {
        int[] target = new int[2];
        int[] self = new int[2];
        targetView.getLocationInWindow(target);
        getLocationInWindow(self);
        // Both locations are window coordinates; subtracting this view's own gives the target in
        // this view's coordinates.
        float left = target[0] - self[0];
        float top = target[1] - self[1];
        return new RectF(left, top, left + targetView.getWidth(), top + targetView.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout lays out the children first; the custom view is then moved next to the
        // target.
        super.onLayout(changed, left, top, right, bottom);
        if (customGuideView == null || targetView == null) {
            return;
        }
        RectF rect = targetRect();
        int w = customGuideView.getMeasuredWidth();
        int h = customGuideView.getMeasuredHeight();
        // Example: target 100 to 300 across and 200 to 260 down, custom view 150 by 80:
        // LEFT_BOTTOM puts it at (-50, 260), LEFT_TOP at (-50, 120), RIGHT_TOP at (300, 120),
        // before the offset is added.
        float x = direction == Direction.RIGHT_TOP ? rect.right : rect.left - w;
        float y = direction == Direction.LEFT_BOTTOM ? rect.bottom : rect.top - h;
        customGuideView.layout((int) x + offsetX, (int) y + offsetY, (int) x + offsetX + w, (int) y + offsetY + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(bgColor);
        if (targetView != null) {
            RectF rect = targetRect();
            if (shape == MyShape.CIRCULAR) {
                // The radius is at least half the longer side; example: a 200 by 60 target with
                // radius 10 gets a circle of radius 100.
                canvas.drawCircle(rect.centerX(), rect.centerY(), Math.max(radius, Math.max(rect.width(), rect.height()) / 2), holePaint);
            } else {
                // Here radius rounds the corners; 0 gives square corners.
                canvas.drawRoundRect(rect, radius, radius, holePaint);
            }
        }
    }

    public static class Builder {
        private final GuideView guideView;

        private Builder(Context context) {
            // The Builder writes straight into this one view, so build returns the same instance
            // each time and setters called after build still change it.
            guideView = new GuideView(context);
        }

        public static Builder newInstance(Context context) {
            return new Builder(context);
        }

        public Builder setTargetView(View target) {
            guideView.targetView = target;
            return this;
        }

        public Builder setWidthHight(int width, int height) {
            guideView.guideWidth = width;
            guideView.guideHeight = height;
            return this;
        }

        public Builder setCustomGuideView(View view) {
            guideView.customGuideView = view;
            return this;
        }

        public Builder setDirction(Direction direction) {
            guideView.direction = direction;
            return this;
        }

        public Builder setShape(MyShape shape) {
            guideView.shape = shape;
            return this;
        }

        public Builder setRadius(int radius) {
            guideView.radius = radius;
            return this;
        }

        public Builder setBgColor(int color) {
            guideView.bgColor = color;
            return this;
        }

        public Builder setOffset(int x, int y) {
            guideView.offsetX = x;
            guideView.offsetY = y;
            return this;
        }

        public Builder setOnclickListener(OnClickCallback callback) {
            guideView.onClickCallback = callback;
            return this;
        }

        public GuideView build() {
            return guideView;
        }
    }
}
