/*
 * A pull-to-refresh list that loads pages of JSON items from a url. A swipe or setAdapter triggers
 * onRefresh, which resets to page 1 and replaces the adapter's contents. When scrolling settles at
 * the last row while hasMore is true and no load is running, the next page is requested and
 * appended, with a footer shown in the meantime. getHttpUrl adds the page number and size to the
 * query, and each response is parsed into a PagedResponse whose data is read as a list of tClass.
 */
package com.github.lorsavan.libs;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.adapter.helper.ListItemAdapter;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.bean.PagedResponse;
import com.zalmevex.commons.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class RefreshView<T> extends FrameLayout implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private View footerView;
    private Handler handler = new Handler();
    private String url = "";
    private int page = 1;
    private int pageSize = 5;
    /**
     * Only a PageHasNextCallback sets this to true, so without one the list never loads beyond
     * page 1.
     */
    private boolean hasMore = false;
    /**
     * This guards only next-page loads; onRefresh neither checks nor sets it.
     */
    private boolean loading = false;
    private ListItemAdapter<T> adapter;
    private String pageParam = "page";
    private String pageSizeParam = "pageSize";
    private Class<T> tClass;

    private PageHasNextCallback pageNextCallback;

    public RefreshView(Context context) {
        super(context);
        init();
    }

    public RefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RefreshView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.refresh_layout, this);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        listView = findViewById(R.id.listview);
        footerView = View.inflate(getContext(), R.layout.refresh_footer_layout, null);
        listView.setOnScrollListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    private void fetchData(final boolean append) {
        HttpManager.getInstance().get(getHttpUrl(), new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                // a failed next page is asked for again at the next scroll to the end
                if (append) {
                    page--;
                }
                refreshLayout.setRefreshing(false);
                listView.removeFooterView(footerView);
                ToastUtil.showShort(getContext(), "网络错误");
                loading = false;
            }

            @Override
            public void onSuccess(Call call, String result) {
                JSONObject jsonObject = JSON.parseObject(result);
                // hasMore is read from the raw JSON before the status check, whatever the status
                // turns out to be.
                if (pageNextCallback != null) {
                    hasMore = pageNextCallback.hasNext(jsonObject);
                }
                PagedResponse<T> pagedResponse = JSON.parseObject(result, new TypeReference<PagedResponse<T>>() {
                });
                // The status is compared with the string "true". The data is re-serialized and
                // parsed as a list of tClass, so setTclass must be called before any load.
                if (pagedResponse.getStatus().equals("true")) {
                    List<T> list = JSON.parseArray(pagedResponse.getData().toString(), tClass);
                    // A next page is appended after the footer is dropped; a refresh replaces
                    // everything and stops the spinner.
                    if (append) {
                        listView.removeFooterView(footerView);
                        adapter.addAll(list);
                    } else {
                        adapter.replaceAll(list);
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    ToastUtil.showShort(getContext(), "数据错误");
                    listView.removeFooterView(footerView);
                    refreshLayout.setRefreshing(false);
                }
                loading = false;

            }
        });
    }

    private String getHttpUrl() {
        StringBuilder builder = new StringBuilder(url);
        // start the query string if no parameters were added yet
        builder.append(url.contains("?") ? "&" : "?").append(pageParam).append("=").append(page).append("&").append(pageSizeParam).append("=").append(pageSize);
        return builder.toString();
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void onRefresh() {
        page = 1;
        hasMore = false;
        fetchData(false);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // This fires once scrolling settles with the last row visible. loading is set first,
            // so further idle events are skipped until a response arrives.
            if (listView.getLastVisiblePosition() == listView.getCount() - 1 && hasMore && !loading) {
                loading = true;
                page++;
                footerView.setVisibility(View.VISIBLE);
                fetchData(true);
                // The footer is added after the request starts, and both callbacks remove it
                // again.
                listView.addFooterView(footerView);
            }
        }
    }

    public void setAdapter(ListItemAdapter<T> adapter) {
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
            // Posted to the view's message queue. url and tClass must be set before this refresh
            // runs, because fetchData reads them.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    onRefresh();
                }
            });
        }
    }

    public void setPageNextIntercept(PageHasNextCallback callback) {
        this.pageNextCallback = callback;
    }

    public void setTclass(Class<T> clazz) {
        this.tClass = clazz;
    }

    public void setUrl(String baseUrl, Map<String, String> params) {
        setUrl(baseUrl, params, "pageSize", "page");
    }

    public void setUrl(String baseUrl, Map<String, String> params, String pageSizeParam, String pageParam) {
        // Keys and values come from two separate copies of the map and are paired by index, so
        // this depends on keySet and values iterating in the same order, as they do for standard
        // maps.
        List<String> keySet = new ArrayList<>(params.keySet());
        List<String> valueSet = new ArrayList<>(params.values());
        StringBuilder buffer = new StringBuilder(baseUrl);
        // The first pair starts the query with ? and the rest are joined with &. An empty map
        // leaves baseUrl unchanged, and getHttpUrl then starts the query itself.
        for (int i = 0; i < params.size(); i++) {
            if (i != 0) {
                buffer.append("&").append(keySet.get(i)).append("=").append(valueSet.get(i));
            } else
                buffer.append("?").append(keySet.get(i)).append("=").append(valueSet.get(i));
        }
        url = buffer.toString();
        // A null parameter name falls back to pageSize or page.
        if (pageSizeParam != null){
            this.pageSizeParam = pageSizeParam;
        }else{
            this.pageSizeParam="pageSize";
        }
        if (pageParam != null){
            this.pageParam = pageParam;
        }else{
            this.pageParam="page";
        }
    }

    public interface PageHasNextCallback {
        boolean hasNext(JSONObject jsonObject);
    }
}
