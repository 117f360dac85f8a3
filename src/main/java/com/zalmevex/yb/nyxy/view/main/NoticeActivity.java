/*
 * Shows a paged list of notices fetched over HTTP. Pulling down reloads from page 1, pulling up
 * loads the next page, and tapping a notice opens its link in WebActivity. initView runs its
 * helpers in this order: find the views, build the adapter, request page 1, then attach the
 * listeners. Replies reach handler with what 1 or -1. A good reply replaces the rows for page 1
 * and appends them otherwise, and pageNum and isLast carry the paging state from one request to
 * the next.
 */
package com.zalmevex.yb.nyxy.view.main;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.alibaba.fastjson.JSON;
import com.github.lorsavan.http.HttpHelper;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.mvp.view.BaseActivity;
import com.zalmevex.school.map.activity.WebActivity;
import com.zalmevex.yb.nyxy.R;
import com.zalmevex.yb.nyxy.modle.bean.NotifyEntity;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

public class NoticeActivity extends BaseActivity {
    private Context context;
    private ListView mListview;
    ListItemAdapter<NotifyEntity.ChildEntity> adapter;

    private SwipyRefreshLayout swipyRefreshLayout;
    private WebView webView;

    /**
     * The page to request next. It starts at 1 and only goes up after a page has been applied, so
     * a failed request is retried with the same number.
     */
    private int pageNum = 1;
    /**
     * Set from the reply's hasNext, and it blocks pull-up loading once the last page has come in.
     */
    private boolean isLast = false;

    @Override
    public int getLayout() {
        return R.layout.activity_sign_adress_list;
    }

    /**
     * Builds an empty adapter whose rows show each notice's time and title, then attaches it.
     * mListview must already have been found. Returning null leaves this screen without a
     * presenter.
     */
    @Override
    public BasePresenter initData() {
        List<NotifyEntity.ChildEntity> datas = new ArrayList<>();
        adapter = new ListItemAdapter<NotifyEntity.ChildEntity>(context, R.layout.notify_item, datas) {
            @Override
            protected void convert(ViewHolder holder, NotifyEntity.ChildEntity item) {
                holder.setText(R.id.time, item.getTime());
                holder.setText(R.id.title, item.getTitle());
            }
        };
        mListview.setAdapter(adapter);
        return null;
    }

    @Override
    public void initView(View view) {
        // Assigned first because both the adapter and the request use it.
        context = this;

        initView();
        initData();
        getData();
        setOnClick();
    }

    //分页数据
    private void getData() {
        // For example, pageNum 3 requests page=3&pageSize=10. The reply is handled in handler
        // under what 1.
        String url = HttpManager.getBaseUrl() + "appInfolist_list?categoryid=2&page=" + pageNum + "&pageSize=10";
        HttpHelper.getInstance().getHttp(context, url, handler, 1);
    }


    /**
     * Built when the activity is constructed on the main thread, so handleMessage runs there and
     * can update views.
     */
    Handler handler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        LoadingDialog.disMissDialog();
                        NotifyEntity entity = JSON.parseObject(msg.obj.toString(), NotifyEntity.class);
                        if (null != entity && entity.getStatus().equals("true")) {
                            // A hasNext of "0" marks the last page; any other value allows another
                            // pull-up.
                            if (entity.getHasNext().equals("0")) {
                                isLast = true;
                            } else {
                                isLast = false;
                            }
                            swipyRefreshLayout.setRefreshing(false);
                            // Page 1 replaces the rows, so a pull-down reload does not show them
                            // twice; later pages are appended. For example, after pages 1 and 2
                            // have been applied, pageNum is 3.
                            if (pageNum == 1) {
                                adapter.replaceAll(entity.getData());
                            } else {
                                adapter.addAll(entity.getData());
                            }
                            pageNum++;
                        } else {
                            ToastUtil.showShort(context, "数据刷新失败!");
                            swipyRefreshLayout.setRefreshing(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case -1:
                    // Clears both loading indicators and shows a no-data toast. pageNum and isLast
                    // are left unchanged.
                    LoadingDialog.disMissDialog();
                    swipyRefreshLayout.setRefreshing(false);
                    ToastUtil.showShort(context, "暂无数据");
                    break;
                default:
                    break;
            }
        }
    };

    private void setOnClick() {
        swipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // TOP resets paging to page 1 before requesting. BOTTOM requests pageNum unless
                // the last page has already arrived, in which case it only stops the spinner and
                // shows a toast.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    pageNum = 1;
                    isLast = false;
                    getData();
                } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    if (isLast) {
                        swipyRefreshLayout.setRefreshing(false);
                        ToastUtil.showShort(context, "已无更多数据!");
                    } else {
                        getData();
                    }
                }
            }
        });

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, WebActivity.class);
                // Passes the tapped notice's URL with a fixed title to WebActivity.
                intent.putExtra("linkUrl", adapter.getItem(position).getUrl());
                intent.putExtra("title", "详情");
                startActivity(intent);
            }
        });
    }

    private void initView() {
        setTitle("系统通知");
        // The loading dialog is created here and dismissed by the handler when either kind of
        // reply arrives.
        LoadingDialog.createDialog(this, "加载中");
        swipyRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.refresh_view);
        mListview = (ListView) findViewById(R.id.listView);
        mListview.setDividerHeight(0);
    }
}
