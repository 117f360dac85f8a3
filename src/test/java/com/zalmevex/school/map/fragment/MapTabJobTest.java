/*
 * Robolectric tests that start the main activity against the replacement server, switch to the map
 * tab, and drive the map fragment through its floor list, zoom and location buttons and through
 * taps at chosen longitude, latitude and scale. Each test gets a fresh activity from
 * openTheMapTab, which blocks until the fragment's loader has finished and shows four bubbles, and
 * close tears it down. The tests read and write private fields by name through ReflectionHelpers,
 * so renaming those fields in the app breaks them. After each tap the test inspects whichever
 * fragment the TouchSlideView hosts.
 */
package com.zalmevex.school.map.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.github.lorsavan.utils.GeoUtil;
import com.zalmevex.library.touchslide.TouchSlideView;
import com.zalmevex.mapview.util.datautil.MapDataUtil20;
import com.zalmevex.mapview.util.utils.StringUtil;
import com.zalmevex.mapview.views.FloorMapView2;
import com.zalmevex.mixlocation.MixLocation;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.activity.ChooseLocationActivity;
import com.zalmevex.school.map.activity.NavigationOptionsActivity;
import com.zalmevex.school.map.activity.WebActivity;
import com.zalmevex.school.map.adapter.FragmentListPageAdapter;
import com.zalmevex.school.map.bean.LocationBean;
import com.zalmevex.school.map.bean.NavigationBean;
import com.zalmevex.school.map.bean.OrganizationBean;
import com.zalmevex.school.map.utils.LoadMapDataUtil;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.MainActivity;
import com.zalmevex.yb.nyxy.Waits;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

/** The 2D campus map tab of the main screen, and the panels its bubbles, rooms and buildings open. */
@RunWith(RobolectricTestRunner.class)
public class MapTabJobTest {

    private ActivityController<MainActivity> controller;
    private Data2DMapFragment map;
    private LoadMapDataUtil loader;

    /**
     * Started once per class. Every request the app makes during these tests goes to this server.
     */
    @BeforeClass
    public static void server() throws Exception {
        ReplacementServer.start();
    }

