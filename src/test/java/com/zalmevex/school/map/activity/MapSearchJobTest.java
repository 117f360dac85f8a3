/*
 * Drives MapSearchActivity against the replacement server and checks what it hands back to the
 * map: result code 100 with a list of SearchBean for a picked place, or code 102 with an
 * OrganizationBean for navigation. open() starts the screen the way the 2D map does and returns
 * only once the department grid has an adapter, so every test begins with the server's first
 * answer loaded. The guide and the search history outlive a single activity: a later open() no
 * longer shows the guide, sees the earlier pick in its history and sees the history empty after
 * another instance clears it. resultsPanel() hosts the map-side SearchResultFragment in a bare
 * FragmentActivity, so the list returned by the search can be shown and clicked without the map
 * itself.
 */
package com.zalmevex.school.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.OrganizationBean;
import com.zalmevex.school.map.bean.SearchBean;
import com.zalmevex.school.map.bean.SearchResultBean;
import com.zalmevex.school.map.fragment.SearchResultFragment;
import com.zalmevex.school.map.presenter.MapSearchPresenter;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.Waits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Campus search (keyword, departments and offices, history, guide) and its results panel on the map. */
@RunWith(RobolectricTestRunner.class)
public class MapSearchJobTest {

    @BeforeClass
    public static void server() throws Exception {
        ReplacementServer.start();
    }

    /** The search screen as the 2D map opens it (startActivityForResult with the zone id). */
    private static MapSearchActivity open() {
        // Zone "1000" is the zone whose departments and places the replacement server answers for.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapSearchActivity.class).putExtra("zoneid", "1000");
        MapSearchActivity search = Robolectric.buildActivity(MapSearchActivity.class, intent).setup().get();
        GridView departments = search.findViewById(R.id.department_view);
        // The grid gets its adapter only when the departments have arrived, so clicks made right
        // after open() reach loaded data.
        Waits.until(() -> departments.getAdapter() != null);
        return search;
    }

    private static View row(ListView list, int position) {
        // Builds a new row with a null convertView instead of reading one off the screen; clicks
        // on its children still go to the listeners the adapter attached.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void pick(ListView list, int position) {
        // Uses the position as the item id as well, which is enough for listeners that read only
        // the position.
        list.performItemClick(row(list, position), position, position);
    }

    /**
     * The cast to Serializable fails at runtime unless the list is a serializable implementation.
     * "bdLocation" holds longitude then latitude, in the same order as SearchBean.getLocation().
     */
    @SuppressWarnings("unchecked")
    /** The map's results panel (SearchResultFragment) showing {@code beans}, seen from the school gate. */
    private static SearchResultFragment resultsPanel(List<SearchBean> beans) {
        FragmentActivity map = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SearchResultFragment panel = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putSerializable("SearchBeans", (Serializable) beans);
        args.putDoubleArray("bdLocation", new double[]{114.0001, 33.0088});
        panel.setArguments(args);
        // commitNow runs the transaction at once, so the returned panel already has its view.
        map.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        return panel;
    }

    private static List<SearchBean> result(Activity search) {
        // Checks the result code before reading the beans, so a navigation result (102) fails here
        // and is never read as a picked place.
        assertEquals(100, shadowOf(search).getResultCode());
        return (List<SearchBean>) shadowOf(search).getResultIntent().getSerializableExtra("SearchBeans");
    }

    @Test
    public void keywordPickGoesBackToTheMapAndStaysInTheHistoryUntilCleared() {
        MapSearchActivity search = open();
        View guide = search.findViewById(R.id.guide_image);
        // The guide appears on the first open only; after this click it stays hidden on later
        // opens, as the second open() checks.
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());

        ((EditText) search.findViewById(R.id.search_edit)).setText("图书");
        search.findViewById(R.id.search_btn).performClick();
        ListView results = search.findViewById(R.id.result_list_view);
        Waits.until(() -> results.getAdapter() != null);
        assertEquals(View.VISIBLE, results.getVisibility());
        // The keyword "图书" matches two places, in the order the server returns them.
        assertEquals(2, results.getAdapter().getCount());
        assertEquals("图书馆", text(row(results, 0), R.id.name));
        assertEquals("图书馆流通部", text(row(results, 1), R.id.name));

