/*
 * Robolectric tests of the thematic monitor screens: the map, a point's detail, a camera's video,
 * the camera list and the legend. Each screen is built straight from an intent whose extras name
 * the zone, menu or point, and it loads its data from the replacement server started once per
 * class. Waits.until pumps the main looper until the answers have landed. List rows are read by
 * asking the adapter for a row view. The activities are never torn down.
 */
package com.zalmevex.school.thematic.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalmevex.mapview.cobject.MapMarker;
import com.zalmevex.mapview.views.FloorMapView2;
import com.zalmevex.school.thematic.map.R;
import com.zalmevex.school.thematic.map.utils.LoadMapDataUtil;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.Waits;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The thematic map, and the detail, camera picture, camera list and legend screens, over signed requests. */
@RunWith(RobolectricTestRunner.class)
public class ThematicMapJobsTest {

    @BeforeClass
    public static void server() throws Exception {
        ReplacementServer.start();
    }

    /**
     * Builds the row view with no view to recycle and reads the TextView with the given id. This
     * works even if the list has not laid out its rows.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * The toolbar's title is the view tagged "center".
     */
    private static String title(com.github.telbelix.view.BaseActivity activity) {
        return ((TextView) activity.getToolbar().findViewWithTag("center")).getText().toString();
    }

    @Test
    public void theMapShowsTheZonesCamerasAndOpensTheirListAndTheLegend() {
        // The Wi-Fi scan list is emptied before the activity is built, so any scan the app reads
        // returns no access points.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<>());
        // MAP_2D_ID "1000" comes back as ZONEID in the camera list intent, and ID "302" as ID in
        // the legend intent.
        Intent intent = new Intent().putExtra("MAP_2D_ID", "1000").putExtra("MAP_PATH", "campus")
                .putExtra("ID", "302").putExtra("TITLE", "视频监控").putExtra("isShowInfo", true);
        MonitorActivity activity = Robolectric.buildActivity(MonitorActivity.class, intent).setup().get();
        // loadmaputil, isLoadEnd, floorMapView and mapMarkers are read by name, so renaming them
        // in the activity breaks this test.
        LoadMapDataUtil loader = ReflectionHelpers.getField(activity, "loadmaputil");
        // the three cameras of the campus (the fire extinguisher is another menu)
        Waits.until(() -> ReflectionHelpers.<Boolean>getField(activity, "isLoadEnd") && loader.getMarkers().size() == 3);
        assertEquals("视频监控", ((TextView) activity.findViewById(R.id.monitor_title)).getText().toString());

        // zoomed into the rooms: the cameras of the floor shown (1F: two) come on top
        FloorMapView2 floors = ReflectionHelpers.getField(activity, "floorMapView");
        // Scale 60 is the zoomed-in room view. The activity then fills its mapMarkers list, held
        // here by reference, with the two 1F cameras.
        floors.getLMap().setMapScale(60);
        ArrayList<MapMarker> floorCameras = ReflectionHelpers.getField(activity, "mapMarkers");
        Waits.until(() -> floorCameras.size() == 2 && loader.getMarkers().containsAll(floorCameras));
        // Floor units are keyed by data key, and element 2 of each unit is that floor's point
        // list.
        ArrayList<?> points = (ArrayList<?>) ((ArrayList<?>) loader.getFloorUnits().get("ALL,1000,100010")).get(2);
        assertTrue(!points.isEmpty() && loader.getMarkers().containsAll(points));
        // another floor while zoomed in: its points come on the map
        ((ListView) activity.findViewById(R.id.floor_listview)).performItemClick(null, 1, 1);
        ArrayList<?> upstairs = (ArrayList<?>) ((ArrayList<?>) loader.getFloorUnits().get("ALL,1000,100011")).get(2);
        assertTrue(!upstairs.isEmpty() && loader.getMarkers().containsAll(upstairs) && !loader.getMarkers().containsAll(points));

        activity.findViewById(R.id.monitor_search_change).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(MonitorMarkListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("1000", list.getStringExtra("ZONEID"));
        // The legend button passes the menu ID "302" from the map's intent.
        activity.findViewById(R.id.legend).performClick();
        assertEquals("302", shadowOf(activity).getNextStartedActivity().getStringExtra("ID"));

        // a floor without berths
        Waits.aBareFloorOpensOnItsMiddle(loader, floors.getLMap());
    }

    @Test
    public void theDetailShowsTheShownColumnsOfThePoint() {
        // Point 11 of menu 302. The two detail rows are joined name then value, so each column
        // label sits directly before its value.
        MonitorInfoActivity activity = Robolectric.buildActivity(MonitorInfoActivity.class,
                new Intent().putExtra("ID", "11").putExtra("TYPE", "302")).setup().get();
        ListView rows = activity.findViewById(R.id.info_list);
        Waits.until(() -> rows.getAdapter().getCount() == 2);
        assertEquals("教学楼大厅球机", title(activity));
        String shown = text(rows, 0, R.id.info_name) + text(rows, 0, R.id.info_value) + text(rows, 1, R.id.info_name) + text(rows, 1, R.id.info_value);
        assertTrue(shown, shown.contains("型号DS-2DE4") && shown.contains("安装日期2023-05-01"));
    }

    @Test
    public void theCameraPicturePlaysTheCamerasStream() {
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, new Intent().putExtra("ID", "13")).setup().get();
        VideoView video = activity.findViewById(R.id.video);
        // The stream address is set only after the point's data arrives.
        Waits.until(() -> shadowOf(video).getVideoURIString() != null);
        assertEquals("rtsp://10.0.0.13/nvr2/ch1", shadowOf(video).getVideoURIString());
        assertEquals("图书馆入口枪机", title(activity));
    }

    @Test
    public void theCameraListGroupsByBuildingSearchesAndOpensACamera() {
        // Two building groups, with two cameras in the first.
        MonitorMarkListActivity activity = Robolectric.buildActivity(MonitorMarkListActivity.class,
                new Intent().putExtra("ZONEID", "1000").putExtra("MID", "302")).setup().get();
        ExpandableListView tree = activity.findViewById(R.id.mark_list);
        Waits.until(() -> tree.getExpandableListAdapter() != null);
        assertEquals(2, tree.getExpandableListAdapter().getGroupCount());
        assertEquals(2, tree.getExpandableListAdapter().getChildrenCount(0));

        ((EditText) activity.findViewById(R.id.mark_search)).setText("图书馆");
        ListView found = activity.findViewById(R.id.mark_result);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("13", play.getStringExtra("ID"));

        ((EditText) activity.findViewById(R.id.mark_search)).setText("无此监控");
        assertEquals("没有找到相关监控", Waits.toast());
    }

    @Test
    public void theLegendListsTheMenusCategoriesAlsoForMenu100() {
        // Menu "100" must also yield two legend categories, and the first is the dome camera.
        MonitorLegendActivity activity = Robolectric.buildActivity(MonitorLegendActivity.class, new Intent().putExtra("ID", "100")).setup().get();
        ListView legend = activity.findViewById(R.id.legend_list);
        Waits.until(() -> legend.getAdapter().getCount() == 2);
        assertEquals("球形摄像机", text(legend, 0, R.id.legend_name));
    }
}
