/*
 * Runs the building and meter energy statistics screens against the replacement server.
 * firstFloorElectricity sets a date range, ticks the first grid item and asks for electricity,
 * returning once the day list has rows; two tests start from it. One follows a row into
 * LegendDataActivity, and the other points URLUtil.rootURL at an unreachable port so that loads
 * fail, then checks which rows and pages survive. The meter test checks that a query without dates
 * is refused with a toast, and that with a range set the days are listed.
 */
package com.zalmevex.school.map.energyconsumption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.TotalChildrenBeen;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.Waits;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A building's and a meter's daily energy statistics. */
@RunWith(RobolectricTestRunner.class)
public class EnergyStatisticsJobTest {

    @BeforeClass
    public static void server() throws Exception {
        ReplacementServer.start();
    }

    /**
     * The dates are written straight into the two text views, which the query then reads as its
     * range.
     */
    private static void dates(android.app.Activity a, String from, String to) {
        ((TextView) a.findViewById(R.id.start_tv)).setText(from);
        ((TextView) a.findViewById(R.id.end_tv)).setText(to);
    }

    /** The teaching building's 1F electricity from 2024-03-01 to 2024-03-12, its first page shown. */
    private static HydropowerStatisticsActivty firstFloorElectricity() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HydropowerStatisticsActivty.class)
                .putExtra("buildid", "1001").putExtra("name", "教学楼");
        HydropowerStatisticsActivty a = Robolectric.buildActivity(HydropowerStatisticsActivty.class, intent).setup().get();
        // The dates are set after setup, so they replace whatever the screen put in these views
        // when it started.
        dates(a, "2024-03-01", "2024-03-12");
        GridView grid = a.findViewById(R.id.my_gridview);
        ((CheckBox) grid.getAdapter().getView(0, null, grid).findViewById(R.id.cbx)).performClick();
        a.findViewById(R.id.dian_btn).performClick();
        ListView list = a.findViewById(R.id.my_list);
        // Loads run asynchronously, so the helper returns only once the day list has rows.
        Waits.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return a;
    }

    @Test
    public void buildingElectricityByDayThenTheDaysDetail() {
        HydropowerStatisticsActivty a = firstFloorElectricity();
        ListView list = a.findViewById(R.id.my_list);
        ListAdapter rows = list.getAdapter();
        // 12 days, first page of 10, newest first; only the 1F electricity meter (base 40) counts
        assertEquals(10, rows.getCount());
        TotalChildrenBeen first = (TotalChildrenBeen) rows.getItem(0);
        assertEquals("2024-03-12", first.getDatetime());
        // The first row's value lies within the 1F meter's base of 40 plus or minus 8, that is,
        // from 32 to 48.
        assertTrue(Double.parseDouble(first.getValue()) >= 32 && Double.parseDouble(first.getValue()) <= 48);

        // With a null view, only the position and id reach the item listener.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(LegendDataActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("100010", detail.getStringExtra("pt"));
        LegendDataActivity d = Robolectric.buildActivity(LegendDataActivity.class, detail).setup().get();
        android.widget.ExpandableListView groups = d.findViewById(R.id.expandablelistview);
        Waits.until(() -> groups.getExpandableListAdapter() != null && groups.getExpandableListAdapter().getGroupCount() > 0
                && groups.getExpandableListAdapter().getChildrenCount(0) > 0);
        // Exactly one child in the first group, matching the single 1F electricity meter.
        assertEquals(1, groups.getExpandableListAdapter().getChildrenCount(0));
    }

    /** Offline, a further page is asked again on the next pull-up, and a new query's failure leaves the rows to open. */
    @Test
    public void failedLoadsKeepTheNextPageAndTheRowsShown() {
        HydropowerStatisticsActivty a = firstFloorElectricity();
        ListView list = a.findViewById(R.id.my_list);
        // rootURL is a static field shared by every load, so it is saved here and restored,
        // keeping later loads and tests pointed at the server.
        String server = URLUtil.rootURL;
        // Nothing listens on port 1 of localhost, so every request fails.
        URLUtil.rootURL = "http://127.0.0.1:1/";
        // the list's pull-up at its last row
        a.scrollBottomState();
        // The failed page shows the network-error toast, and the ten rows already loaded stay in
        // the list.
        Waits.until(() -> "网络错误".equals(Waits.toast()));
        URLUtil.rootURL = server;
        // With the server back, the same pull-up asks again for the page that failed, bringing the
        // list to all 12 days.
        a.scrollBottomState();
        Waits.until(() -> list.getAdapter().getCount() == 12);

        URLUtil.rootURL = "http://127.0.0.1:1/";
        // Clears the earlier toast, so the wait below can only match a new failure.
        ShadowToast.reset();
        a.findViewById(R.id.water_btn).performClick();
        Waits.until(() -> "网络错误".equals(Waits.toast()));
        URLUtil.rootURL = server;
        // Row 11, the oldest day, can still be opened after the water query failed, so the
        // electricity rows were kept.
        list.performItemClick(null, 11, 11);
        assertEquals("2024-03-01", shadowOf(a).getNextStartedActivity().getStringExtra("datetime"));
    }

    @Test
    public void meterStatisticsByDay() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PowerStatisticsActivity.class)
                .putExtra("polygonid", "2002").putExtra("metertype", "50205").putExtra("room_name", "教学楼进水总表");
        PowerStatisticsActivity a = Robolectric.buildActivity(PowerStatisticsActivity.class, intent).setup().get();
        a.findViewById(R.id.whole).performClick();
        // With no dates set, the query is refused with a toast and nothing loads.
        assertEquals("请选择查询日期", Waits.toast());
        dates(a, "2024-03-01", "2024-03-03");
        a.findViewById(R.id.whole).performClick();
        ListView list = a.findViewById(R.id.my_list);
        Waits.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // A three-day range gives three rows, newest first, so 2024-03-01 is the last row.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("2024-03-01", ((TotalChildrenBeen) list.getAdapter().getItem(2)).getDatetime());
    }
}
