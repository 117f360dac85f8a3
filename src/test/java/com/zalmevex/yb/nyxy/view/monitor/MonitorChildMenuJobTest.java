/*
 * Robolectric test of the path from the home grid into the thematic submenu and on to its map
 * screen. The intent started by tapping home cell 2 is captured, the home is destroyed, and
 * MonitorChildMenuActivity is built from that intent alone. The test checks the toolbar title and
 * the two listed kinds, then taps the second and checks the target class and extras of the intent
 * it starts.
 */
package com.zalmevex.yb.nyxy.view.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevex.school.thematic.map.activity.MonitorActivity;
import com.zalmevex.yb.nyxy.MainActivity;
import com.zalmevex.yb.nyxy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** From the home, the thematic module lists its kinds and opens the map of the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class MonitorChildMenuJobTest {

    /**
     * Builds the row view from the adapter instead of reading laid-out children, so no layout pass
     * is needed; each row must contain R.id.textView.
     */
    private static String text(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void theHomesThematicModuleListsItsKindsAndOpensTheMapOfTheTappedOne() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ((GridView) home.get().findViewById(R.id.home_grid)).performItemClick(null, 2, 2);
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        // The home is torn down first, so the submenu must work from the intent's contents with no
        // running home behind it.
        home.pause().stop().destroy();
        MonitorChildMenuActivity activity = Robolectric.buildActivity(MonitorChildMenuActivity.class, open).setup().get();
        // The title is found in the toolbar by its tag "center" rather than by id.
        assertEquals("专题图", ((TextView) activity.getToolbar().findViewWithTag("center")).getText().toString());

        ListView list = activity.findViewById(R.id.listView);
        // Exactly two kinds are listed, in this order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("视频监控", text(list, 0));
        assertEquals("消防设施", text(list, 1));

        // Tapping the second kind opens the map with ID 303 and MAP_2D_ID 1000; because the
        // isShowInfo default is false, it must be present and true.
        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MonitorActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("303", opened.getStringExtra("ID"));
        assertEquals("1000", opened.getStringExtra("MAP_2D_ID"));
        assertTrue(opened.getBooleanExtra("isShowInfo", false));
    }
}
