/*
 * Robolectric test of CarParkGuidUtil finding a route from one floor to another through data
 * served by the local server and drawing it on a FloorMapView2. The test points URLUtil.rootURL at
 * that server, hosts the map view in a bare Activity, starts the search and polls the main looper
 * until the listener reports its result. It then switches the view's item manager between the two
 * floors to count the lines and labels drawn on each. Finally it reads the road file the search
 * left under the app's external files and recomputes the route with MapGuidRoadGroup to check each
 * leg's action, floor and points.
 */
package com.zalmevex.zutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zalmevex.mapview.cobject.MapGuidRoadGroup;
import com.zalmevex.mapview.util.datautil.MapDataUtil20;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.mapview.views.FloorMapView2;
import com.zalmevex.stubs.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CarParkGuidUtilTest {

    /** From the south gate on 1F to room 201 on 2F: up the teaching building's stairs, drawn on both floors. */
    @Test
    public void routeAcrossFloorsIsDrawnOnEachFloor() throws Exception {
        ReplacementServer.start();
        // All map requests built from the static rootURL now go to the local server's port.
        URLUtil.rootURL = "http://127.0.0.1:" + ReplacementServer.PORT + "/";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloorMapView2 floorMapView = new FloorMapView2(activity);
        activity.setContentView(floorMapView);
        // Filled by onSearchRoadEnd; the polling loop below stops as soon as it holds a result.
        final ArrayList<Boolean> ends = new ArrayList<>();
        CarParkGuidUtil guide = new CarParkGuidUtil(activity, new CarParkGuidUtil.GuidRoadListener() {
            public void onGuidEndSelected() {
            }

            public void onSearchRoadEnd(boolean success) {
                ends.add(success);
            }
        }, floorMapView, "1000");
        double[] gate = {114.0001, 33.0088}, room201 = {113.9987, 33.0096};
        // The start lies on the floor keyed 100010 and the end on 100011, both under the ALL,1000
        // prefix.
        guide.startSearchRoad("ALL,1000,100010", gate, "ALL,1000,100011", room201);
        // Up to 1000 rounds of idling and a 10 ms sleep; if no result arrives, ends.get(0) throws
        // and the test fails.
        for (int i = 0; i < 1000 && ends.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(true, ends.get(0));

        FloorMapView2.FloorItemsManager items = floorMapView.getFloorItemManager();
        MapDataUtil20.DataInfo floor = new MapDataUtil20.DataInfo();
        floor.dataKeys = "ALL,1000,100010";
        // Only dataKeys is changed below, without a second setCurrentDataInfo call, so the
        // second-floor checks rely on the manager reading the object it was handed.
        items.setCurrentDataInfo(floor);
        assertEquals(1, items.getLines().size());
        // Each floor gets one line and two labels: the start and the stair marker on the first,
        // the stair marker and the end on the second.
        assertEquals(2, items.getLabels().size());   // start, and the step up
        floor.dataKeys = "ALL,1000,100011";
        assertEquals(1, items.getLines().size());
        assertEquals(2, items.getLabels().size());   // back a step, and the end

        // The road file lies under the external files directory guidRoad, named by the key prefix;
        // readFromFile returns true only if the search above has written it.
        MapGuidRoadGroup roads = new MapGuidRoadGroup("ALL,1000", activity.getExternalFilesDir("guidRoad") + "/ALL,1000");
        assertTrue(roads.readFromFile());
        ArrayList<MapGuidRoadGroup.Road> route = roads.calculate("ALL,1000,100010", gate, "ALL,1000,100011", room201);
        assertEquals(2, route.size());
        assertEquals("上楼", route.get(0).action);
        // The first leg, with action 上楼, runs as lon, lat pairs: the gate twice, north to 33.0102,
        // west to 113.999, then south to 33.0099 at the stairs.
        assertArrayEquals(new double[]{114.0001, 33.0088, 114.0001, 33.0088, 114.0001, 33.0102, 113.999, 33.0102, 113.999, 33.0099},
                route.get(0).points, 1e-9);
        assertNull(route.get(1).action);
        assertEquals("ALL,1000,100011", route.get(1).dataKeys);
        // The second leg has no action, lies on floor 100011, starts at the same stair point and
        // ends at room 201, which appears twice.
        assertArrayEquals(new double[]{113.999, 33.0099, 113.9987, 33.0096, 113.9987, 33.0096}, route.get(1).points, 1e-9);
        // A start on floor 100012 gives an empty list: no route joins that floor to the end.
        assertTrue(roads.calculate("ALL,1000,100012", gate, "ALL,1000,100011", room201).isEmpty());
    }
}
