/*
 * Opens the see-location screen with a floor, a name and a lon/lat pair, and waits until its
 * loader has switched to the floor's data keys. It then checks that exactly one label, carrying
 * the given name, is on the map, and that pressing the zoom button changes the map scale and makes
 * it larger.
 */
package com.zalmevex.school.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalmevex.mapview.MapView;
import com.zalmevex.mapview.cobject.MapController;
import com.zalmevex.mapview.cobject.MapLabel;
import com.zalmevex.mapview.views.FloorMapView2;
import com.zalmevex.school.map.R;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.Waits;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** A named point shown on its floor of the campus map. */
@RunWith(RobolectricTestRunner.class)
public class SeeLocationActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before the test, so the screen can load its floor data from the replacement
        // server.
        ReplacementServer.start();
    }

    @Test
    public void theNamedPointIsLabelledOnItsFloor() {
        seeLocationActivity activity = NearbyListsTest.open(seeLocationActivity.class, new Intent()
                .putExtra("floor", 2).putExtra("name", "操作系统").putExtra("map", new double[]{113.9987, 33.00965}));
        Object loader = ReflectionHelpers.getField(activity, "loadmaputil");
        FloorMapView2 floorMapView = ReflectionHelpers.getField(activity, "floorMapView");
        MapController controller = ReflectionHelpers.getField(floorMapView.getMapView(), "controller");
        // Labels are counted only after the loader's current keys match the floor-2 value, since
        // until then the floor's data may not be in.
        Waits.until(() -> "ALL,1000,100011".equals(ReflectionHelpers.getField(loader, "currentDataKeys")));
        List<MapLabel> labels = ReflectionHelpers.getField(controller, "mapLabels");
        assertEquals(1, labels.size());
        assertEquals("操作系统", ReflectionHelpers.getField(labels.get(0), "text"));

        MapView.LMap map = floorMapView.getLMap();
        float scale = map.getMapScale();
        activity.findViewById(R.id.zoom_out).performClick();
        // The wait ensures the scale changed at all, and the assertion then requires that the
        // button with id zoom_out made it larger.
        Waits.until(() -> map.getMapScale() != scale);
        assertTrue(map.getMapScale() > scale);
    }
}
