/*
 * Opens the nearby course, facility and people lists for a place id against the replacement server
 * and drives their paging through the SwipyRefreshLayout: a BOTTOM pull appends the next page and
 * a TOP pull reloads the first. open() points the Intent at the screen type, and pull() acts like
 * a finished drag by showing the spinner and calling the layout's listener directly. A click on a
 * row is checked through the Intent it starts, either seeLocationActivity with floor, name and
 * coordinate or ChatInterfaceActivity with the person's id and name. The failure cases cover a
 * base URL nobody answers, where the next pull still brings the missing page, and a place id the
 * server does not know, which is reported by a toast.
 */
package com.zalmevex.school.map.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.github.lorsavan.http.HttpManager;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.zalmevex.school.map.R;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.Waits;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The nearby courses, facilities and people of a place, paged; a row opens its location or the chat. */
@RunWith(RobolectricTestRunner.class)
public class NearbyListsTest {

    @BeforeClass
    public static void server() throws Exception {
        ReplacementServer.start();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass changes the Intent the caller passed in and returns it, so callers pass a new
        // Intent that holds only the extras.
        return Robolectric.buildActivity(type, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** A pull as the layout makes it: the spinner shows, the listener is told. */
    static void pull(Activity activity, SwipyRefreshLayoutDirection direction) {
        SwipyRefreshLayout layout = activity.findViewById(R.id.swipyrefreshlayout);
        layout.setRefreshing(true);
        ((SwipyRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh(direction);
    }

    static int count(AdapterView<?> view) {
        // Returns 0 until an adapter is set, so waits can poll before the first page arrives.
        return view.getAdapter() == null ? 0 : view.getAdapter().getCount();
    }

    @Test
    public void coursesPageUntilNoneIsLeftAndACourseOpensItsLocation() {
        NearCourseListActivity activity = open(NearCourseListActivity.class, new Intent().putExtra("polygonid", 1001L));
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(R.id.listView);
        // The first page holds five courses.
        Waits.until(() -> count(list) == 5);
        pull(activity, SwipyRefreshLayoutDirection.BOTTOM);
        // six courses in the teaching building's rooms; the library's two are out of reach
        Waits.until(() -> count(list) == 6);
        // The sixth course was the last, so another BOTTOM pull finds nothing and shows "无下一页".
        pull(activity, SwipyRefreshLayoutDirection.BOTTOM);
        assertEquals("无下一页", Waits.toast());
        pull(activity, SwipyRefreshLayoutDirection.TOP);
        // A TOP pull replaces the list with the first page again instead of adding to it.
        Waits.until(() -> count(list) == 5);

        ListAdapter adapter = (ListAdapter) list.getAdapter();
        // Searches for "操作系统" by name; -1 stays only if it is missing, and then the next getView
        // fails.
        int second = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("操作系统".equals(((TextView) adapter.getView(i, null, list).findViewById(R.id.name)).getText().toString())) {
                second = i;
            }
        }
        assertEquals("201教室", ((TextView) adapter.getView(second, null, list).findViewById(R.id.location)).getText().toString());
        list.performItemClick(null, second, second);
        Intent see = shadowOf(activity).getNextStartedActivity();
        assertEquals(seeLocationActivity.class.getName(), see.getComponent().getClassName());
        // Floor 2 matches the course's room "201教室"; the default 0 stands for a missing extra.
        assertEquals(2, see.getIntExtra("floor", 0));
        assertEquals("操作系统", see.getStringExtra("name"));
        assertArrayEquals(new double[]{113.9987, 33.00965}, see.getDoubleArrayExtra("map"), 1e-9);
    }

    @Test
    public void facilitiesStopTheSpinnerAfterEachPageAndOpenTheirLocation() {
        NearFacilitiesListActivity activity = open(NearFacilitiesListActivity.class, new Intent().putExtra("polygonid", 1001L));
        AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.gridView);
        SwipyRefreshLayout layout = (SwipyRefreshLayout) activity.findViewById(R.id.swipyrefreshlayout);
        Waits.until(() -> count(grid) == 5);
        pull(activity, SwipyRefreshLayoutDirection.BOTTOM);
        Waits.until(() -> count(grid) == 6);
        // The spinner is off as soon as the appended page is shown.
        assertFalse(layout.isRefreshing());
        pull(activity, SwipyRefreshLayoutDirection.TOP);
        // Waits on the spinner going off, because only then has the first page been reloaded.
        Waits.until(() -> !layout.isRefreshing());
        assertEquals(5, count(grid));

        // The grid's items are read through toString(); the first one is "自助银行".
        assertEquals("自助银行", grid.getAdapter().getItem(0).toString());
        grid.performItemClick(null, 0, 0);
        Intent see = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, see.getIntExtra("floor", 0));
        assertArrayEquals(new double[]{113.9990, 33.0095}, see.getDoubleArrayExtra("map"), 1e-9);
    }

    @Test
    public void aLoadOfMoreThatFailsBringsThatPageOnTheNextTry() {
        NearCourseListActivity courses = open(NearCourseListActivity.class, new Intent().putExtra("polygonid", 1001L));
        AdapterView<?> list = (AdapterView<?>) courses.findViewById(R.id.listView);
        NearFacilitiesListActivity facilities = open(NearFacilitiesListActivity.class, new Intent().putExtra("polygonid", 1001L));
        AdapterView<?> grid = (AdapterView<?>) facilities.findViewById(R.id.gridView);
        Waits.until(() -> count(list) == 5 && count(grid) == 5);
        // Keeps the real base URL so the finally block can restore it even when a wait fails.
        String server = HttpManager.getBaseUrl();
        try {
            HttpManager.setBaseUrl("http://127.0.0.1:1/");   // nothing listens there
            pull(courses, SwipyRefreshLayoutDirection.BOTTOM);
            Waits.until(() -> "网络错误".equals(Waits.toast()));
            // Resets the recorded toasts so the first screen's "网络错误" cannot also satisfy the
            // second wait.
            ShadowToast.reset();
            pull(facilities, SwipyRefreshLayoutDirection.BOTTOM);
            Waits.until(() -> "网络错误".equals(Waits.toast()));
        } finally {
            HttpManager.setBaseUrl(server);
        }
        // After the failures, the same pull brings the second page, so the failed page was not
        // skipped.
        pull(courses, SwipyRefreshLayoutDirection.BOTTOM);
        pull(facilities, SwipyRefreshLayoutDirection.BOTTOM);
        Waits.until(() -> count(list) == 6 && count(grid) == 6);
    }

    @Test
    public void aPersonNearbyOpensTheChatWithThem() {
        NearPeopleListActivity activity = open(NearPeopleListActivity.class, new Intent().putExtra("polygonid", 1001L));
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(R.id.listView);
        Waits.until(() -> count(list) == 2);
        // Row 1 is "王老师", whose sex is shown with the icon_woman string.
        android.view.View row = ((ListAdapter) list.getAdapter()).getView(1, null, list);
        assertEquals("王老师", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(activity.getString(R.string.icon_woman), ((TextView) row.findViewById(R.id.sex)).getText().toString());
        // The chat opens from the "rl" view inside the row, not from an item click on the list.
        row.findViewById(R.id.rl).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatInterfaceActivity.class.getName(), chat.getComponent().getClassName());
        // "other" carries the person's id and "otherName" the name shown in the row.
        assertEquals("T1001", chat.getStringExtra("other"));
        assertEquals("王老师", chat.getStringExtra("otherName"));
    }

    @Test
    public void aPlaceTheServerDoesNotKnowIsReported() {
        // 999 is a place id the server has no data for, so the list gets no rows.
        NearCourseListActivity activity = open(NearCourseListActivity.class, new Intent().putExtra("polygonid", 999L));
        Waits.until(() -> "数据错误".equals(Waits.toast()));
        assertEquals(0, count((AdapterView<?>) activity.findViewById(R.id.listView)));
    }
}
