/*
 * STAND-IN for the map engine's native library (not to be had): a Robolectric shadow of
 * MapController's native methods, with MapCalculator's and MapObjects' as nested shadows. It keeps
 * each controller's map region, scale, centre, rotation and screen; transforms between map (lon,
 * lat), world (map units / max resolution from the region's corner) and screen (scale * ratio
 * pixels a world unit, around the screen's centre, north up until rotated; skew is not drawn);
 * turns a tap into the onClick callback and calls onScale when the scale crosses a threshold; and
 * answers which labels, lines, markers and texts fall on the screen. Animations end at once.
 */
package com.zalmevex.stubs;

import android.view.MotionEvent;

import com.zalmevex.mapview.cobject.MapController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MapController.class)
public class ShadowMapController {
    private static final Map<Integer, ShadowMapController> CONTROLLERS = new ConcurrentHashMap<>();
    private static final double METRES_PER_DEGREE = 111319.49;
    private static final float TAP_SLOP = 10;
    private static int lastPtr;

    @RealObject
    private MapController real;
    private boolean initialised;
    private float ratio = 1;
    private double[] region = {-180, -90, 180, 270};
    private double[] moveBound = region;
    private double resolution = 1.40625;
    private int[] levels = {0, 9};
    private float width, height;
    private double[] center = {0, 0};
    private float scale = 1, rotateX, rotateZ;
    private float[] thresholds = new float[0];
    private ByteBuffer levelBuffer, rotateAble;
    private final int[][] shown = new int[4][];
    private float[] lastTouch;
    private float downX, downY;
    private boolean tap;

    private static ShadowMapController of(int ptr) {
        return CONTROLLERS.get(ptr);
    }

    @Implementation
    protected int newObject(int[] otherObjectPtrs) {
        int ptr;
        synchronized (CONTROLLERS) {
            ptr = lastPtr += 4;
        }
        for (int i = 0; i < otherObjectPtrs.length; i++) {
            otherObjectPtrs[i] = ptr + 1 + i;
        }
        rotateAble = ByteBuffer.allocateDirect(1).put(0, (byte) 1);
        ReflectionHelpers.setField(real, "rotateAble", rotateAble);
        ReflectionHelpers.setField(real, "skewAble", ByteBuffer.allocateDirect(1).put(0, (byte) 1));
        ReflectionHelpers.setField(real, "skewRegion", ByteBuffer.allocateDirect(8));
        ReflectionHelpers.setField(real, "needRefresh", ByteBuffer.allocateDirect(1));
        for (int i = 0; i < shown.length; i++) {
            shown[i] = new int[0];
        }
        CONTROLLERS.put(ptr, this);
        return ptr;
    }

    @Implementation
    protected void deleteObject(int ptr) {
        CONTROLLERS.remove(ptr);
    }

    /** A new region resets the view to the whole move bound at the smallest scale. */
    @Implementation
    protected void init(int ptr, float scaleRatio, double[] mapRegion, double[] mapMoveBound, double factor, int[] levelRange, float density) {
        boolean sameRegion = initialised && java.util.Arrays.equals(region, mapRegion);
        ratio = scaleRatio;
        region = mapRegion.clone();
        moveBound = mapMoveBound.clone();
        resolution = factor;
        levels = levelRange.clone();
        initialised = true;
        if (!sameRegion) {
            center = new double[]{(moveBound[0] + moveBound[2]) / 2, (moveBound[1] + moveBound[3]) / 2};
            scale = 0;
        }
        scale = clampScale(scale);
        setCenter(ptr, center);
    }

