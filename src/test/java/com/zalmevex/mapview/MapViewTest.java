/*
 * Robolectric checks of MapView through its LMap controller. setUp maps 114.0 to 114.01 E and 33.0
 * to 33.01 N at a maximum resolution of 0.01/512 degree per world unit, centres the map and sets
 * scale 4. It then idles the main looper so queued work finishes. The tests cover conversions
 * between map, world and screen coordinates, which topmost object a tap reaches, zoom steps and
 * scale-threshold callbacks, building the floor map views on the application context, and the
 * loader threads ending when a background texture is removed.
 */
package com.zalmevex.mapview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.zalmevex.mapview.cobject.MapController;
import com.zalmevex.mapview.cobject.MapLabel;
import com.zalmevex.mapview.cobject.MapMarker;
import com.zalmevex.mapview.cobject.MapPolygon;
import com.zalmevex.mapview.views.FloorMapView;
import com.zalmevex.mapview.views.FloorMapView2;
import com.zalmevex.yb.nyxy.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    /**
     * Degrees per world unit: 0.01 degree spans 512 units, so 0.005 degree is 256 units.
     */
    private static final double RESOLUTION = 0.01 / 512;
    private MapView mapView;
    private MapView.LMap lMap;
    /**
     * Tap targets add themselves here in the order their listeners fire.
     */
    private final ArrayList<Object> clicked = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mapView = new MapView(activity);
        activity.setContentView(mapView);
        lMap = mapView.getLMap();
        MapController.MapInitStruct init = lMap.createDefaultInitStruct();
        init.mapRegion = new double[]{114.0, 33.0, 114.01, 33.01};
        // Panning is bounded by the mapped region itself.
        init.mapMoveBound = init.mapRegion;
        init.maxResolution = RESOLUTION;
        init.levelRegion = new int[]{1, 8};
        lMap.initMapView(init);
        lMap.setMapCenter(new double[]{114.005, 33.005});
        lMap.setMapScale(4);
        // Idling the main looper runs any work queued during initialisation before a test reads
        // the view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A DOWN and an UP at the same point with no time between form a tap. Idling afterwards lets
     * the view's queued work, such as listener calls, run before the checks.
     */
    private void tap(float x, float y) {
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The four corners of an axis-aligned square, as longitude/latitude doubles in native order,
     * starting south-west and going counter-clockwise. The 8 doubles fill the 64 bytes.
     */
    private ByteBuffer square(double lon, double lat, double half) {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.nativeOrder());
        b.putDouble(lon - half).putDouble(lat - half).putDouble(lon + half).putDouble(lat - half)
                .putDouble(lon + half).putDouble(lat + half).putDouble(lon - half).putDouble(lat + half);
        return b;
    }

    @Test
    public void transformsBetweenMapWorldAndScreen() {
        float[] world = new float[4];
        // The origin (114.0, 33.0) becomes world (0, 0), and offsets of 0.005 and 0.0025 degree
        // become 256 and 128 units.
        lMap.getMapCalculator().transformMapToWorld2f(new double[]{114.0, 33.0, 114.005, 33.0025}, world);
        assertArrayEquals(new float[]{0, 0, 256, 128}, world, 1e-3f);
        double[] lonlat = new double[2];
        lMap.getMapCalculator().transformWorld2fToMap(new float[]{256, 128}, lonlat);
        assertArrayEquals(new double[]{114.005, 33.0025}, lonlat, 1e-9);

        // a tap 100 px right of and 50 px below the screen's centre is there on the map (north up)
        final double[][] tapped = new double[1][];
        lMap.setOnMapClickListener(new MapController.OnClickListener() {
            @Override
            public void onClick(MapController c, float[] screen, float[] w, double[] ll) {
                tapped[0] = ll;
            }
        });
        float px = mapView.getWidth() / 2f + 100, py = mapView.getHeight() / 2f + 50;
        tap(px, py);
        // At scale 4, one pixel covers 1/(4*ratio) world units. So 100 px right adds
        // 100*worldPerPx*RESOLUTION degrees of longitude, and 50 px down subtracts
        // 50*worldPerPx*RESOLUTION from latitude, because screen y grows downward.
        float worldPerPx = 1 / (4 * lMap.createDefaultInitStruct().ratio);
        assertArrayEquals(new double[]{114.005 + 100 * worldPerPx * RESOLUTION, 33.005 - 50 * worldPerPx * RESOLUTION}, tapped[0], 1e-9);
    }

    @Test
    public void tapReachesTheLabelMarkerOrPolygonOnTopElseTheMap() {
        float[] centre = new float[2];
        // The world position of the map centre anchors both the marker and the label, so all three
        // objects overlap at the screen centre.
        lMap.getMapCalculator().transformMapToWorld2f(new double[]{114.005, 33.005}, centre);
        MapPolygon polygon = new MapPolygon(square(114.005, 33.005, 0.0005), lMap.getMapCalculator(), 0, 0);
        polygon.setOnClickListener(new MapPolygon.OnClickListener() {
            @Override
            public void onClick(MapPolygon p, float[] screen, float[] world, double[] lonlat) {
                clicked.add(p);
            }
        }, 0, 0);
        // The 20x20 image spans -10..10 across and -20..0 down from its point, so it stands above
        // the point; a tap 5 px above the centre lands on it.
        MapMarker marker = new MapMarker(centre, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), new RectF(-10, -20, 10, 0));
        marker.setOnClickListener(new MapMarker.OnMarkerClickListener() {
            @Override
            public void onClick(MapMarker m) {
                clicked.add(m);
            }
        }, null);
        MapLabel label = new MapLabel("Library", centre, 20, 0xff000000, 0xffffffff);
        label.setOnCenterButtonClickListener(new MapLabel.OnLabelButtonClickListener() {
            @Override
            public void onClick(MapLabel l) {
                clicked.add(l);
            }
        }, null, null);
        lMap.setOnMapClickListener(new MapController.OnClickListener() {
            @Override
            public void onClick(MapController c, float[] screen, float[] world, double[] lonlat) {
                clicked.add(c);
            }
        });
        // The refreshes are asynchronous; the idle below lets them finish before the taps.
        lMap.refreshMapPolygonsAsync(new ArrayList<>(Collections.singletonList(polygon)));
        lMap.refreshMapMarkersAsync(new ArrayList<>(Collections.singletonList(marker)));
        lMap.refreshMapLabelsAsync(new ArrayList<>(Collections.singletonList(label)));
        shadowOf(Looper.getMainLooper()).idle();
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;

        tap(x, y - 20);       // the label's bubble, above the marker's image
        tap(x, y - 5);        // the marker's image, standing on the point
        tap(x + 8, y + 5);    // the polygon only
        tap(5, 5);            // nothing: the map
        // Each tap reached exactly one listener, the topmost one: the label over the marker, the
        // marker over the polygon, and the polygon over the map.
        assertEquals(4, clicked.size());
        assertSame(label, clicked.get(0));
        assertSame(marker, clicked.get(1));
        assertSame(polygon, clicked.get(2));
        assertEquals(MapController.class, clicked.get(3).getClass());
    }

    @Test
    public void zoomInEnlargesAndTheScaleListenerHearsThresholdCrossings() {
        final ArrayList<Boolean> crossings = new ArrayList<>();
        lMap.setOnScaleListener(new MapController.OnScaleListener() {
            @Override
            public void onScale(MapController c, float scale, boolean above) {
                crossings.add(above);
            }
        }, new float[]{50});
        // Start at 40, below the single threshold of 50.
        lMap.setMapScale(40);
        // Each step doubles or halves the scale: 40 goes to 80 (crossing 50 upward, so true), then
        // to 160, then back to 80 and 40 (crossing 50 downward once, so false).
        lMap.animateZoomIn();
        assertEquals(80, lMap.getMapScale(), 1e-3);
        lMap.animateZoomIn();
        lMap.animateZoomOut();
        lMap.animateZoomOut();
        assertEquals(40, lMap.getMapScale(), 1e-3);
        assertEquals(Arrays.asList(true, false), crossings);
    }

    @Test
    public void theFloorMapsBuildOnTheApplicationsContext() {
        new FloorMapView(RuntimeEnvironment.getApplication());
        new FloorMapView2(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aTextureTakenOffTheMapEndsItsLoaderThreads() throws Exception {
        // Paths and URLs are null, so no tiles are loaded; only the thread lifecycle is under
        // test.
        MapBackgroundTexture texture = new MapBackgroundTexture() {
            @Override
            public String getImageFilePath(int level, int x, int y) {
                return null;
            }

            @Override
            public String getImageURL(int level, int x, int y) {
                return null;
            }
        };
        lMap.setMapBackgroundTexture(texture);
        // Replacing the texture with null is what should end its loader threads.
        lMap.setMapBackgroundTexture(null);
        for (String name : new String[]{"imageThreadHandler", "createUnderMostHandler"}) {
            // The handler fields are read by reflection. The wait covers handlers created after
            // setMapBackgroundTexture returns.
            Waits.until(() -> ReflectionHelpers.getField(texture, name) != null);
            Thread thread = ReflectionHelpers.<Handler>getField(texture, name).getLooper().getThread();
            // Each thread gets up to 5 s to end before isAlive is checked.
            thread.join(5000);
            assertFalse(name, thread.isAlive());
        }
    }
}
