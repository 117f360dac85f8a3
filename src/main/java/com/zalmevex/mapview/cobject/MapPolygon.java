package com.zalmevex.mapview.cobject;

import java.nio.ByteBuffer;

/**
 * A flat area of the map, or, built with a width, a line of that width in metres (roads).
 * Areas with a listener answer taps on them, drawn in the highlight colours while tapped last.
 */
public class MapPolygon extends MapObject {
    public Object obj;
    float width;
    OnClickListener clickListener;
    int highlightColor;
    int highlightSideColor;

    public MapPolygon(ByteBuffer pointData, MapController.MapCalculator calculator, int color, int sideColor) {
        super(pointData, calculator, color, sideColor);
    }

    public MapPolygon(ByteBuffer pointData, MapController.MapCalculator calculator, int color, int sideColor, float width) {
        super(pointData, calculator, color, sideColor);
        this.width = width;
    }

    public boolean isPolygonValid() {
        // A line of some width needs two vertices; an area needs three.
        return vertexCount() >= (width > 0 ? 2 : 3);
    }

    public void setOnClickListener(OnClickListener listener, int highlightColor, int highlightSideColor) {
        this.clickListener = listener;
        this.highlightColor = highlightColor;
        this.highlightSideColor = highlightSideColor;
    }

    /** Whether a tap at this world point is the polygon's: an area with a listener that holds it. */
    public boolean isClickedAt(float[] world) {
        // Lines (width > 0) never take taps, whatever their listener.
        return clickListener != null && width <= 0 && containsWorld(world[0], world[1]);
    }

    /**
     * Whether a tap at this world point is the polygon's on the controller's map: a building block
     * shown over the point covers what lies flat beneath it, so there only the block's footprint (built
     * from the block's own map data) takes it.
     */
    public boolean isClickedAt(float[] world, MapController controller) {
        boolean covered = false;
        // A block's own footprint is recognised by holding the very same pointData buffer object,
        // not equal content.
        for (MapModel block : controller.mapModels) {
            if (block.containsWorld(world[0], world[1])) {
                if (pointData == block.pointData) {
                    return isClickedAt(world);
                }
                covered = true;
            }
        }
        // A point inside some other block is hidden from this area; outside every block the area
        // takes the tap as usual.
        return !covered && isClickedAt(world);
    }

    /** Calls the polygon's listener. */
    public void performClick(float[] screenPos, float[] worldPos, double[] lonlat) {
        clickListener.onClick(this, screenPos, worldPos, lonlat);
    }

    /** Draws the polygon in its highlight colours, or back in its own. */
    public void highlight(MapController.MapObjects shown, boolean on) {
        // Slot 0 carries the fill colour and slot 1 the side colour.
        shown.changeColor4F(this, 0, on ? highlightColor : color);
        shown.changeColor4F(this, 1, on ? highlightSideColor : sideColor);
    }

    public interface OnClickListener {
        void onClick(MapPolygon polygon, float[] screenPos, float[] worldPos, double[] lonlat);
    }
}
