package com.zalmevex.school.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevex.library.touchslide.TouchSlideView;
import com.zalmevex.mapview.cobject.MapMarker;
import com.zalmevex.mapview.views.FloorMapView2;
import com.zalmevex.school.map.fragment.Data3DMapFragmentEnergy;
import com.zalmevex.school.map.fragment.MapEnergyConsumption;
import com.zalmevex.school.thematic.map.activity.MonitorLegendActivity;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.MainActivity;
import com.zalmevex.yb.nyxy.R;
import com.zalmevex.yb.nyxy.Waits;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * From the home, the energy module opens the 3D energy map of the campus, whose legend lists the
 * meter kinds and whose 2D map shows the shown floor's meters and, zoomed out, a building's totals.
 */
@RunWith(RobolectricTestRunner.class)
public class EnergyMapJobTest {

    @BeforeClass
    public static void server() throws Exception {
        // The replacement server is started once for the class, before any activity sends a
        // request; every wait below depends on its canned answers.
        ReplacementServer.start();
    }

    @Test
    public void theHomesEnergyModuleOpensTheCampusEnergyMap() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ((GridView) home.get().findViewById(R.id.home_grid)).performItemClick(null, 1, 1);
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        // The started intent is read before home is torn down; after this only the intent is used.
        home.pause().stop().destroy();
        assertEquals(SanWeiEnergyActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<SanWeiEnergyActivity> energy = Robolectric.buildActivity(SanWeiEnergyActivity.class, open).setup();
        // The map fragment is added and gets its view later, so the test waits for a
        // Data3DMapFragmentEnergy with a view before clicking anything in it.
        Waits.until(() -> energy.get().getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof Data3DMapFragmentEnergy && fragment.getView() != null));
        // This assumes the map is the first fragment; another fragment added ahead of it would be
        // picked instead.
        Fragment map = energy.get().getSupportFragmentManager().getFragments().get(0);

        map.getView().findViewById(R.id.tu_li).performClick();
        Intent legendIntent = shadowOf(energy.get()).getNextStartedActivity();
        assertEquals(MonitorLegendActivity.class.getName(), legendIntent.getComponent().getClassName());
        ActivityController<MonitorLegendActivity> legend = Robolectric.buildActivity(MonitorLegendActivity.class, legendIntent).setup();
        ListView kinds = legend.get().findViewById(R.id.legend_list);
        // The legend fills its list later; exactly two kinds are expected.
        Waits.until(() -> kinds.getAdapter().getCount() == 2);
        assertEquals("电表", ((TextView) kinds.getAdapter().getView(0, null, kinds).findViewById(R.id.legend_name)).getText().toString());
        assertEquals("水表", ((TextView) kinds.getAdapter().getView(1, null, kinds).findViewById(R.id.legend_name)).getText().toString());
        legend.pause().stop().destroy();

        map.getView().findViewById(R.id.button12).performClick();
        ActivityController<ErWeiEnergyActivity> flat = Robolectric.buildActivity(ErWeiEnergyActivity.class,
                shadowOf(energy.get()).getNextStartedActivity()).setup();
        // the floor shown first (1F) gets its three meters without a floor switch
        ArrayList<MapMarker> meters = ReflectionHelpers.getField(flat.get(), "floorMarkers");
        Waits.until(() -> meters.size() == 3);
        // a floor left before its meter's icon arrives adds that meter to none shown after it
        HashMap<String, ?> pointsByFloor = ReflectionHelpers.getField(flat.get(), "iconsByFloor");
        // The floor switch below only starts once iconsByFloor holds key "100011".
        Waits.until(() -> pointsByFloor.containsKey("100011"));
        // Down one floor and straight back up, to the floor shown first.
        flat.get().findViewById(R.id.btn_xia).performClick();
        flat.get().findViewById(R.id.btn_shang).performClick();
        // No event marks that nothing more will arrive, so the test waits a fixed 2 seconds and
        // then checks that the count is still 3.
        long settled = System.currentTimeMillis() + 2000;
        Waits.until(() -> System.currentTimeMillis() > settled);
        assertEquals(3, meters.size());

        // zoomed out, a tap on the teaching building (over one of its rooms) shows the building's totals
        Waits.tapMap(ReflectionHelpers.<FloorMapView2>getField(flat.get(), "floorMapView").getMapView(), 113.9987, 33.0094, 30);
        Fragment totals = ((TouchSlideView) flat.get().findViewById(R.id.touchSlideView)).getFragment();
        // The message shows which fragment was there instead.
        assertTrue(String.valueOf(totals), totals instanceof MapEnergyConsumption);
        assertEquals("教学楼", totals.getArguments().getString("name"));
        Waits.until(() -> ((TextView) totals.getView().findViewById(R.id.tv1)).getText().toString().startsWith("用电"));
        // Closed in the reverse order of opening.
        flat.pause().stop().destroy();
        energy.pause().stop().destroy();
    }

    /** The user leaves the energy map while its config loads; the answer comes meanwhile, and back on it the map is there. */
    @Test
    public void theEnergyMapLeftWhileLoadingIsThereOnReturn() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ((GridView) home.get().findViewById(R.id.home_grid)).performItemClick(null, 1, 1);
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop().destroy();
        // left before its first frame (visible() would run the looper and so take the answer)
        ActivityController<SanWeiEnergyActivity> energy = Robolectric.buildActivity(SanWeiEnergyActivity.class, open)
                .create().start().postCreate(null).resume().pause().stop();
        // Running the looper here delivers the answer while stopped; the fragment gets added then.
        Waits.until(() -> !energy.get().getSupportFragmentManager().getFragments().isEmpty());
        energy.restart().resume().visible();
        // The map counts as back once its fragment, again assumed to be first, has a view.
        Waits.until(() -> energy.get().getSupportFragmentManager().getFragments().get(0).getView() != null);
        energy.pause().stop().destroy();
    }
}
