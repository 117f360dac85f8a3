package com.zalmevex.mapview.cobject;

import android.graphics.Paint;

/**
 * A text at a world point, drawn with its paint; offset moves it below the point by that many
 * pixels (the half height of the marker it names).
 */
public class MapText extends MapCObject {
    int textPtr = newPtr();
    public Object obj;
    String text;
    float[] world;
    /**
     * Pixels below the point; 0 draws the text on the point itself.
     */
    float offset;
    /**
     * The paint is held as given, so changing it later changes how the text looks.
     */
    Paint paint;

    public MapText(String text, float[] world, Paint paint) {
        this(text, world, 0, paint);
    }

    public MapText(String text, float[] world, float offset, Paint paint) {
        this.text = text;
        this.world = world;
        this.offset = offset;
        this.paint = paint;
    }
}