        // Picking the second row returns a one-element list holding only that place, with the id,
        // phone and coordinate the server gave it.
        pick(results, 1);
        List<SearchBean> picked = result(search);
        assertEquals(1, picked.size());
        assertEquals("10001003", picked.get(0).getId());
        assertEquals("0396-2850301", picked.get(0).getPhone());
        // Coordinates are compared with a tolerance of 1e-9 because they are doubles.
        assertEquals(114.001, picked.get(0).getLocation()[0], 1e-9);
        assertEquals(33.00965, picked.get(0).getLocation()[1], 1e-9);

        // a keyword nothing matches shows the "none" image; back returns to the home panel first
        MapSearchActivity again = open();
        assertEquals(View.GONE, again.findViewById(R.id.guide_image).getVisibility());
        ((EditText) again.findViewById(R.id.search_edit)).setText("体育馆");
        again.findViewById(R.id.search_btn).performClick();
        // An empty answer shows the error image instead of the list; it appears only after the
        // reply, hence the wait.
        Waits.until(() -> again.findViewById(R.id.error_img).getVisibility() == View.VISIBLE);
        // Back first goes from the results to the home panel (include_view) instead of closing the
        // screen.
        again.onBackPressed();
        assertEquals(View.VISIBLE, again.findViewById(R.id.include_view).getVisibility());

        // the history keeps the pick; picking it returns it again
        ListView history = again.findViewById(R.id.history_list_view);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("图书馆流通部", text(row(history, 0), R.id.title));
        pick(history, 0);
        // A pick from the history returns a list equal, by List.equals, to the one the keyword
        // pick returned.
        assertEquals(picked, result(again));