    @Before
    public void openTheMapTab() {
        // The Wi-Fi scan list is emptied before the activity is built, so any scan the app reads
        // returns no access points.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<>());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling after the click lets the tab's fragment transaction run before the fragment is
        // looked up by the tab id's string form.
        controller.get().findViewById(com.zalmevex.yb.nyxy.R.id.tab_map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        map = (Data2DMapFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(com.zalmevex.yb.nyxy.R.id.tab_map));
        // loadMapUtils and isLoadMapFinish are read by name.
        loader = ReflectionHelpers.getField(map, "loadMapUtils");
        // The 1F map starts with four bubbles. The same check after switching to 2F expects three.
        Waits.until(() -> ReflectionHelpers.<Boolean>getField(map, "isLoadMapFinish") && loader.getbubbleMakers().size() == 4);
    }

    @After
    public void close() {
        // markersWhoseSavedIconIsSpoiledStillShow also calls this mid-test before reopening, so
        // @After then closes the second activity.
        controller.pause().stop().destroy();
    }

    private TextView view(int id) {
        // The cast holds only for ids whose views are TextViews, such as floor and zoom_out.
        return (TextView) map.getView().findViewById(id);
    }

    /** Taps the map at {@code lonlat}, at a scale where rooms are large. */
    private void tap(double lon, double lat) {
        tap(lon, lat, 60);
    }

    /** Taps the map at {@code lonlat} at {@code scale}: above 50 the rooms are shown, below it the buildings. */
    private void tap(double lon, double lat, float scale) {
        // tapMap sets the scale, then centres the map on the point and taps the view's middle, so
        // the tap lands on lon and lat.
        Waits.tapMap(((FloorMapView2) map.getView().findViewById(R.id.floorMapView)).getMapView(), lon, lat, scale);
    }

    private Fragment panel() {
        // tapMap has already idled the looper, so the panel a tap opens is in place when this is
        // read.
        return ((TouchSlideView) map.getView().findViewById(R.id.touchSlideView)).getFragment();
    }

    @Test
    public void loadsTheCampusSwitchesFloorsZoomsAndLocates() {
        assertEquals("1F", view(R.id.floor).getText().toString());

        view(R.id.floor).performClick();
        ListView floorList = (ListView) map.getView().findViewById(R.id.floor_listview);
        // Position 1 is the second of the two floors. The wait below expects the label 2F and
        // three bubbles.
        assertEquals(2, floorList.getAdapter().getCount());
        floorList.performItemClick(null, 1, 1);
        Waits.until(() -> "2F".equals(view(R.id.floor).getText().toString()) && loader.getbubbleMakers().size() == 3);

        FloorMapView2 floors = (FloorMapView2) map.getView().findViewById(R.id.floorMapView);
        // The scale is captured before the click. The button with id zoom_out raises it and
        // afterwards reads "+".
        float scale = floors.getLMap().getMapScale();
        view(R.id.zoom_out).performClick();
        Waits.until(() -> floors.getLMap().getMapScale() > scale);
        assertEquals("+", view(R.id.zoom_out).getText().toString());

        // The marker count is taken before the fix. The fix's key is the data key the route test
        // uses for its first floor, and the wait expects 1F again with more markers than before.
        int markers = loader.getMarkers().size();
        GeoUtil.setLatlon(new double[]{113.9987, 33.00965});
        MixLocation.MixLocationResult fix = new MixLocation.MixLocationResult();
        fix.longitude = 113.9987;
        fix.latitude = 33.00965;
        fix.key = "ALL,1000,100010";
        // The location button is clicked before the fix is posted on the EventBus.
        map.getView().findViewById(R.id.location).performClick();
        EventBus.getDefault().post(fix);
        Waits.until(() -> "1F".equals(view(R.id.floor).getText().toString()) && loader.getMarkers().size() > markers);

        // a floor without rooms
        Waits.aBareFloorOpensOnItsMiddle(loader, floors.getLMap());
    }

    /**
     * Each floor unit is a list whose element 2 holds that floor's markers. For example, floors
     * with 3 and 2 markers give 5.
     */
    private int floorMarkers() {
        int count = 0;
        for (Object floor : loader.getFloorUnits().values()) {
            count += ((ArrayList<?>) ((ArrayList<?>) floor).get(2)).size();
        }
        return count;
    }

    @Test
    public void markersWhoseSavedIconIsSpoiledStillShow() throws Exception {
        int markers = floorMarkers();
        assertTrue(markers > 0);
        // The icon cache directory is the parent of the local path built for "icon". Each file in
        // it is overwritten with three bytes that are not an image.
        File icons = new File(StringUtil.getImageURLLocalFile(RuntimeEnvironment.getApplication(), "icon")).getParentFile();
        for (File icon : icons.listFiles()) {
            Files.write(icon.toPath(), new byte[]{1, 2, 3});
        }
        // the next start of the app: its icons read from the files again, which decode to nothing, as on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Clearing the static markerImages cache makes the restarted map read its icons from the
        // damaged files instead of from memory.
        ReflectionHelpers.setStaticField(LoadMapDataUtil.class, "markerImages", new HashMap<>());
        close();
        openTheMapTab();
        // The restarted map must still place as many floor markers as before the icons were
        // damaged.
        assertEquals(markers, floorMarkers());
    }

    @Test
    public void aBubbleOpensItsRoomPanelARoomItsDetailsAndZoomedOutABuildingItsPlacePanel() {
        // At the default scale of 60 this point hits a bubble, which opens the room panel with
        // name and polygonid arguments.
        tap(113.9987, 33.00965);
        Fragment room = panel();
        assertTrue(String.valueOf(room), room instanceof MapRoomInteractionFragment);
        assertEquals("101教室", room.getArguments().getString("name"));
        assertEquals(10001001L, room.getArguments().getLong("polygonid"));
        // The panel fills its room name after loading, so the test waits for the text.
        Waits.until(() -> "101教室".equals(((TextView) room.getView().findViewById(R.id.room_name)).getText().toString()));

        // A point close by, on the room itself rather than on its bubble, opens the detail panel
        // for the same polygon.
        tap(113.99845, 33.00935);
        Fragment details = panel();
        assertTrue(String.valueOf(details), details instanceof MapRoomDetailFragment);
        assertEquals(10001001L, details.getArguments().getLong("polygonid"));
        assertEquals("101教室", details.getArguments().getString("roomName"));

        // zoomed out, the same spot is the building's: its place panel, whose activities open their pages
        tap(113.99845, 33.00935, 30);
        Fragment place = panel();
        assertTrue(String.valueOf(place), place instanceof MessageInteractionFragment);
        assertEquals("教学楼", place.getArguments().getString("name"));
        assertNotNull(place.getArguments().getDoubleArray("map"));
        ViewPager pager = place.getView().findViewById(R.id.viewPager);
        // The pager's adapter and its page 1 view appear only after loading. Page 1 holds the
        // activities list, which must reach two entries before a tap.
        Waits.until(() -> pager.getAdapter() != null && ((FragmentListPageAdapter) pager.getAdapter()).getItem(1).getView() != null);
        FragmentListPageAdapter pages = (FragmentListPageAdapter) pager.getAdapter();
        ListView activities = pages.getItem(1).getView().findViewById(R.id.listView);
        Waits.until(() -> activities.getAdapter() != null && activities.getAdapter().getCount() == 2);
        activities.performItemClick(null, 0, 0);
        // Tapping the first activity starts WebActivity.
        assertEquals(WebActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // a building whose one room fills it is the building's too
        tap(114.0010, 33.00965, 30);
        Fragment library = panel();
        assertTrue(String.valueOf(library), library instanceof MessageInteractionFragment);
        assertEquals("图书馆", library.getArguments().getString("name"));
    }

    /** Route planning from a room's details: from off the campus, the route on foot starts at the gate. */
    @Test
    public void aRouteToARoomFromOffTheCampusStartsAtTheGate() {
        // At the default scale this point is room 102, which opens its detail panel.
        tap(113.99945, 33.00935);
        Fragment details = panel();
        Waits.until(() -> "102教室".equals(((TextView) details.getView().findViewById(R.id.room_name)).getText().toString()));
        // view9 starts NavigationOptionsActivity, which is built here from the intent the main
        // activity started.
        details.getView().findViewById(R.id.view9).performClick();
        ActivityController<NavigationOptionsActivity> planner = Robolectric.buildActivity(NavigationOptionsActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup();
        // At 114.0100, 33.0200 the fix lies east and north of the campus bound used in Waits
        // (113.9975–114.0025, 33.0085–33.0115). The toast checked below therefore says the start
        // defaults to the gate.
        MixLocation.MixLocationResult fix = new MixLocation.MixLocationResult();
        fix.longitude = 114.0100;
        fix.latitude = 33.0200;
        EventBus.getDefault().post(fix);
        planner.get().findViewById(R.id.choose_tv).performClick();
        ActivityController<ChooseLocationActivity> route = Robolectric.buildActivity(ChooseLocationActivity.class,
                shadowOf(planner.get()).getNextStartedActivity()).setup();
        Waits.until(() -> "您不在学校范围内，起点默认为校门口".equals(Waits.toast()));
        // Setting the floor's data key as the current floor lets the route lines for that floor be
        // drawn, so the test waits for lines to appear.
        FloorMapView2.FloorItemsManager items = ((FloorMapView2) route.get().findViewById(R.id.floorMapView)).getFloorItemManager();
        MapDataUtil20.DataInfo floor1 = new MapDataUtil20.DataInfo();
        floor1.dataKeys = "ALL,1000,100010";
        items.setCurrentDataInfo(floor1);
        Waits.until(() -> !items.getLines().isEmpty());
        // Both extra activities are torn down here. @After closes only the main one.
        route.pause().stop().destroy();
        planner.pause().stop().destroy();
    }

    @Test
    public void navigatingToAnOfficeFromTheSearchPlansTheRouteToIt() {
        // The coordinate is a "[lon,lat]" string. It becomes the route's end point with 114.001
        // and 33.00965.
        OrganizationBean office = new OrganizationBean();
        office.setName("图书馆流通部");
        office.setCoordinate("[114.001,33.00965]");
        // Request code 0 and result code 102 carry the chosen office. The fragment answers by
        // starting NavigationOptionsActivity with a NavigationBean and zoneid "1000".
        map.onActivityResult(0, 102, new Intent().putExtra("OrganizationBean", (java.io.Serializable) office));
        Intent route = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(NavigationOptionsActivity.class.getName(), route.getComponent().getClassName());
        LocationBean end = ((NavigationBean) route.getSerializableExtra("NavigationBean")).getEndLocation();
        assertEquals("图书馆流通部", end.getName());
        assertEquals(114.001, end.getLon(), 1e-9);
        assertEquals(33.00965, end.getLat(), 1e-9);
        assertEquals("1000", route.getStringExtra("zoneid"));
    }
}
