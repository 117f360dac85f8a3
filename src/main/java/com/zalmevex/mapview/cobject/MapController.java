/*
 * Wraps a native map engine that this class reaches through native methods, each keyed by an int
 * pointer held in a field. The constructor creates the native controller and receives three more
 * pointers for the polygon, model and translate-only collections. initailize must run before the
 * map calculator is used, because that is where map is assigned. Overlays follow a two-step order:
 * a refreshMap* call replaces a Java list and sends its pointers in list order; a refreshShow*
 * call then gets indices back and resolves them against those same lists.
 */
package com.zalmevex.mapview.cobject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class MapController extends MapCObject {
    /**
     * Converts between meters, world units and map coordinates by passing calculatorPtr to native
     * code; the controller's map field is the instance used here, assigned in initailize.
     */
    public class MapCalculator {
        int calculatorPtr;
        ByteBuffer level;
        public ByteBuffer underMostVertext;
        public ArrayList<UndermostImageNeed> underMostImages;

        private native float getMeterFromWorld(int calculatorPtr, float world);
        private native float getWorldFromMeter(int calculatorPtr, float meter);
        private native void transformMapToWorld2f(int calculatorPtr, double[]mapPos, float[]worldPos);
        private native void transformWorld2fToMap(int calculatorPtr, float[]worldPos, double[]mapPos);

        /**
         * Reads a four-byte int at byte offset 0 of level, using the native byte order that
         * initailize sets on this buffer.
         */
        public int getCurrentLevel() {
            return level.getInt(0);
        }

        public float getMeterFromWorld(float world) {
            return getMeterFromWorld(calculatorPtr, world);
        }

        public float getWorldFromMeter(float meter) {
            return getWorldFromMeter(calculatorPtr, meter);
        }

        /**
         * Both arrays go straight to native code with no length check, so the caller allocates
         * them at whatever size the native side expects.
         */
        public void transformMapToWorld2f(double[]mapPos, float[]worldPos) {
            transformMapToWorld2f(calculatorPtr, mapPos, worldPos);
        }

        public void transformWorld2fToMap(float[]worldPos, double[]mapPos) {
            transformWorld2fToMap(calculatorPtr, worldPos, mapPos);
        }

    }

    /**
     * Handle to one of the controller's three native object collections; objectsPtr is set only by
     * the MapController constructor, and each call names one object inside that collection by its
     * own objectPtr.
     */
    public class MapObjects {
        int objectsPtr;

        private native void changeColor4F(int objectsPtr, int objectPtr, int index, int color);
        private native void changeVertex3F(int objectsPtr, int objectPtr, float[]vertext);

        /**
         * The color is one packed int, applied to the entry at index within that object.
         */
        public void changeColor4F(MapObject object, int index, int color) {
            changeColor4F(objectsPtr, object.objectPtr, index, color);
        }

        public void changeVertex3F(MapObject object, float[]vertext) {
            changeVertex3F(objectsPtr, object.objectPtr, vertext);
        }
    }

    private OnClickListener clickListener;
    int objectPtr;
    private OnScaleListener scaleListener;
    private ByteBuffer skewAble;
    private ByteBuffer rotateAble;
    private ByteBuffer skewRegion;
    private ByteBuffer needRefresh;

    public ArrayList<MapText> showTexts = new ArrayList<>();
    public ArrayList<MapLabel> showLabels = new ArrayList<>();
    public ArrayList<MapLine> showLines = new ArrayList<>();
    public ArrayList<MapMarker> showMarkers = new ArrayList<>();
    public MapObjects showPolygons = new MapObjects();
    public MapObjects showModels = new MapObjects();
    public MapObjects showPolygonsTranslateOnly = new MapObjects();
    ArrayList<MapPolygon> mapPolygons = new ArrayList<>();
    ArrayList<MapModel> mapModels = new ArrayList<>();
    ArrayList<MapText> mapTexts = new ArrayList<>();
    ArrayList<MapLabel> mapLabels = new ArrayList<>();
    ArrayList<MapLine> mapLines = new ArrayList<>();
    ArrayList<MapMarker> mapMarkers = new ArrayList<>();

    public MapCalculator map;

    public MapController() {
        // the native side fills in the pointers of the three show-object collections
        int[] otherObjectPtrs = new int[3];
        objectPtr = newObject(otherObjectPtrs);
        // The slot order 0, 1, 2 must stay matched to polygons, models and translate-only
        // polygons, or edits go to the wrong collection.
        showPolygons.objectsPtr = otherObjectPtrs[0];
        showModels.objectsPtr = otherObjectPtrs[1];
        showPolygonsTranslateOnly.objectsPtr = otherObjectPtrs[2];
    }

    public static class MapInitStruct {
        public float ratio;
        public double[] mapRegion;
        public double[] mapMoveBound;
        public double maxResolution;
        public int[] levelRegion;
        public float density;
    }

    /**
     * Builds default startup settings; a null mapRegion or mapMoveBound becomes the same fixed
     * four-value default, and non-null arrays are stored as given, not copied.
     */
    public static MapInitStruct createMapInitStruct(float width, float height, float density, double[] mapRegion, double[] mapMoveBound){
        MapInitStruct result = new MapInitStruct();
        if(mapRegion == null) {
            result.mapRegion = new double[]{-180, -90, 180, 270};
        } else {
            result.mapRegion = mapRegion;
        }

        if(mapMoveBound == null) {
            result.mapMoveBound = new double[]{-180,-90,180,270};
        } else {
            result.mapMoveBound = mapMoveBound;
        }

        // The level range 0 to 9 and the max resolution are fixed here whatever the inputs are.
        result.levelRegion = new int[]{0,9};
        result.maxResolution = 1.40625;
        // The larger screen side sets the ratio; for 1080 by 1920 at density 3 this is 1920 / 800
        // / 3 * 1.3 = 1.04.
        result.ratio = (width > height ? width : height) / 800 / density * 1.3f;
        result.density = density;

        return result;
    }

    /**
     * Hands every init value to native code, then fetches the calculator; until this runs map is
     * null and getCurrentLevel cannot be called.
     */
    public void initailize(MapInitStruct initStruct) {
        init(objectPtr, initStruct.ratio, initStruct.mapRegion, initStruct.mapMoveBound, initStruct.maxResolution, initStruct.levelRegion, initStruct.density);
        map = getMapCaculator(objectPtr);
        // A ByteBuffer starts big-endian, so without this getInt would read the level with the
        // wrong byte order on little-endian hosts.
        map.level.order(ByteOrder.nativeOrder());
    }

    private native MapCalculator getMapCaculator(int controllerPtr);
    private native int newObject(int[]otherObjectPtrs);
    private native void deleteObject(int controllerPtr);
    private native void init(int controllerPtr, float scaleRatio, double[] mapRegion, double[] mapMoveBound, double factor, int[]levelRange, float density);
    private native float getRotateX(int controllerPtr);
    private native float getRotateZ(int controllerPtr);
    private native float getScale(int controllerPtr);
    private native float getWorldPerPx(int controllerPtr);
    private native boolean animateActive(int controllerPtr);
    private native void animateToLonlat(int controllerPtr, double[] lonlat);
    private native void animateToNormal(int controllerPtr);
    private native void animateToRotate(int controllerPtr, float rotateZ);
    private native void animateToSkew(int controllerPtr, float rotateX);
    private native void animateZoomIn(int controllerPtr);
    private native void animateZoomOut(int controllerPtr);
    private native void onTouch(int controllerPtr, float[]touchPoints);
    private native void screenChange(int controllerPtr, float width, float height);
    private native void setCenter(int controllerPtr, double[] lonlat);
    private native void setLightPosition(int controllerPtr, float x, float y, float z);
    private native void setOnClickListener(int controllerPtr, OnClickListener clickListener);
    private native void setOnScaleListener(int controllerPtr, float[] scaleRange, OnScaleListener scaleListener);
    private native void setRotateX(int controllerPtr, float rad);
    private native void setRotateZ(int controllerPtr, float rad);
    private native void setScale(int controllerPtr, float scale);

    public boolean animateActive() {
        return animateActive(objectPtr);
    }

    public void animateToCenter(double[] lonlat) {
        animateToLonlat(objectPtr, lonlat);
    }

    public void animateToNormal() {
        animateToNormal(objectPtr);
    }

    public void animateToRotate(float radian) {
        animateToRotate(objectPtr, radian);
    }

    public void animateToSkew(float radian) {
        animateToSkew(objectPtr, radian);
    }

    public void animateZoomIn() {
        animateZoomIn(objectPtr);
    }

    public void animateZoomOut() {
        animateZoomOut(objectPtr);
    }

    /**
     * Frees the native controller only when the garbage collector finalizes this object, so the
     * native memory is released at no fixed time.
     */
    @Override
    protected void finalize() throws Throwable {
        deleteObject(objectPtr);
        super.finalize();
    }

    public float getRotateX() {
        return getRotateX(objectPtr);
    }

    public float getRotateZ() {
        return getRotateZ(objectPtr);
    }

    public float getScale() {
        return getScale(objectPtr);
    }

    public float getWorldPerPx() {
        return getWorldPerPx(objectPtr);
    }

    public void onTouch(float[] touchPoints) {
        // A null argument is replaced with an empty array, so native code always receives an
        // array.
        if(touchPoints == null) touchPoints = new float[0];
        onTouch(objectPtr, touchPoints);
    }

    /**
     * Replaces the label set and returns a new list holding the previous labels; passing null
     * clears the set, and native code gets an empty pointer array.
     */
    public ArrayList<MapLabel> refreshMapLabels(ArrayList<MapLabel> labels) {
        ArrayList<MapLabel> result = new ArrayList<>();
        result.addAll(mapLabels);

        mapLabels.clear();
        if(labels != null) mapLabels.addAll(labels);

        // Pointers go in list order, and the indices later returned for type 1 are positions in
        // this same list, so the order must not change between the two calls.
        int[] labelPtrs = new int[mapLabels.size()];
        for(int i=0;i<labelPtrs.length;i++) {
            labelPtrs[i] = mapLabels.get(i).labelPtr;
        }
        refreshMapLabels(objectPtr, labelPtrs);
        return result;
    }

    private native void refreshMapLabels(int controllerPtr, int[]labelPtrs);

    /**
     * Same swap as the label version: old lines are returned, null clears, and pointer order fixes
     * what the type 2 indices mean.
     */
    public ArrayList<MapLine> refreshMapLines(ArrayList<MapLine> lines) {
        ArrayList<MapLine> result = new ArrayList<>();
        result.addAll(mapLines);

        mapLines.clear();
        if(lines != null) mapLines.addAll(lines);

        int[] linePtrs = new int[mapLines.size()];
        for(int i=0;i<linePtrs.length;i++) {
            linePtrs[i] = mapLines.get(i).linePtr;
        }
        refreshMapLines(objectPtr, linePtrs);
        return result;
    }

    private native void refreshMapLines(int controllerPtr, int[]linePtrs);

    /**
     * Same swap for markers; their pointer order is what the type 3 indices refer to.
     */
    public ArrayList<MapMarker> refreshMapMarkers(ArrayList<MapMarker> markers) {
        ArrayList<MapMarker> result = new ArrayList<>();
        result.addAll(mapMarkers);

        mapMarkers.clear();
        if(markers != null)mapMarkers.addAll(markers);

        int[] markerPtrs = new int[mapMarkers.size()];
        for(int i=0;i<markerPtrs.length;i++) {
            markerPtrs[i] = mapMarkers.get(i).markerPtr;
        }
        refreshMapMarkers(objectPtr, markerPtrs);
        return result;
    }

    private native void refreshMapMarkers(int controllerPtr, int[] markerPtrs);

    /**
     * Same swap for models, sending each model's objectPtr; no show list is rebuilt for models
     * here.
     */
    public ArrayList<MapModel> refreshMapModels(ArrayList<MapModel> models) {
        ArrayList<MapModel> result = new ArrayList<>();
        result.addAll(mapModels);

        mapModels.clear();
        if(models != null) mapModels.addAll(models);

        int[] modelPtrs = new int[mapModels.size()];
        for(int i=0;i<modelPtrs.length;i++) {
            modelPtrs[i] = mapModels.get(i).objectPtr;
        }
        refreshMapModels(objectPtr, modelPtrs);
        return result;
    }

    private native void refreshMapModels(int controllerPtr, int[]modelPtrs);

    /**
     * Same swap for polygons through their objectPtr; polygons are edited through the MapObjects
     * handles rather than a show list.
     */
    public ArrayList<MapPolygon> refreshMapPolygons(ArrayList<MapPolygon> polygons) {
        ArrayList<MapPolygon> result = new ArrayList<>();
        result.addAll(mapPolygons);

        mapPolygons.clear();
        if(polygons != null) mapPolygons.addAll(polygons);

        int[] polygonPtrs = new int[mapPolygons.size()];
        for(int i=0;i<polygonPtrs.length;i++) {
            polygonPtrs[i] = mapPolygons.get(i).objectPtr;
        }
        refreshMapPolygons(objectPtr, polygonPtrs);
        return result;
    }

    private native void refreshMapPolygons(int controllerPtr, int[] polygonPtrs);

    /**
     * Same swap for texts; the type 0 indices used by refreshShowTexts point into this list.
     */
    public ArrayList<MapText> refreshMapTexts(ArrayList<MapText> texts) {
        ArrayList<MapText> result = new ArrayList<>();
        result.addAll(mapTexts);

        mapTexts.clear();
        if(texts != null) mapTexts.addAll(texts);

        int[] textPtrs = new int[mapTexts.size()];
        for(int i=0;i<textPtrs.length;i++) {
            textPtrs[i] = mapTexts.get(i).textPtr;
        }
        refreshMapTexts(objectPtr, textPtrs);
        return result;
    }

    private native void refreshMapTexts(int controllerPtr, int[] textPtrs);

    /**
     * The native refresh runs first so the indices fetched next reflect the new visibility; type
     * codes 1, 2 and 3 pick labels, lines and markers.
     */
    public void refreshShowOverlaysExceptTexts() {
        refreshShowOverlaysExceptTexts(objectPtr);

        showLabels.clear();
        showLines.clear();
        showMarkers.clear();
        int[]labelIndices = getShowMapOverlaysIndices(objectPtr, 1);
        int[]lineIndices = getShowMapOverlaysIndices(objectPtr, 2);
        int[]markerIndices = getShowMapOverlaysIndices(objectPtr, 3);

        // Each index is a position in mapLabels from the last refreshMapLabels call; an index at
        // or past its size throws IndexOutOfBoundsException.
        for (int i = 0; i < labelIndices.length; i++) {
            showLabels.add(mapLabels.get(labelIndices[i]));
        }
        for (int i = 0; i < lineIndices.length; i++) {
            showLines.add(mapLines.get(lineIndices[i]));
        }
        for (int i = 0; i < markerIndices.length; i++) {
            showMarkers.add(mapMarkers.get(markerIndices[i]));
        }
    }

    private native void refreshShowOverlaysExceptTexts(int controllerPtr);

    /**
     * Refreshes only texts, through type code 0, so text visibility can update separately from the
     * other overlays.
     */
    public void refreshShowTexts() {
        refreshShowTexts(objectPtr);

        showTexts.clear();
        int[]textIndices = getShowMapOverlaysIndices(objectPtr, 0);
        for (int i = 0; i < textIndices.length; i++) {
            showTexts.add(mapTexts.get(textIndices[i]));
        }
    }

    private native int[] getShowMapOverlaysIndices(int controllerPtr, int type);
    private native void refreshShowTexts(int controllerPtr);

    public void screenChange(float width, float height) {
        screenChange(objectPtr, width, height);
    }

    public void setCenter(double[] center) {
        setCenter(objectPtr, center);
    }

    public void setLightPosition(float x, float y, float z) {
        setLightPosition(objectPtr, x, y, z);
    }

    /**
     * Writes 1 into byte 0 of needRefresh; nothing in this class resets it to 0.
     */
    public void setNeedsRefresh() {
        needRefresh.put(0, (byte) 1);
    }

    /**
     * The listener is kept in a field because the static onClick reads it from the controller; it
     * is also passed to native code.
     */
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
        setOnClickListener(objectPtr, listener);
    }

    /**
     * The listener is kept in a field for the static onScale, and scaleRange goes to native code
     * unchanged.
     */
    public void setOnScaleListener(OnScaleListener scaleListener, float[] scaleRange) {
        this.scaleListener = scaleListener;
        setOnScaleListener(objectPtr, scaleRange, scaleListener);
    }

    /**
     * Stores the flag as a single byte at offset 0, 1 for enabled and 0 for disabled; no native
     * method is called.
     */
    public void setRotateAble(boolean enable) {
        if (enable) {
            rotateAble.put(0, (byte) 1);
        } else {
            rotateAble.put(0, (byte) 0);
        }
    }

    /**
     * The rotate angle is set on the Z axis, while setSkewAngle below sets the X axis; both are in
     * radians.
     */
    public void setRotateAngle(float rad) {
        setRotateZ(objectPtr, rad);
    }

    public void setScale(float scale) {
        setScale(objectPtr, scale);
    }

    /**
     * Same one-byte flag at offset 0 as setRotateAble, in its own buffer.
     */
    public void setSkewAble(boolean enable) {
        if (enable) {
            skewAble.put(0, (byte) 1);
        } else {
            skewAble.put(0, (byte) 0);
        }
    }

    public void setSkewAngle(float rad) {
        setRotateX(objectPtr, rad);
    }

    /**
     * Ignored when region is null or has fewer than two values; the two floats go at byte offsets
     * 0 and 4, and the native order is applied first so they are written in the host's layout.
     */
    public void setSkewRegion(float[] region) {
        if (region != null && region.length >= 2) {
            skewRegion.order(ByteOrder.nativeOrder());
            skewRegion.putFloat(0, region[0]);
            skewRegion.putFloat(4, region[1]);
        }
    }

    public interface OnClickListener {
        void onClick(MapController controller, float[] screenPos, float[] worldPos, double[] mapPos);
    }

    public interface OnScaleListener {
        void onScale(MapController controller, float scale, boolean userProc);
    }

    /**
     * Forwards to the registered click listener and does nothing when none is set.
     */
    private static void onClick(MapController controller, float[] screenPos, float[] worldPos, double[] mapPos) {
        if (controller.clickListener != null) {
            controller.clickListener.onClick(controller, screenPos, worldPos, mapPos);
        }
    }

    /**
     * Forwards the scale and the userProc flag to the registered listener, or does nothing when
     * none is set.
     */
    private static void onScale(MapController controller, float scale, boolean userProc) {
        if (controller.scaleListener != null) {
            controller.scaleListener.onScale(controller, scale, userProc);
        }
    }

    /**
     * Plain data holder with a tile position, a level and a from-to coordinate range.
     */
    public static class UndermostImageNeed {
        public int x;
        public int y;
        public int level;
        public float fromXCoord;
        public float fromYCoord;
        public float toXCoord;
        public float toYCoord;
    }

}
