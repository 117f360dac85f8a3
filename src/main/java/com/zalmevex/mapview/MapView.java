/*
 * Builds a map widget: a GL render view filling the frame, with optional compass, zoom buttons,
 * scale bar and progress panel laid over it. Touches go raw to the MapController, and taps the
 * controller reports come back through LMap's click dispatcher, which tries labels, markers and
 * polygons before the map listener. LMap is the public interface; its Async methods post to a
 * main-thread Handler, so content replacements and redraws run in call order. Camera moves,
 * touches, size changes and content replacements end with refreshMapAsync, which recomputes what
 * is shown and draws a frame.
 */
package com.zalmevex.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmevex.mapview.cobject.MapController;
import com.zalmevex.mapview.cobject.MapGLView;
import com.zalmevex.mapview.cobject.MapLabel;
import com.zalmevex.mapview.cobject.MapLine;
import com.zalmevex.mapview.cobject.MapMarker;
import com.zalmevex.mapview.cobject.MapModel;
import com.zalmevex.mapview.cobject.MapPolygon;
import com.zalmevex.mapview.cobject.MapText;
import com.zalmevex.mapview.util.utils.DrawableUtil;

import java.util.ArrayList;

/**
 * The map: the engine's renderer with the compass, zoom, scale bar and progress views over it. It
 * hands its touches to the engine (MapController) and works through its LMap.
 */
public class MapView extends FrameLayout {
    private final MapController controller = new MapController();
    private final LMap lMap = new LMap();
    /**
     * Posts run on the UI thread in posting order, which LMap's Async methods rely on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MapGLView glView;
    private ImageView compassView;
    private LinearLayout zoomView;
    private TextView measureView;
    private LinearLayout progressView;
    private ProgressBar progressBar;
    private TextView progressText;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        glView = new MapGLView(getContext());
        // Added first, so overlay views added later sit above it in the frame.
        addView(glView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Taps the engine recognises come back through this dispatcher, not through View click
        // handling.
        controller.setOnClickListener(lMap.clickDispatcher);
    }

    public LMap getLMap() {
        return lMap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The engine learns the new pixel size before the redraw is queued, so the frame uses it.
        controller.screenChange(w, h);
        lMap.refreshMapAsync();
    }

    /** Hands the touch to the engine as {action, x0, y0, x1, y1, ...}. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Example: two pointers give 5 floats {action, x0, y0, x1, y1}; the masked action drops
        // the pointer index bits.
        float[] points = new float[1 + event.getPointerCount() * 2];
        points[0] = event.getActionMasked();
        for (int i = 0; i < event.getPointerCount(); i++) {
            points[1 + i * 2] = event.getX(i);
            points[2 + i * 2] = event.getY(i);
        }
        controller.onTouch(points);
        lMap.refreshMapAsync();
        // Always consumes the event, so touches never reach views beneath the map.
        return true;
    }

    private LayoutParams cornerParams(int gravity, int marginX, int marginY) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
        float density = lMap.getDensity();
        // Margins are dp scaled by density and truncated: 10 dp at density 1.5 gives 15 px on each
        // side.
        lp.setMargins((int) (marginX * density), (int) (marginY * density), (int) (marginX * density), (int) (marginY * density));
        return lp;
    }

    private ImageButton button(Bitmap normal, Bitmap pressed, OnClickListener listener) {
        ImageButton button = new ImageButton(getContext());
        button.setBackgroundDrawable(DrawableUtil.createDrawable(normal, pressed));
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * The map's interface. Methods named Async may be called from any thread; what they change is
     * done on the main thread, in call order.
     */
    public class LMap {
        /**
         * Receives only taps that no label, marker or polygon took.
         */
        private MapController.OnClickListener mapClickListener;
        private ArrayList<MapPolygon> polygons = new ArrayList<>();
        /**
         * The polygon last tapped; through the dispatcher at most one polygon is highlighted at a
         * time.
         */
        private MapPolygon highlighted;
        private MapBackgroundTexture backgroundTexture;