        MapSearchActivity third = open();
        third.findViewById(R.id.clear_history).performClick();
        assertEquals(0, ((ListView) third.findViewById(R.id.history_list_view)).getAdapter().getCount());
        assertEquals(View.GONE, third.findViewById(R.id.clear_history).getVisibility());
        // A fresh open() also shows no history, so clearing changes the stored history and not
        // just one screen's list.
        assertEquals(0, ((ListView) open().findViewById(R.id.history_list_view)).getAdapter().getCount());
    }

    @Test
    public void departmentOfficesCallNavigateAndShowInTheResultsPanel() {
        MapSearchActivity search = open();
        GridView departments = search.findViewById(R.id.department_view);
        // Three departments come back, and the first one, "行政部门", is opened.
        assertEquals(3, departments.getAdapter().getCount());
        assertEquals("行政部门", text(departments.getAdapter().getView(0, null, departments), R.id.name));
        departments.performItemClick(departments.getAdapter().getView(0, null, departments), 0, 0);

        ListView offices = search.findViewById(R.id.result_list_view);
        Waits.until(() -> offices.getAdapter() != null && offices.getAdapter().getCount() == 2);
        // The two offices may come in either order, so the row of "教务处" is found by its name.
        int jw = "教务处".equals(text(row(offices, 0), R.id.name)) ? 0 : 1;
        View office = row(offices, jw);
        assertEquals("教学楼 2F 201教室", text(office, R.id.community));
        office.findViewById(R.id.call_phone).performClick();
        // The dial Intent is started from the application context, so it is read from the
        // application's shadow and not the activity's.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0396-2850101", dial.getDataString());

        row(offices, jw).findViewById(R.id.navigation).performClick();
        // Navigation ends the search with code 102 and the office itself, identified by its gid,
        // instead of a list of beans.
        assertEquals(102, shadowOf(search).getResultCode());
        OrganizationBean target = (OrganizationBean) shadowOf(search).getResultIntent().getSerializableExtra("OrganizationBean");
        assertEquals("10001101", target.getGid());

        // picking the office hands it to the map, whose results panel can call it
        MapSearchActivity again = open();
        GridView grid = again.findViewById(R.id.department_view);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ListView list = again.findViewById(R.id.result_list_view);
        Waits.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        pick(list, "教务处".equals(text(row(list, 0), R.id.name)) ? 0 : 1);
        List<SearchBean> picked = result(again);

        // The panel receives the list picked in the search screen, just as the map would pass it
        // on.
        SearchResultFragment panel = resultsPanel(picked);
        FragmentActivity map = panel.getActivity();
        ListView shown = panel.getView().findViewById(R.id.listView);
        View item = row(shown, 0);
        assertEquals("教务处", text(item, R.id.name));
        assertEquals("教学楼 2F 201教室", text(item, R.id.community));
        item.findViewById(R.id.call_phone).performClick();
        // Inside the panel, the call goes through the hosting activity, so the dial Intent is read
        // from that activity.
        assertEquals("tel:0396-2850101", shadowOf(map).getNextStartedActivity().getDataString());
    }

    /** A result row scrolled out and reused for a result without a coordinate: its navigation does nothing. */
    @Test
    public void aReusedRowOfAResultWithoutCoordinateDoesNotNavigate() {
        MapSearchActivity search = open();
        // The first result has a coordinate and the second has none, so reusing the first row for
        // the second must not carry the first target over.
        SearchResultBean library = new SearchResultBean();
        library.setName("图书馆");
        library.setCoordinate("[114.001,33.00965]");
        SearchResultBean nowhere = new SearchResultBean();
        nowhere.setName("校史馆");
        search.setSearchReslut(List.of(library, nowhere));
        ListView results = search.findViewById(R.id.result_list_view);
        // Passing row 0 as convertView makes the adapter rebind that view for position 1.
        View reused = results.getAdapter().getView(1, row(results, 0), results);
        reused.findViewById(R.id.navigation).performClick();
        // Navigating would finish the screen with a result; the screen is still open, so the click
        // did nothing.
        assertFalse(search.isFinishing());
    }

    @Test
    public void aDepartmentWithOfficesNotYetOnTheMapShowsTheOthers() {
        MapSearchActivity search = open();
        GridView departments = search.findViewById(R.id.department_view);
        // 教学单位 (data/search.json): two offices in rooms, two the server has no details of
        departments.performItemClick(departments.getAdapter().getView(1, null, departments), 1, 1);
        ListView offices = search.findViewById(R.id.result_list_view);
        // Only the two offices with details are listed, and the list is still shown instead of the
        // error image.
        Waits.until(() -> offices.getAdapter() != null && offices.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, offices.getVisibility());
    }

    @Test
    public void aResultsRowReusedForAPlaceWithoutAddressOrLocationKeepsNothingOfTheLast() {
        SearchBean office = new SearchBean();
        office.setName("教务处");
        office.setAddressName("教学楼 2F 201教室");
        office.setLocation(new double[]{113.9987, 33.00965});
        SearchBean unnamed = new SearchBean();
        // The unnamed bean has no name, address or location at all.
        ListView shown = resultsPanel(new ArrayList<>(List.of(office, unnamed))).getView().findViewById(R.id.listView);
        View row = row(shown, 0);
        assertEquals("教务处", text(row, R.id.name));
        // Row 0 is rebound for the unnamed bean, so every text it showed for the office has to be
        // set back to empty.
        View reused = shown.getAdapter().getView(1, row, shown);
        assertEquals("", text(reused, R.id.name));
        assertEquals("", text(reused, R.id.community));
        assertEquals("", text(reused, R.id.distance));
    }

    @Test
    public void historyKeepsThreeDistinctPlacesDroppingTheOldest() {
        MapSearchActivity search = open();
        MapSearchPresenter presenter = search.getPresenter();
        // Clears the history first so only the five additions below count.
        presenter.clearHistory();
        // The second "南门" must not renew that place: with the expected result, "南门" is still the
        // oldest when "停车场" is added as the fourth distinct place, and it is the one dropped,
        // leaving 食堂, 图书馆, 停车场.
        for (String name : new String[]{"南门", "食堂", "南门", "图书馆", "停车场"}) {
            SearchBean bean = new SearchBean();
            bean.setId(name);
            bean.setName(name);
            bean.setLocation(new double[]{114, 33});
            presenter.addHistory(bean);
        }
        // Reloads the hot places and the history so the history list shows the entries just added.
        presenter.getHotAndHistory();
        ListView history = search.findViewById(R.id.history_list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < history.getAdapter().getCount(); i++) {
            names.add(text(row(history, i), R.id.title));
        }
        assertEquals(List.of("食堂", "图书馆", "停车场"), names);
    }
}
