/*
 * Tests the building panel. Once the server's answer arrives, the panel shows the building's name,
 * a grid of three tabs and a ViewPager with three pages: posts, activities and what is near.
 * Clicking a tab moves the pager to the same index. Rows and buttons on the pages start
 * WebActivity, ChatInterfaceActivity, NearCourseListActivity and NavigationOptionsActivity with
 * the extras checked here. The second test pulls for more activities against an unreachable base
 * URL, then retries.
 */
package com.zalmevex.school.map.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.utils.GeoUtil;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.activity.ChatInterfaceActivity;
import com.zalmevex.school.map.activity.NavigationOptionsActivity;
import com.zalmevex.school.map.activity.NearCourseListActivity;
import com.zalmevex.school.map.activity.WebActivity;
import com.zalmevex.school.map.adapter.FragmentListPageAdapter;
import com.zalmevex.school.map.bean.DynamicActivitiesListBean;
import com.zalmevex.school.map.bean.NavigationBean;
import com.zalmevex.school.map.bean.NearFacilitiyBean;
import com.zalmevex.stubs.server.ReplacementServer;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.zalmevex.yb.nyxy.Waits;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A building's panel with its tabs of posts, activities and what is near. */
@RunWith(RobolectricTestRunner.class)
public class MessageInteractionFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class; the tabs, pages and nearby lists all come from it.
        ReplacementServer.start();
    }

    @Test
    public void tabsLoadAndOpenTheirPages() {
        Panels.logIn(RuntimeEnvironment.getApplication());
        // 0.00085 degrees due north of the building centre, which is about 94.6 m.
        GeoUtil.setLatlon(new double[]{113.9990, 33.0105});
        Bundle args = new Bundle();
        // 教学楼 (data/campus.json), "map" its centre {lon, lat}
        args.putLong("polygonid", 1001L);
        // The name is left empty, and the name shown is checked against the loaded data, so the
        // panel takes it from the server.
        args.putString("name", "");
        args.putDoubleArray("map", new double[]{113.9990, 33.00965});
        MessageInteractionFragment panel = Panels.host(new MessageInteractionFragment(), args);
        View view = panel.getView();
        GridView tabs = view.findViewById(R.id.model_list_view);
        // The tab grid gets its adapter only once the building's data has arrived; every check
        // below relies on this wait.
        Waits.until(() -> tabs.getAdapter() != null);
        assertEquals("教学楼", ((android.widget.TextView) view.findViewById(R.id.name)).getText().toString());
        assertEquals(3, tabs.getAdapter().getCount());
        ViewPager pager = view.findViewById(R.id.viewPager);
        FragmentListPageAdapter pages = (FragmentListPageAdapter) pager.getAdapter();
        // The pager holds one page per tab.
        assertEquals(3, pages.getCount());

        // The posts page already has its view and list when the tabs appear, so it is read without
        // waiting.
        ListView posts = pages.getItem(0).getView().findViewById(R.id.listView);
        assertEquals("教学楼二楼开水房开放了", ((DynamicActivitiesListBean) posts.getAdapter().getItem(0)).getContent());

        Activity host = panel.getActivity();
        tabs.performItemClick(null, 1, 1);
        // The tab index maps straight to the pager index.
        assertEquals(1, pager.getCurrentItem());
        ListView activities = pages.getItem(1).getView().findViewById(R.id.listView);
        assertEquals(2, activities.getAdapter().getCount());
        activities.performItemClick(null, 0, 0);
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The link passed to WebActivity ends with the activity's id.
        assertTrue(web.getStringExtra("linkUrl").endsWith("service/activity?id=a1"));

        tabs.performItemClick(null, 2, 2);
        // The nearby page may not have a view right after the tab click, so the test waits for it.
        Waits.until(() -> pages.getItem(2).getView() != null);
        View nearby = pages.getItem(2).getView();
        // the first page (3) of what lies within 150 m (data/social.json): six courses, six points, two people
        ListView courses = nearby.findViewById(R.id.near_course);
        assertEquals(3, courses.getAdapter().getCount());
        GridView points = nearby.findViewById(R.id.near_facilities);
        assertEquals(3, points.getAdapter().getCount());
        assertEquals("自助银行", ((NearFacilitiyBean) points.getAdapter().getItem(0)).getPointname());
        ListView people = nearby.findViewById(R.id.near_people);
        assertEquals(2, people.getAdapter().getCount());
        // The click goes to the row's inner rl view, built by getView, rather than being an item
        // click on the list.
        people.getAdapter().getView(1, null, people).findViewById(R.id.rl).performClick();
        Intent chat = shadowOf(host).getNextStartedActivity();
        assertEquals(ChatInterfaceActivity.class.getName(), chat.getComponent().getClassName());
        // The second person's id is passed as "other".
        assertEquals("T1001", chat.getStringExtra("other"));
        nearby.findViewById(R.id.see_more_course).performClick();
        Intent more = shadowOf(host).getNextStartedActivity();
        assertEquals(NearCourseListActivity.class.getName(), more.getComponent().getClassName());
        // "See more" passes the building's polygon id.
        assertEquals(1001L, more.getLongExtra("polygonid", 0));

        view.findViewById(R.id.view7).performClick();
        Intent navigate = shadowOf(host).getNextStartedActivity();
        assertEquals(NavigationOptionsActivity.class.getName(), navigate.getComponent().getClassName());
        // The end location is named after the loaded building name, not the empty argument.
        assertEquals("教学楼", ((NavigationBean) navigate.getSerializableExtra("NavigationBean")).getEndLocation().getName());
    }

    @Test
    public void aLoadOfMoreActivitiesThatFailsIsToldAndTheNextTryBringsThatPage() {
        // No user is logged in for this test.
        GeoUtil.setLatlon(new double[]{113.9990, 33.0105});
        Bundle args = new Bundle();
        // 图书馆 (data/campus.json) with six activities (data/panels.json)
        args.putLong("polygonid", 1002L);
        args.putString("name", "");
        args.putDoubleArray("map", new double[]{114.0010, 33.00965});
        MessageInteractionFragment panel = Panels.host(new MessageInteractionFragment(), args);
        GridView tabs = panel.getView().findViewById(R.id.model_list_view);
        Waits.until(() -> tabs.getAdapter() != null);
        // Selecting the activities tab before reading its page.
        tabs.performItemClick(null, 1, 1);
        FragmentListPageAdapter pages = (FragmentListPageAdapter) ((ViewPager) panel.getView().findViewById(R.id.viewPager)).getAdapter();
        // Cast so that the test can call onRefresh directly.
        MapActivitiesFragment activities = (MapActivitiesFragment) pages.getItem(1);
        ListView list = activities.getView().findViewById(R.id.listView);
        // the panel brings the first three
        assertEquals(3, list.getAdapter().getCount());
        SwipyRefreshLayout pull = activities.getView().findViewById(R.id.swipyrefreshlayout);
        String server = HttpManager.getBaseUrl();
        try {
            // Port 1 on the local host has no server, so the load fails at connect.
            HttpManager.setBaseUrl("http://127.0.0.1:1/");   // nothing listens there
            // The spinner is set first, so the check below shows that the failure clears it.
            pull.setRefreshing(true);
            activities.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
            Waits.until(() -> "网络错误".equals(Waits.toast()));
            assertFalse(pull.isRefreshing());
        } finally {
            HttpManager.setBaseUrl(server);
        }
        // The failed pull did not advance the page, so the retry brings more than the first three.
        activities.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        Waits.until(() -> list.getAdapter().getCount() > 3);
    }
}
