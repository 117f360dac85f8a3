/*
 * Drives RefreshView against the replacement server using the notices list. Setting the adapter
 * loads page 1, and an idle scroll with the last row visible loads the next page. The hasNext
 * callback ends paging, onRefresh restarts at page 1, and a failed page request is repeated on the
 * next try rather than skipped. Waits.until polls because every load finishes asynchronously.
 */
package com.github.lorsavan.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.ListView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.alibaba.fastjson.JSONObject;
import com.github.lorsavan.http.HttpManager;
import com.zalmevex.commons.R;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.Waits;
import com.zalmevex.yb.nyxy.modle.bean.NotifyEntity;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** RefreshView loads the first page when it gets its adapter and the next pages at the list's end. */
@RunWith(RobolectricTestRunner.class)
public class RefreshViewTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once before the tests, because the requests below go to HttpManager's base URL.
        ReplacementServer.start();
    }

    @Test
    public void pagesThroughTheNoticesUntilTheServerHasNoMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RefreshView<NotifyEntity.ChildEntity> refreshView = new RefreshView<>(activity);
        activity.setContentView(refreshView);
        refreshView.setUrl(HttpManager.getBaseUrl() + "appInfolist_list",
                Collections.singletonMap("categoryid", "2"));
        refreshView.setTclass(NotifyEntity.ChildEntity.class);
        // The server says in hasNext whether more pages follow. Only the string "1" keeps paging
        // on; "0" or a missing key gives false.
        refreshView.setPageNextIntercept(new RefreshView.PageHasNextCallback() {
            @Override
            public boolean hasNext(JSONObject jsonObject) {
                return "1".equals(jsonObject.getString("hasNext"));
            }
        });
        // The adapter is given no items; RefreshView fills it, and each row shows only the notice
        // title.
        final ListItemAdapter<NotifyEntity.ChildEntity> adapter = new ListItemAdapter<NotifyEntity.ChildEntity>(
                activity, android.R.layout.simple_list_item_1, null) {
            @Override
            protected void convert(ViewHolder holder, NotifyEntity.ChildEntity item) {
                holder.setText(android.R.id.text1, item.getTitle());
            }
        };
        // Setting the adapter starts the first load, so a count of 5 means page 1 has arrived.
        refreshView.setAdapter(adapter);
        Waits.until(() -> adapter.getCount() == 5);
        // newest first, five a page
        assertEquals("2026-12-12", adapter.getItem(0).getTime());

        ListView list = refreshView.findViewById(R.id.listview);
        // Two more pages follow: a full one (5 to 10), then one holding only 2 (10 to 12).
        for (int expected : new int[]{10, 12}) {
            list.setSelection(list.getCount() - 1);
            Waits.until(() -> list.getLastVisiblePosition() == list.getCount() - 1);
            // The scroll listener is called directly with the idle state. The wait above makes
            // sure the last row is visible when it checks.
            refreshView.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            Waits.until(() -> adapter.getCount() == expected);
        }
        assertEquals("2026-01-01", adapter.getItem(11).getTime());
        assertEquals(0, list.getFooterViewsCount());

        // the last page said there is no more: the end of the list asks for nothing now
        list.setSelection(list.getCount() - 1);
        Waits.until(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        refreshView.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(0, list.getFooterViewsCount());

        // pulling down starts again from page 1
        refreshView.onRefresh();
        Waits.until(() -> adapter.getCount() == 5);
        // Back at the page-1 form: the base query only, with no page parameter added.
        assertTrue(refreshView.getUrl().endsWith("appInfolist_list?categoryid=2"));

        // a next page that fails (nothing listens on port 1) is asked for again, none skipped
        for (String root : new String[]{"http://127.0.0.1:1/", HttpManager.getBaseUrl()}) {
            refreshView.setUrl(root + "appInfolist_list", Collections.singletonMap("categoryid", "2"));
            list.setSelection(list.getCount() - 1);
            Waits.until(() -> list.getLastVisiblePosition() == list.getCount() - 1);
            refreshView.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            // The footer going away means the request ended, whether it failed or succeeded.
            Waits.until(() -> list.getFooterViewsCount() == 0);
        }
        // The failed try plus the retry added exactly one page (5 + 5 = 10). Row 5 is the first
        // notice of page 2, so page 2 was not skipped.
        assertEquals(10, adapter.getCount());
        assertEquals("2026-07-07", adapter.getItem(5).getTime());
    }
}
