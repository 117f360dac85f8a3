package com.zalmevex.mapview.cobject;

import java.nio.ByteBuffer;

/**
 * A building block: the outline raised by its height in metres.
 */
public class MapModel extends MapObject {
    float height;

    public MapModel(ByteBuffer pointData, MapController.MapCalculator calculator, int color, int sideColor, float height) {
        super(pointData, calculator, color, sideColor);
        this.height = height;
    }

    public boolean isModelValid() {
        // A block is raised only when its outline has at least three vertices and its height is
        // positive.
        return vertexCount() >= 3 && height > 0;
    }
}
