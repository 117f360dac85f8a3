package com.zalmevex.school.map.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.telbelix.view.StatusView;
import com.zalmevex.mapview.MapView;
import com.zalmevex.mapview.cobject.MapController;
import com.zalmevex.mapview.cobject.MapGLView;
import com.zalmevex.mapview.cobject.MapLabel;
import com.zalmevex.mapview.cobject.MapMarker;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.activity.Data3DActivity;
import com.zalmevex.school.map.activity.DetailActivity;
import com.zalmevex.school.map.activity.MapSearchActivity;
import com.zalmevex.school.map.bean.PointBean;
import com.zalmevex.school.map.bean.SearchBean;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.Waits;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.Serializable;
import java.net.BindException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The 3D map with its config and tiles, category markers, building labels and introductions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Data3DMapJobTest {

    // Native graphics (so that tiles are really decoded, and so fetched) runs in a sandbox of its own,
    // with its own ReplacementServer class: use the one another sandbox started, else start and stop one.
    @BeforeClass
    public static void server() throws Exception {
        try {
            ReplacementServer.start();
        } catch (BindException alreadyRunning) {
            // serves the same data
        }
    }

    @AfterClass
    public static void stopServer() {
        // This is the server held by this sandbox's copy of the class. It is stopped at once and
        // forgotten, so its port is free when the class ends.
        HttpServer server = ReflectionHelpers.getStaticField(ReplacementServer.class, "server");
        if (server != null) {
            server.stop(0);
            ReflectionHelpers.setStaticField(ReplacementServer.class, "server", null);
        }
    }

    // Android fills its native runtime's JNI constants once, as a process starts. Robolectric's host runtime
    // fills them at their first use, and lets a second thread that uses them meanwhile swap in its own JNI
    // environment: the map's two tile threads, both first to copy pixels to a buffer, could crash or hang the
    // JVM. Filled here on the test's thread, before any of the map's threads run.
    @Before
    public void fillNativeConstants() {
        // A 1×1 ARGB_8888 bitmap is 4 bytes, exactly the buffer's size.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocateDirect(4));
    }

    private Data3DActivity activity;
    private View root;
    private MapView mapView;
    private MapController controller;

    private void open(String mapId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Data3DActivity.class).putExtra("mapId", mapId);
        activity = Robolectric.buildActivity(Data3DActivity.class, intent).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        root = fragment.getView();
        mapView = root.findViewById(R.id.main_mmv_map3d);
        controller = ReflectionHelpers.getField(mapView, "controller");
    }

    private void tap(float x, float y) {
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the touch posted to the main thread before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A shown marker adds the name of every category holding it, so a marker in two categories
     * counts twice.
     */
    private List<String> shownMarkerNames(Map<String, ArrayList<MapMarker>> byCategory) {
        List<String> names = new ArrayList<>();
        for (MapMarker marker : controller.showMarkers) {
            for (Map.Entry<String, ArrayList<MapMarker>> e : byCategory.entrySet()) {
                if (e.getValue().contains(marker)) {
                    names.add(e.getKey());
                }
            }
        }
        return names;
    }

    /** Taps the right button of a label standing at the map's centre. */
    private void tapLabelButton(MapLabel label) {
        float size = ReflectionHelpers.<Float>getField(label, "textSize");
        // The label's button is a square of side height, at the right end of the label. For a
        // textSize of 20: height is 32. With text 60 wide, width is 60 + 20 + 32 = 112, so the tap
        // is 56 − 16 = 40 right of centre and 32 × 5/6 ≈ 26.7 above.
        float height = size * 1.6f;
        Paint paint = new Paint();
        paint.setTextSize(size);
        float width = paint.measureText(ReflectionHelpers.<String>getField(label, "text")) + size + height;
        tap(mapView.getWidth() / 2f + width / 2 - height / 2, mapView.getHeight() / 2f - height * 5 / 6);
    }

    @Test
    public void loadsTheMapTogglesCategoriesAndOpensABuildingsIntroduction() {
        open("1000");
        final TextView title = root.findViewById(R.id.toolbarTitle);
        Waits.until(() -> "校园".equals(title.getText().toString()));
        // the base tiles come from the server into the tile folder and make the undermost texture
        final MapGLView gl = (MapGLView) mapView.getChildAt(0);
        // GL texture names are positive once created. 0 means no texture yet.
        Waits.until(() -> gl.textures[0] > 0);
        File tiles = activity.getExternalFilesDir("map3D");
        assertTrue(tiles.list().length > 0);

        // the category menu: the server's categories, each toggling its markers; "清除" clears all
        final ListView menu = root.findViewById(R.id.left_listview);
        Waits.until(() -> menu.getAdapter() != null && menu.getAdapter().getCount() == 3);
        final Map<String, ArrayList<MapMarker>> byCategory =
                ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout), "tagMap");
        // Three menu rows but two categories: the third row, "清除", holds no markers.
        Waits.until(() -> byCategory.size() == 2);
        root.findViewById(R.id.tagging).performClick();
        // Lets the menu's opening run its course before its width is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(root.findViewById(R.id.left_menu).getLayoutParams().width > 0);

        ListAdapter items = menu.getAdapter();
        assertEquals("校门", ((PointBean) items.getItem(0)).getName());
        menu.performItemClick(null, 0, 0);
        menu.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 is switched on, then item 1: one marker for each of the two categories.
        assertEquals(2, controller.showMarkers.size());
        // A second click on item 0 switches its markers off and leaves the other category's.
        menu.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("停车场"), shownMarkerNames(byCategory));
        menu.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, controller.showMarkers.size());

        // a building: tap it for its label, tap the label's button for its introduction
        Waits.until(() -> !((List<?>) ReflectionHelpers.getField(mapView.getLMap(), "polygons")).isEmpty());
        // Longitude first. The building's point is put under the view's centre, where the tap
        // below lands.
        mapView.getLMap().setMapCenter(new double[]{114.0010, 33.00965});
        shadowOf(Looper.getMainLooper()).idle();
        tap(mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        assertEquals(1, controller.showLabels.size());
        MapLabel label = controller.showLabels.get(0);
        assertEquals("图书馆", ReflectionHelpers.getField(label, "text"));

        tapLabelButton(label);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", detail.getStringExtra("id"));
        final DetailActivity intro = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        final TextView text = intro.findViewById(R.id.textView);
        Waits.until(() -> text.length() > 0);
        assertEquals("图书馆一层为阅览室，二层为自习室，每天8:00至22:00开放。", text.getText().toString());

        // search: the results come back as labels, whose button opens the result's text
        root.findViewById(R.id.search).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("1000", search.getStringExtra("zoneid"));
        SearchBean found = new SearchBean();
        found.setName("阅览室");
        found.setContent("一楼阅览室，可借阅图书");
        found.setLocation(new double[]{114.0008, 33.0096});
        ArrayList<SearchBean> results = new ArrayList<>(List.of(found));
        shadowOf(activity).receiveResult(search, 100, new Intent().putExtra("SearchBeans", (Serializable) results));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("阅览室", ReflectionHelpers.getField(controller.showLabels.get(0), "text"));
        tapLabelButton(controller.showLabels.get(0));
        Intent given = shadowOf(activity).getNextStartedActivity();
        // A search result is not a building from the server: its id is "0" and its text comes with
        // it.
        assertEquals("0", given.getStringExtra("id"));
        DetailActivity shown = Robolectric.buildActivity(DetailActivity.class, given).setup().get();
        // Read without waiting, because this text comes in the intent rather than from the server.
        assertEquals("一楼阅览室，可借阅图书", ((TextView) shown.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void aZoneTheServerDoesNotKnowOffersReloadAndKeepsNoCategories() {
        open("999");
        final StatusView status = (StatusView) root;
        Waits.until(() -> status.getReloadView().getVisibility() == View.VISIBLE);
        Waits.until(() -> "数据错误".equals(Waits.toast()));
        // A failed load must not be saved under the zone's key, or a later open could reuse it.
        assertFalse(activity.getSharedPreferences("user", Context.MODE_PRIVATE).contains("CategoryAndPoint999"));
    }
}
