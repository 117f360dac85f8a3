package com.zalmevex.mapview.cobject;

/**
 * A polyline through world points (x, y pairs), its width in pixels.
 */
public class MapLine extends MapCObject {
    int linePtr = newPtr();
    /**
     * The array is held as given, so later changes to it reach the line.
     */
    float[] world;
    float width;
    int color;

    public MapLine(float[] world, float width, int color) {
        this.world = world;
        this.width = width;
        this.color = color;
    }
}