    @Implementation
    protected MapController.MapCalculator getMapCaculator(int ptr) {
        MapController.MapCalculator calculator = ReflectionHelpers.callConstructor(MapController.MapCalculator.class,
                ClassParameter.from(MapController.class, real));
        levelBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
        levelBuffer.putInt(0, level());
        ReflectionHelpers.setField(calculator, "calculatorPtr", ptr);
        ReflectionHelpers.setField(calculator, "level", levelBuffer);
        // the base image: the tiles of the smallest level over the move bound, placed as parts of it
        float[] bound = mapToWorld(moveBound);
        ByteBuffer vertex = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder());
        vertex.asFloatBuffer().put(new float[]{bound[0], bound[1], bound[2], bound[1], bound[2], bound[3], bound[0], bound[3]});
        calculator.underMostVertext = vertex;
        calculator.underMostImages = new ArrayList<>();
        float tile = 256f / (1 << levels[0]);
        float boundWidth = bound[2] - bound[0], boundHeight = bound[3] - bound[1];
        for (int x = (int) Math.floor(bound[0] / tile); x * tile < bound[2]; x++) {
            for (int y = (int) Math.floor(bound[1] / tile); y * tile < bound[3]; y++) {
                MapController.UndermostImageNeed need = new MapController.UndermostImageNeed();
                need.level = levels[0];
                need.x = x;
                need.y = y;
                need.fromXCoord = (x * tile - bound[0]) / boundWidth;
                need.fromYCoord = (y * tile - bound[1]) / boundHeight;
                need.toXCoord = ((x + 1) * tile - bound[0]) / boundWidth;
                need.toYCoord = ((y + 1) * tile - bound[1]) / boundHeight;
                calculator.underMostImages.add(need);
            }
        }
        return calculator;
    }

    private int level() {
        int level = (int) Math.floor(Math.log(scale) / Math.log(2));
        return Math.max(levels[0], Math.min(levels[1], level));
    }

    private float clampScale(float s) {
        return (float) Math.max(Math.pow(2, levels[0]), Math.min(Math.pow(2, levels[1] + 1), s));
    }

    /** Sets the scale and tells the scale listener of each threshold crossed: whether it is now above it. */
    private void changeScale(float newScale) {
        float old = scale;
        scale = clampScale(newScale);
        if (levelBuffer != null) {
            levelBuffer.putInt(0, level());
        }
        for (float threshold : thresholds) {
            if ((old > threshold) != (scale > threshold)) {
                ReflectionHelpers.callStaticMethod(MapController.class, "onScale",
                        ClassParameter.from(MapController.class, real),
                        ClassParameter.from(float.class, scale),
                        ClassParameter.from(boolean.class, scale > threshold));
            }
        }
    }

    @Implementation
    protected float getRotateX(int ptr) {
        return rotateX;
    }

    @Implementation
    protected float getRotateZ(int ptr) {
        return rotateZ;
    }

    @Implementation
    protected float getScale(int ptr) {
        return scale;
    }

    @Implementation
    protected float getWorldPerPx(int ptr) {
        return 1 / (scale * ratio);
    }

    @Implementation
    protected boolean animateActive(int ptr) {
        return false;
    }

    @Implementation
    protected void animateToLonlat(int ptr, double[] lonlat) {
        setCenter(ptr, lonlat);
    }

    @Implementation
    protected void animateToNormal(int ptr) {
        rotateX = 0;
        rotateZ = 0;
    }

    @Implementation
    protected void animateToRotate(int ptr, float rad) {
        setRotateZ(ptr, rad);
    }

    @Implementation
    protected void animateToSkew(int ptr, float rad) {
        rotateX = rad;
    }

    @Implementation
    protected void animateZoomIn(int ptr) {
        changeScale(scale * 2);
    }

    @Implementation
    protected void animateZoomOut(int ptr) {
        changeScale(scale / 2);
    }

    @Implementation
    protected void screenChange(int ptr, float w, float h) {
        width = w;
        height = h;
    }

    /** The centre, kept inside the move bound. */
    @Implementation
    protected void setCenter(int ptr, double[] lonlat) {
        center = new double[]{Math.max(moveBound[0], Math.min(moveBound[2], lonlat[0])),
                Math.max(moveBound[1], Math.min(moveBound[3], lonlat[1]))};
    }

    @Implementation
    protected void setOnScaleListener(int ptr, float[] scaleRange, MapController.OnScaleListener listener) {
        thresholds = scaleRange == null ? new float[0] : scaleRange.clone();
    }

    @Implementation
    protected void setRotateX(int ptr, float rad) {
        rotateX = rad;
    }

    @Implementation
    protected void setRotateZ(int ptr, float rad) {
        if (rotateAble.get(0) == 1) {
            rotateZ = rad;
        }
    }

    @Implementation
    protected void setScale(int ptr, float s) {
        changeScale(s);
    }

    // ----- transforms

    /** lon, lat pairs to world x, y pairs */
    float[] mapToWorld(double[] map) {
        float[] world = new float[map.length];
        for (int i = 0; i + 1 < map.length; i += 2) {
            world[i] = (float) ((map[i] - region[0]) / resolution);
            world[i + 1] = (float) ((map[i + 1] - region[1]) / resolution);
        }
        return world;
    }

    double[] worldToMap(float[] world) {
        double[] map = new double[world.length];
        for (int i = 0; i + 1 < world.length; i += 2) {
            map[i] = world[i] * resolution + region[0];
            map[i + 1] = world[i + 1] * resolution + region[1];
        }
        return map;
    }

    float[] worldToScreen(float x, float y) {
        float[] c = mapToWorld(center);
        float s = scale * ratio;
        float dx = (x - c[0]) * s, dy = (y - c[1]) * s;
        double rx = dx * Math.cos(rotateZ) - dy * Math.sin(rotateZ);
        double ry = dx * Math.sin(rotateZ) + dy * Math.cos(rotateZ);
        return new float[]{(float) (width / 2 + rx), (float) (height / 2 - ry)};
    }

    float[] screenToWorld(float sx, float sy) {
        float[] c = mapToWorld(center);
        float s = scale * ratio;
        float rx = sx - width / 2, ry = height / 2 - sy;
        double dx = rx * Math.cos(rotateZ) + ry * Math.sin(rotateZ);
        double dy = -rx * Math.sin(rotateZ) + ry * Math.cos(rotateZ);
        return new float[]{(float) (c[0] + dx / s), (float) (c[1] + dy / s)};
    }

    // ----- touch: {action, x0, y0, x1, y1, ...} with MotionEvent's masked actions

    @Implementation
    protected void onTouch(int ptr, float[] points) {
        if (points.length < 3) {
            return;
        }
        int action = (int) points[0];
        if (action == MotionEvent.ACTION_DOWN) {
            downX = points[1];
            downY = points[2];
            tap = true;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            tap = false;
        } else if (action == MotionEvent.ACTION_MOVE && lastTouch != null && lastTouch.length == points.length) {
            if (points.length >= 5) {
                double before = Math.hypot(lastTouch[3] - lastTouch[1], lastTouch[4] - lastTouch[2]);
                double after = Math.hypot(points[3] - points[1], points[4] - points[2]);
                if (before > 0) {
                    changeScale((float) (scale * after / before));
                }
            }
            float[] from = screenToWorld(lastTouch[1], lastTouch[2]);
            float[] to = screenToWorld(points[1], points[2]);
            float[] c = mapToWorld(center);
            setCenter(ptr, worldToMap(new float[]{c[0] + from[0] - to[0], c[1] + from[1] - to[1]}));
            tap &= Math.hypot(points[1] - downX, points[2] - downY) < TAP_SLOP;
        } else if (action == MotionEvent.ACTION_UP && tap) {
            float[] screen = {points[1], points[2]};
            float[] world = screenToWorld(screen[0], screen[1]);
            ReflectionHelpers.callStaticMethod(MapController.class, "onClick",
                    ClassParameter.from(MapController.class, real),
                    ClassParameter.from(float[].class, screen),
                    ClassParameter.from(float[].class, world),
                    ClassParameter.from(double[].class, worldToMap(world)));
        }
        lastTouch = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP ? null : points;
    }

    // ----- what is shown: the overlays whose point (a line: any of its points) is on the screen

    private boolean onScreen(float[] world) {
        for (int i = 0; world != null && i + 1 < world.length; i += 2) {
            float[] p = worldToScreen(world[i], world[i + 1]);
            if (p[0] >= 0 && p[0] <= width && p[1] >= 0 && p[1] <= height) {
                return true;
            }
        }
        return false;
    }

    private int[] shownOf(String listName) {
        List<?> items = ReflectionHelpers.getField(real, listName);
        ArrayList<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (onScreen(ReflectionHelpers.<float[]>getField(items.get(i), "world"))) {
                indices.add(i);
            }
        }
        int[] result = new int[indices.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indices.get(i);
        }
        return result;
    }

    @Implementation
    protected void refreshShowOverlaysExceptTexts(int ptr) {
        shown[1] = shownOf("mapLabels");
        shown[2] = shownOf("mapLines");
        shown[3] = shownOf("mapMarkers");
    }

    @Implementation
    protected void refreshShowTexts(int ptr) {
        shown[0] = shownOf("mapTexts");
    }

    @Implementation
    protected int[] getShowMapOverlaysIndices(int ptr, int type) {
        return shown[type];
    }

    /** MapController.MapCalculator's natives: the transforms of its controller. */
    @Implements(MapController.MapCalculator.class)
    public static class ShadowMapCalculator {

        @Implementation
        protected float getMeterFromWorld(int ptr, float world) {
            return (float) (world * of(ptr).resolution * METRES_PER_DEGREE);
        }

        @Implementation
        protected float getWorldFromMeter(int ptr, float meter) {
            return (float) (meter / (of(ptr).resolution * METRES_PER_DEGREE));
        }

        @Implementation
        protected void transformMapToWorld2f(int ptr, double[] mapPos, float[] worldPos) {
            float[] world = of(ptr).mapToWorld(mapPos);
            System.arraycopy(world, 0, worldPos, 0, Math.min(world.length, worldPos.length));
        }

        @Implementation
        protected void transformWorld2fToMap(int ptr, float[] worldPos, double[] mapPos) {
            double[] map = of(ptr).worldToMap(worldPos);
            System.arraycopy(map, 0, mapPos, 0, Math.min(map.length, mapPos.length));
        }
    }

    /** MapController.MapObjects' natives: the colours and vertices the renderer would draw objects with. */
    @Implements(MapController.MapObjects.class)
    public static class ShadowMapObjects {
        /** fill and side colour by object */
        final Map<Integer, int[]> colors = new ConcurrentHashMap<>();

        @Implementation
        protected void changeColor4F(int objectsPtr, int objectPtr, int index, int color) {
            colors.computeIfAbsent(objectPtr, k -> new int[2])[index] = color;
        }

        @Implementation
        protected void changeVertex3F(int objectsPtr, int objectPtr, float[] vertex) {
        }
    }
}