        /** Taps the engine reports go to the label, marker or polygon under them (a shown building block's own), else to the map's listener. */
        final MapController.OnClickListener clickDispatcher = new MapController.OnClickListener() {
            @Override
            public void onClick(MapController c, float[] screenPos, float[] worldPos, double[] lonlat) {
                // Lists are walked from the end, so of two overlapping items the later one in its
                // list takes the tap; labels are tried before markers, markers before polygons.
                for (int i = controller.showLabels.size() - 1; i >= 0; i--) {
                    MapLabel label = controller.showLabels.get(i);
                    float[] offset = screenOffset(label.getWorld(), worldPos);
                    // offset is the label relative to the tap; negated, it is the tap's pixel
                    // position relative to the label.
                    MapLabel.OnLabelButtonClickListener listener = label.getListenerAt(-offset[0], -offset[1]);
                    if (listener != null) {
                        listener.onClick(label);
                        // Returns at the first hit, so one tap fires one listener.
                        return;
                    }
                }
                for (int i = controller.showMarkers.size() - 1; i >= 0; i--) {
                    MapMarker marker = controller.showMarkers.get(i);
                    float[] offset = screenOffset(marker.getWorld(), worldPos);
                    if (marker.isClickedAt(-offset[0], -offset[1])) {
                        marker.performClick();
                        return;
                    }
                }
                for (int i = polygons.size() - 1; i >= 0; i--) {
                    MapPolygon polygon = polygons.get(i);
                    if (polygon.isClickedAt(worldPos, controller)) {
                        // The old highlight is cleared before the new one is set; tapping the
                        // highlighted polygon again clears and sets it again.
                        if (highlighted != null) {
                            highlighted.highlight(controller.showPolygons, false);
                        }
                        highlighted = polygon;
                        polygon.highlight(controller.showPolygons, true);
                        polygon.performClick(screenPos, worldPos, lonlat);
                        // The highlight change only shows after a redraw.
                        refreshMapAsync();
                        return;
                    }
                }
                if (mapClickListener != null) {
                    mapClickListener.onClick(c, screenPos, worldPos, lonlat);
                }
            }
        };

        /** Where a world point lies on screen, in pixels from where the tap's world point lies. */
        private float[] screenOffset(float[] world, float[] tapWorld) {
            // The world delta divided by world units per pixel gives pixels, then rotating by the
            // map's Z rotation turns it to screen axes. With no rotation and 0.5 world per px, a
            // delta of (5, 2) becomes (10, 4), returned as (10, -4).
            float worldPerPx = controller.getWorldPerPx();
            double rotate = controller.getRotateZ();
            float dx = (world[0] - tapWorld[0]) / worldPerPx;
            float dy = (world[1] - tapWorld[1]) / worldPerPx;
            float rx = (float) (dx * Math.cos(rotate) - dy * Math.sin(rotate));
            float ry = (float) (dx * Math.sin(rotate) + dy * Math.cos(rotate));
            return new float[]{rx, -ry};
        }

        private void onMain(Runnable runnable) {
            // Only queues; the runnable runs later on the main looper, after everything posted
            // before it.
            mainHandler.post(runnable);
        }

        public MapController.MapInitStruct createDefaultInitStruct() {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Uses the full display size in pixels and its density, with null for the last two
            // arguments.
            return MapController.createMapInitStruct(dm.widthPixels, dm.heightPixels, dm.density, null, null);
        }

        public void initMapView(MapController.MapInitStruct initStruct) {
            controller.initailize(initStruct);
            refreshMapAsync();
        }

        public MapController.MapCalculator getMapCalculator() {
            return controller.map;
        }

        public float getDensity() {
            return getResources().getDisplayMetrics().density;
        }

        public float getMapScale() {
            return controller.getScale();
        }

        public void setMapScale(float scale) {
            controller.setScale(scale);
            refreshMapAsync();
        }

        public void setMapCenter(double[] lonlat) {
            controller.setCenter(lonlat);
            refreshMapAsync();
        }

        public void setMapCenter(float[] world) {
            double[] lonlat = new double[2];
            // Needs controller.map set, as the world to lon/lat conversion goes through it.
            controller.map.transformWorld2fToMap(world, lonlat);
            setMapCenter(lonlat);
        }

        /** Moves to the first lon, lat pair of the array. */
        public void animateToLonlat(double[] lonlat) {
            // Only the first two values are taken, so a longer array is fine; the new array keeps
            // later changes by the caller out of the animation.
            controller.animateToCenter(new double[]{lonlat[0], lonlat[1]});
            refreshMapAsync();
        }

        /** Enlarges the map twice. */
        public void animateZoomIn() {
            controller.animateZoomIn();
            refreshMapAsync();
        }

