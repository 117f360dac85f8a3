package com.zalmevex.mapview.cobject;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * A bubble with a text over a world point: the bubble body is its centre button, and a square
 * at its right end is its right button. Sizes are in pixels.
 */
public class MapLabel extends MapCObject {
    int labelPtr = newPtr();
    public Object obj;
    String text;
    float[] world;
    float textSize;
    int textColor;
    int bgColor;
    OnLabelButtonClickListener centerListener;
    OnLabelButtonClickListener rightListener;
    Bitmap[] centerBitmaps;
    Bitmap[] rightBitmaps;

    public MapLabel(String text, float[] world, float textSize, int textColor, int bgColor) {
        this.text = text;
        this.world = world;
        this.textSize = textSize;
        this.textColor = textColor;
        this.bgColor = bgColor;
    }

    public void setOnCenterButtonClickListener(OnLabelButtonClickListener listener, Bitmap normal, Bitmap pressed) {
        centerListener = listener;
        centerBitmaps = new Bitmap[]{normal, pressed};
    }

    public void setOnRightButtonClickListener(OnLabelButtonClickListener listener, Bitmap normal, Bitmap pressed) {
        rightListener = listener;
        rightBitmaps = new Bitmap[]{normal, pressed};
    }

    public float[] getWorld() {
        return world;
    }

    /**
     * The listener of the button under a tap dx, dy pixels away from the label's point, or null.
     * The bubble stands a third of its height above the point.
     */
    public OnLabelButtonClickListener getListenerAt(float dx, float dy) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        // The bubble is 1.6 text sizes tall, and its width is the text plus one text size of
        // padding plus a square right button when one is set. For example, textSize 20 gives
        // height 32, with the bubble's bottom at dy -10.67 and its top at -42.67.
        float height = textSize * 1.6f;
        float button = rightListener != null ? height : 0;
        float width = paint.measureText(text == null ? "" : text) + textSize + button;
        float bottom = -height / 3;
        if (dy > bottom || dy < bottom - height || dx < -width / 2 || dx > width / 2) {
            return null;
        }
        // The rightmost square is the right button. Without a right listener that square has no
        // width, so every hit goes to centerListener, which may be null.
        return dx > width / 2 - button ? rightListener : centerListener;
    }

    public interface OnLabelButtonClickListener {
        void onClick(MapLabel label);
    }
}
