package com.zalmevex.mapview.cobject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A shape of the map (polygon, line or model) built from a vertex buffer of the map data:
 * lon/lat pairs of doubles in native byte order. The vertices are kept in world coordinates.
 */
public abstract class MapObject extends MapCObject {
    int objectPtr = newPtr();
    int color;
    int sideColor;
    /** x, y pairs in world coordinates */
    float[] vertexWorld = new float[0];
    public float[] centerWorld = new float[2];
    /** the map data's vertex buffer the shape was built from */
    final ByteBuffer pointData;

    MapObject(ByteBuffer pointData, MapController.MapCalculator calculator, int color, int sideColor) {
        this.color = color;
        this.sideColor = sideColor;
        this.pointData = pointData;
        if (pointData == null || calculator == null) {
            return;
        }
        // duplicate leaves the map data's own position and order untouched; all reads below use
        // absolute indexes.
        ByteBuffer points = pointData.duplicate().order(ByteOrder.nativeOrder());
        // Only whole 16-byte lon/lat pairs are read and trailing bytes are ignored; for example,
        // 40 bytes give 2 pairs, which is 4 doubles.
        double[] lonlat = new double[points.capacity() / 16 * 2];
        for (int i = 0; i < lonlat.length; i++) {
            lonlat[i] = points.getDouble(i * 8);
        }
        vertexWorld = new float[lonlat.length];
        calculator.transformMapToWorld2f(lonlat, vertexWorld);
        // centerWorld is the middle of the vertices' bounding box, not their centroid; with no
        // vertices it stays (0, 0).
        if (vertexWorld.length >= 2) {
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int i = 0; i < vertexWorld.length; i += 2) {
                minX = Math.min(minX, vertexWorld[i]);
                maxX = Math.max(maxX, vertexWorld[i]);
                minY = Math.min(minY, vertexWorld[i + 1]);
                maxY = Math.max(maxY, vertexWorld[i + 1]);
            }
            centerWorld = new float[]{(minX + maxX) / 2, (minY + maxY) / 2};
        }
    }

    int vertexCount() {
        return vertexWorld.length / 2;
    }

    /** Whether the world point lies inside the outline (even-odd rule). */
    boolean containsWorld(float x, float y) {
        boolean inside = false;
        int n = vertexCount();
        // j trails i by one and starts at the last vertex, so every edge, including the closing
        // one, is tested once.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = vertexWorld[i * 2], yi = vertexWorld[i * 2 + 1];
            float xj = vertexWorld[j * 2], yj = vertexWorld[j * 2 + 1];
            // The first test skips horizontal edges, so the division never has yj equal to yi.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }
}
