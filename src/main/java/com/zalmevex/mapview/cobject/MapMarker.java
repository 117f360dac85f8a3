package com.zalmevex.mapview.cobject;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * An image at a world point. rect is where the image lies around the point, in screen pixels
 * (y down): (-w, -2h, w, 0) stands the image on the point.
 */
public class MapMarker extends MapCObject {
    int markerPtr = newPtr();
    float[] world;
    Bitmap bitmap;
    Bitmap pressedBitmap;
    RectF rect;
    OnMarkerClickListener clickListener;

    public MapMarker(float[] world, Bitmap bitmap, RectF rect) {
        this.world = world;
        this.bitmap = bitmap;
        this.rect = rect;
    }

    public void setOnClickListener(OnMarkerClickListener listener, Bitmap pressedBitmap) {
        this.clickListener = listener;
        this.pressedBitmap = pressedBitmap;
    }

    public float[] getWorld() {
        return world;
    }

    /** Whether a tap dx, dy pixels away from the marker's point falls on its image and is answered. */
    public boolean isClickedAt(float dx, float dy) {
        // A marker without a listener or rect never takes a tap. For example, with rect (-20, -40,
        // 20, 0), a tap 10 px above the point hits.
        return clickListener != null && rect != null && rect.contains(dx, dy);
    }

    /** Calls the marker's listener. */
    public void performClick() {
        // Call only after isClickedAt has returned true; without a listener this throws
        // NullPointerException.
        clickListener.onClick(this);
    }

    public interface OnMarkerClickListener {
        void onClick(MapMarker marker);
    }
}