        /** Shrinks the map by half. */
        public void animateZoomOut() {
            controller.animateZoomOut();
            refreshMapAsync();
        }

        public void setOnMapClickListener(MapController.OnClickListener listener) {
            mapClickListener = listener;
        }

        /** The listener hears when the scale crosses one of the thresholds. */
        public void setOnScaleListener(MapController.OnScaleListener listener, float[] thresholds) {
            controller.setOnScaleListener(listener, thresholds);
        }

        public void setSkewAble(boolean able) {
            controller.setSkewAble(able);
        }

        public void setRotateAble(boolean able) {
            controller.setRotateAble(able);
        }

        public void setSkewRegion(float[] region) {
            controller.setSkewRegion(region);
        }

        /** The compass at x, y dp from the top left corner; a tap turns the map back north up. */
        public void showCompass(boolean show, Bitmap normal, Bitmap pressed, int x, int y) {
            // An existing compass is removed first, so calling again replaces it and show false
            // only removes it.
            if (compassView != null) {
                removeView(compassView);
                compassView = null;
            }
            // A null normal bitmap shows no compass even when show is true.
            if (show && normal != null) {
                compassView = button(normal, pressed, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.animateToNormal();
                        refreshMapAsync();
                    }
                });
                // x and y are dp, scaled by density in cornerParams.
                addView(compassView, cornerParams(Gravity.TOP | Gravity.LEFT, x, y));
            }
        }

        /** Zoom buttons at the bottom right: "in" enlarges the map, "out" shrinks it. */
        public void showZoomView(boolean show, Bitmap inNormal, Bitmap inPressed, Bitmap outNormal, Bitmap outPressed) {
            if (zoomView != null) {
                removeView(zoomView);
                zoomView = null;
            }
            // Both normal bitmaps are required; the pressed ones are passed on as given.
            if (show && inNormal != null && outNormal != null) {
                zoomView = new LinearLayout(getContext());
                zoomView.setOrientation(LinearLayout.VERTICAL);
                zoomView.addView(button(inNormal, inPressed, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animateZoomIn();
                    }
                }));
                zoomView.addView(button(outNormal, outPressed, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animateZoomOut();
                    }
                }));
                addView(zoomView, cornerParams(Gravity.BOTTOM | Gravity.RIGHT, 10, 10));
            }
        }

        /** The scale bar at the bottom left: the metres that 100 dp span, text and bar colours. */
        public void showMeasure(boolean show, int textColor, int barColor) {
            if (measureView != null) {
                removeView(measureView);
                measureView = null;
            }
            if (show) {
                measureView = new TextView(getContext());
                measureView.setTextColor(textColor);
                // The mask caps the alpha byte at 0x55: opaque 0xff336699 becomes 0x55336699, so
                // the bar stays see-through.
                measureView.setBackgroundColor(barColor & 0x55ffffff);
                // Exactly 100 dp wide, matching the 100 dp whose length refreshMapAsync writes
                // into it.
                measureView.setWidth((int) (100 * getDensity()));
                addView(measureView, cornerParams(Gravity.BOTTOM | Gravity.LEFT, 10, 10));
                // Redraw so the new bar gets its text at once.
                refreshMapAsync();
            }
        }

        private void ensureProgressView() {
            // Built lazily and hidden, only on the main thread; each progress method calls this
            // first, so they work in any order.
            if (progressView == null) {
                progressView = new LinearLayout(getContext());
                progressView.setOrientation(LinearLayout.VERTICAL);
                progressView.setGravity(Gravity.CENTER);
                progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setMax(100);
                progressText = new TextView(getContext());
                progressView.addView(progressBar, new LinearLayout.LayoutParams((int) (200 * getDensity()), LayoutParams.WRAP_CONTENT));
                progressView.addView(progressText);
                progressView.setVisibility(GONE);
                addView(progressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        }

        public void setProgressAsync(final float progress) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    ensureProgressView();
                    // progress is a fraction on a 0 to 100 bar, truncated: 0.5 gives 50, 0.999
                    // gives 99.
                    progressBar.setProgress((int) (progress * 100));
                }
            });
        }

        public void setProgressMessageAsync(final String message) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    ensureProgressView();
                    progressText.setText(message);
                }
            });
        }

        public void showProgressAsync(final boolean show) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    ensureProgressView();
                    progressView.setVisibility(show ? VISIBLE : GONE);
                }
            });
        }

        public void setMapSurfaceHolderCallback(SurfaceHolder.Callback callback) {
            glView.setSurfaceCallback(callback);
        }

        /** The texture replaced (null takes it off) is released. */
        public void setMapBackgroundTexture(MapBackgroundTexture texture) {
            // Setting the same texture again does not release it; setting another one or null
            // releases the old one.
            if (backgroundTexture != null && backgroundTexture != texture) {
                backgroundTexture.release();
            }
            backgroundTexture = texture;
        }

        public boolean setMapBackgroundTextureUnknowImage(Bitmap bitmap) {
            // False when no background texture is set.
            return backgroundTexture != null && backgroundTexture.createUnknowImage(glView, bitmap);
        }

        /** Has the background texture build the base image of the whole map, size pixels square. */
        public boolean createUndermostTexture(int size) {
            // False when there is no texture or controller.map is null; the texture builds from
            // the engine's current map.
            return backgroundTexture != null && controller.map != null
                    && backgroundTexture.createUnderMostTexture(glView, controller, size);
        }

        /** Finds what is to be shown now and draws a frame. */
        public void refreshMapAsync() {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // Texts are refreshed after the other overlays, and the frame is drawn last,
                    // after the texture, scale bar and compass are updated.
                    controller.refreshShowOverlaysExceptTexts();
                    controller.refreshShowTexts();
                    if (backgroundTexture != null) {
                        backgroundTexture.refreshMainThread(glView);
                    }
                    if (measureView != null && controller.map != null) {
                        // 100 dp in pixels times world units per pixel is the world length the bar
                        // spans: density 2 and 0.5 world per px give 100 units, then converted to
                        // metres and rounded.
                        float world = 100 * getDensity() * controller.getWorldPerPx();
                        measureView.setText(Math.round(controller.map.getMeterFromWorld(world)) + " m");
                    }
                    if (compassView != null) {
                        // The engine's rotation is in radians; the view takes degrees.
                        compassView.setRotation((float) Math.toDegrees(controller.getRotateZ()));
                    }
                    glView.drawFrame();
                }
            });
        }

        private <T> ArrayList<T> copy(ArrayList<T> list) {
            // A null list becomes empty; a non-null list is copied on the calling thread, so later
            // changes by the caller do not reach the queued update.
            return list == null ? new ArrayList<T>() : new ArrayList<>(list);
        }

        public void refreshMapPolygonsAsync(ArrayList<MapPolygon> list) {
            final ArrayList<MapPolygon> items = copy(list);
            onMain(new Runnable() {
                @Override
                public void run() {
                    // Kept in LMap too, because the click dispatcher tests taps against this list.
                    polygons = items;
                    controller.refreshMapPolygons(items);
                }
            });
            // Posted after the update above, so the redraw runs with the new list.
            refreshMapAsync();
        }

        public void refreshMapModelsAsync(ArrayList<MapModel> list) {
            final ArrayList<MapModel> items = copy(list);
            onMain(new Runnable() {
                @Override
                public void run() {
                    controller.refreshMapModels(items);
                }
            });
            refreshMapAsync();
        }

        public void refreshMapTextsAsync(ArrayList<MapText> list) {
            final ArrayList<MapText> items = copy(list);
            onMain(new Runnable() {
                @Override
                public void run() {
                    controller.refreshMapTexts(items);
                }
            });
            refreshMapAsync();
        }

        public void refreshMapMarkersAsync(ArrayList<MapMarker> list) {
            final ArrayList<MapMarker> items = copy(list);
            onMain(new Runnable() {
                @Override
                public void run() {
                    controller.refreshMapMarkers(items);
                }
            });
            refreshMapAsync();
        }

        public void refreshMapLabelsAsync(ArrayList<MapLabel> list) {
            final ArrayList<MapLabel> items = copy(list);
            onMain(new Runnable() {
                @Override
                public void run() {
                    controller.refreshMapLabels(items);
                }
            });
            refreshMapAsync();
        }

        public void refreshMapLinesAsync(ArrayList<MapLine> list) {
            final ArrayList<MapLine> items = copy(list);
            onMain(new Runnable() {
                @Override
                public void run() {
                    controller.refreshMapLines(items);
                }
            });
            refreshMapAsync();
        }
    }
}
