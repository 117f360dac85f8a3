/*
 * Drives the route planner, its start and end screens and the map screen under Robolectric against
 * a local replacement server. It checks that chosen places reach the planner, that the planner
 * sends a NavigationBean to the map screen, and that the map draws the route and its markers.
 * Every screen is built through open, which records its controller so that close can tear it down
 * after each test. A start or end screen is either built from the intent the planner launched and
 * its result handed back (input, then answer), or skipped and its result injected straight into
 * the planner (choose).
 */
package com.zalmevex.school.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.lorsavan.utils.GeoUtil;
import com.zalmevex.mapview.cobject.MapMarker;
import com.zalmevex.mapview.util.datautil.MapDataUtil20;
import com.zalmevex.mapview.views.FloorMapView2;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.LocationBean;
import com.zalmevex.school.map.bean.NavigationBean;
import com.zalmevex.school.map.presenter.InputPositionPresenter;
import com.zalmevex.school.map.utils.LoadMapDataUtil;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.Waits;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Route planning: start and end chosen, walk or drive, history of routes, the route drawn;
 * then the rules it rests on: the two histories, the swap, a point chosen on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteJobTest {

    /**
     * Runs once before any test in the class, so the screens below can load their data from the
     * replacement server.
     */
    @BeforeClass
    public static void server() throws Exception {
        ReplacementServer.start();
    }

    /**
     * Controllers of every screen built by open, in opening order; close walks this list after
     * each test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The screens live on EventBus until destroyed, as in the app: close them after each test. */
    @After
    public void close() {
        for (ActivityController<?> screen : opened) {
            // The reverse of setup's create, start and resume, so each screen's destroy callbacks
            // run before the next test.
            screen.pause().stop().destroy();
        }
    }

    /**
     * Builds the screen from intent and runs setup (create, start, resume); the controller is kept
     * so that close can destroy the screen later.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private NavigationOptionsActivity planner() {
        // Each call opens a new planner for zone 1000; a second planner in the same test sees the
        // route history that the first one stored.
        return open(NavigationOptionsActivity.class, new Intent().putExtra("zoneid", "1000"));
    }

    /** Opens the start or end screen the planner asked for. */
    private InputPositionActivity input(NavigationOptionsActivity planner) {
        // Reads the intent the planner last launched for a result, so a start or end field must
        // have been clicked just before; without that click there is no started activity to read.
        return open(InputPositionActivity.class, shadowOf(planner).getNextStartedActivityForResult().intent);
    }

    /** The start (100) or end (101) screen opened and closed with place. */
    private static void choose(NavigationOptionsActivity planner, int resultCode, LocationBean place) {
        // Only 100 picks the start field; any other code clicks the end field.
        planner.findViewById(resultCode == 100 ? R.id.my_location : R.id.end_location).performClick();
        // The launched intent is consumed here, but no input screen is built: the planner gets
        // place under the LocationBean key as if that screen had returned it.
        Intent asked = shadowOf(planner).getNextStartedActivityForResult().intent;
        shadowOf(planner).receiveResult(asked, resultCode, new Intent().putExtra("LocationBean", place));
    }

    /** Hands the closed start or end screen's answer back to the planner. */
    private static void answer(NavigationOptionsActivity planner, InputPositionActivity input) {
        // The input screen must already have called finish; its recorded result code and data are
        // then delivered to the planner against the intent that opened it.
        assertTrue(input.isFinishing());
        ShadowActivity shadow = shadowOf(input);
        shadowOf(planner).receiveResult(input.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the end screen from the planner, types keyword and presses search, then returns once
     * the result list has an adapter, that is, once the asynchronous search has answered.
     */
    private InputPositionActivity searchEnd(NavigationOptionsActivity planner, String keyword) {
        planner.findViewById(R.id.end_location).performClick();
        InputPositionActivity end = input(planner);
        ((EditText) end.findViewById(R.id.edit_location)).setText(keyword);
        end.findViewById(R.id.search).performClick();
        final ListView results = (ListView) end.findViewById(R.id.result_lisview);
        Waits.until(() -> results.getAdapter() != null);
        return end;
    }

    /**
     * The xhdpi qualifier gives a density of 2, which the pin-bounds check near the end depends
     * on.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void myLocationToASearchedPlaceOnFootIsRoutedAndDrawn() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Empty scan results leave Wi-Fi positioning nothing to work with.
        shadowOf(wifi).setScanResults(new ArrayList<android.net.wifi.ScanResult>());
        // no fresh fix (Wi-Fi off): "my location" is the fused location's last one, at the south gate
        wifi.setWifiEnabled(false);
        // The fallback position, given as lon then lat; its longitude 114.0001 is asserted later
        // as the route's start.
        GeoUtil.setLatlon(new double[]{114.0001, 33.0088});
        NavigationOptionsActivity planner = planner();

        planner.findViewById(R.id.my_location).performClick();
        final InputPositionActivity start = input(planner);
        // The start screen's own my-location button resolves the position and finishes the screen,
        // which is why the test waits for isFinishing before answering.
        start.findViewById(R.id.my_location).performClick();
        Waits.until(start::isFinishing);
        answer(planner, start);
        assertEquals("我的位置", text(planner, R.id.my_location));

        // the end by keyword: the reading room's centre
        InputPositionActivity end = searchEnd(planner, "阅览");
        ListView results = (ListView) end.findViewById(R.id.result_lisview);
        // The keyword matches exactly one place on the replacement server.
        assertEquals(1, results.getAdapter().getCount());
        shadowOf(results).performItemClick(0);
        answer(planner, end);
        // and again from the end screen's history, where the search pick was kept
        planner.findViewById(R.id.end_location).performClick();
        end = input(planner);
        ListView history = (ListView) end.findViewById(R.id.history_listView);
        assertEquals(1, history.getAdapter().getCount());
        shadowOf(history).performItemClick(0);
        answer(planner, end);
        assertEquals("阅览室", text(planner, R.id.end_location));

        // Drive and then walk: the label follows the last mode chosen, and because walking comes
        // last the route's car flag is false.
        planner.findViewById(R.id.drive_img).performClick();
        assertEquals("开车去", text(planner, R.id.choose_tv));
        planner.findViewById(R.id.walk_img).performClick();
        assertEquals("走路去", text(planner, R.id.choose_tv));
        planner.findViewById(R.id.choose_tv).performClick();
        // The go button starts the map screen directly rather than for a result, and its intent
        // carries the NavigationBean.
        Intent go = shadowOf(planner).getNextStartedActivity();
        NavigationBean route = (NavigationBean) go.getSerializableExtra("NavigationBean");
        assertFalse(route.isCarNagrtive());
        assertEquals(114.0001, route.getStartLocation().getLon(), 1e-9);
        // 33.00965 is the latitude of the reading room's centre as served, so the end came through
        // the history pick unchanged.
        assertEquals(33.00965, route.getEndLocation().getLat(), 1e-9);

        ChooseLocationActivity map = open(ChooseLocationActivity.class, go);
        assertEquals("地图导航", text(map, R.id.tv_titile));
        final FloorMapView2.FloorItemsManager items = ((FloorMapView2) map.findViewById(R.id.floorMapView)).getFloorItemManager();
        MapDataUtil20.DataInfo floor1 = new MapDataUtil20.DataInfo();
        floor1.dataKeys = "ALL,1000,100010";
        // Selects floor 1 of zone 1000 by its data keys; the test then waits for route lines on
        // that floor.
        items.setCurrentDataInfo(floor1);
        Waits.until(() -> !items.getLines().isEmpty());
        // the gate, along the main road to the library's door: one line on the first floor
        assertEquals(1, items.getLines().size());
        // The markers are read from the screen's private loader; three of them means start, end
        // and walker.
        LoadMapDataUtil util = ReflectionHelpers.getField(map, "loadMapUtil");
        Waits.until(() -> util.getMarkers().size() == 3);
        // start, end and the walker at the start
        MapMarker walker = ReflectionHelpers.getField(map, "personMaker");
        assertTrue(util.getMarkers().contains(walker));
        // the start pin's bounds, 20 dp above and below its point on a screen of density 2
        RectF pin = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "startMaker"), "rect");
        // 20 dp at density 2 is 40 px, so the bounds run from -40 to 40 around the pin's point.
        assertEquals(-40, pin.top, 1e-3);
        assertEquals(40, pin.bottom, 1e-3);

        // by car: the planning dialog stays up until the route is found, and walking can be chosen again
        boolean[] routedWhenDismissed = {false};
        // The listener records whether lines exist at the moment the dialog closes, so the wait
        // below passes only if the dialog closed after the car route was drawn.
        ReflectionHelpers.<ProgressDialog>getField(map, "dialog").setOnDismissListener(d -> routedWhenDismissed[0] = !items.getLines().isEmpty());
        map.findViewById(R.id.drive_img).performClick();
        Waits.until(() -> routedWhenDismissed[0]);
        // After the switch to driving, the car marker is among the shown markers, the walk button
        // accepts clicks and the drive button does not.
        assertTrue(util.getMarkers().contains(ReflectionHelpers.<MapMarker>getField(map, "carMaker")));
        assertTrue(map.findViewById(R.id.walk_img).isClickable());
        assertFalse(map.findViewById(R.id.drive_img).isClickable());
    }

    /** The same route twice is kept once; swapped, it is another route; the history reopens a route. */
    @Test
    public void routeHistoryKeepsEachRouteOnceAndSwapExchangesTheEnds() {
        NavigationOptionsActivity planner = planner();
        planner.findViewById(R.id.choose_tv).performClick();
        // With no start or end chosen, pressing go starts nothing.
        assertTrue(shadowOf(planner).getNextStartedActivity() == null);

        // Start (100) and end (101) are injected as results, without building the input screens.
        choose(planner, 100, new LocationBean("南门", 33.0088, 114.0001, true));
        choose(planner, 101, new LocationBean("食堂", 33.01075, 113.9995, false));
        planner.findViewById(R.id.choose_tv).performClick();
        planner.findViewById(R.id.choose_tv).performClick();
        // The two map intents from planning the same route twice are drained, so the next read
        // returns the swapped route.
        shadowOf(planner).getNextStartedActivity();
        shadowOf(planner).getNextStartedActivity();
        // The swap exchanges names and coordinates alike: the swapped route ends at the gate's
        // longitude 114.0001.
        planner.findViewById(R.id.exchange_iv).performClick();
        assertEquals("食堂", text(planner, R.id.my_location));
        assertEquals("南门", text(planner, R.id.end_location));
        planner.findViewById(R.id.choose_tv).performClick();
        NavigationBean back = (NavigationBean) shadowOf(planner).getNextStartedActivity().getSerializableExtra("NavigationBean");
        assertEquals("食堂", back.getStartLocation().getName());
        assertEquals(114.0001, back.getEndLocation().getLon(), 1e-9);

        NavigationOptionsActivity again = planner();
        ListView history = (ListView) again.findViewById(R.id.result_list_view);
        // Two entries: the route planned twice is stored once, and its swap is stored as a second
        // route.
        assertEquals(2, history.getAdapter().getCount());
        // Item 1 is the swapped, newer route, so the list runs oldest first; clicking an entry
        // starts the map screen with that route.
        shadowOf(history).performItemClick(1);
        Intent reopened = shadowOf(again).getNextStartedActivity();
        assertEquals(ChooseLocationActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("食堂", ((NavigationBean) reopened.getSerializableExtra("NavigationBean")).getStartLocation().getName());
    }

    /** Places picked again are kept once (LocationBean.equals); at most five, the oldest dropped. */
    @Test
    public void placeHistoryKeepsEachPlaceOnceAndTheLatestFive() {
        // The start screen on its own, with the zone and isStart extras the planner would send.
        InputPositionActivity input = open(InputPositionActivity.class, new Intent().putExtra("zoneid", "1000").putExtra("isStart", true));
        InputPositionPresenter presenter = ReflectionHelpers.getField(input, "presenter");
        presenter.addHistory(new LocationBean("阅览室", 33.00965, 114.001, false));
        presenter.addHistory(new LocationBean("阅览室", 33.00965, 114.001, false));
        // The same name at other coordinates counts as a different place, so equality covers the
        // coordinates as well as the name.
        presenter.addHistory(new LocationBean("阅览室", 33.0, 114.0, false));
        // Four more places make 1 + 1 + 4 = 6 distinct places, one more than the cap of five.
        for (int i = 1; i <= 4; i++) {
            presenter.addHistory(new LocationBean("点" + i, 33.01, 114.0, false));
        }
        // The adapter is read only after getHistory has been called.
        presenter.getHistory();
        ListView history = (ListView) input.findViewById(R.id.history_listView);
        assertEquals(5, history.getAdapter().getCount());
        // Oldest first: the first reading room was dropped, so item 0 is the one at latitude 33.0
        // and item 4 is the last one added.
        assertEquals(33.0, ((LocationBean) history.getAdapter().getItem(0)).getLat(), 0);
        assertEquals("点4", ((LocationBean) history.getAdapter().getItem(4)).getName());
    }

    /** A point tapped on the map becomes the start: sent to the planner, the start screen closes. */
    @Test
    public void aPointTappedOnTheMapBecomesTheStart() {
        NavigationOptionsActivity planner = planner();
        planner.findViewById(R.id.my_location).performClick();
        InputPositionActivity input = input(planner);
        input.findViewById(R.id.choose_location).performClick();
        ChooseLocationActivity map = open(ChooseLocationActivity.class, shadowOf(input).getNextStartedActivity());
        final LoadMapDataUtil util = ReflectionHelpers.getField(map, "loadMapUtil");
        // Taps are made only once the floor data has arrived and the screen's load flag is set.
        Waits.until(() -> util.getDataInfoList() != null && !util.getDataInfoList().isEmpty() && ReflectionHelpers.<Boolean>getField(map, "isLoadEnd"));

        // open ground by the south gate
        Waits.tapMap(((FloorMapView2) map.findViewById(R.id.floorMapView)).getMapView(), 114.0003, 33.0090, 60);
        // A tap on open ground offers the point as a start.
        assertEquals("设为起点", text(map, R.id.yesBtn));
        map.findViewById(R.id.yesBtn).performClick();

        // A single confirm closes both the map and the start screen, and the planner's start field
        // updates without answer being called.
        assertTrue(map.isFinishing());
        assertTrue(input.isFinishing());
        assertEquals("起点已选择", text(planner, R.id.my_location));
        choose(planner, 101, new LocationBean("南门", 33.0088, 114.0001, false));
        planner.findViewById(R.id.choose_tv).performClick();
        NavigationBean route = (NavigationBean) shadowOf(planner).getNextStartedActivity().getSerializableExtra("NavigationBean");
        // The route's start is the tapped point to within 1e-5 degrees.
        assertEquals(114.0003, route.getStartLocation().getLon(), 1e-5);
        assertEquals(33.0090, route.getStartLocation().getLat(), 1e-5);
    }
}
