/*
 * Shows a scrolling list of posts for one map polygon and lets the user open a post or write a new
 * one. initData fills the adapter from the fragment arguments and passes the polygon id and
 * hasNext value to MapDynamicPresenter. Pulling down asks the presenter for a fresh first page,
 * and pulling up asks for another page. Results come back through initDynamicList, which replaces
 * the rows, or addDynamicList, which appends them, and both end the refresh spinner. An EventBus
 * subscription lets other screens show or hide the send button.
 */
package com.zalmevex.school.map.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseFragment;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.activity.MessageDetailsActivity;
import com.zalmevex.school.map.activity.PutInteractionActivity;
import com.zalmevex.school.map.bean.DynamicActivitiesListBean;
import com.zalmevex.school.map.presenter.MapDynamicPresenter;
import com.zalmevex.school.map.viewInterface.DynamicInterface;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MapDynamicFragment extends BaseFragment implements View.OnClickListener, DynamicInterface, SwipyRefreshLayout.OnRefreshListener {

    private SwipyRefreshLayout swipyRefreshLayout;
    private ListView mListview;
    private FloatingActionButton btnSend;
    private long polygonid;
    private MapDynamicPresenter presenter;
    /**
     * Built in initData, then used by the list callbacks and by the item click handler, which
     * reads the tapped row by position.
     */
    private ListItemAdapter<DynamicActivitiesListBean> adapter;

    @Override
    public void addDynamicList(List<DynamicActivitiesListBean> list) {
        adapter.addAll(list);
        stopRefresh();
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_map_dynamic_activities;
    }

    // Menu state 1 shows the send button, states 2 and 3 hide it
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMenuStatus(Message message) {
        // Only messages whose bundle holds "menuStatus" under the key "message" are handled; a
        // missing key falls back to the empty string, so other posts are ignored. Any what value
        // other than 1, 2 or 3 leaves the button as it is. MAIN thread mode is needed because this
        // changes a view.
        if (message.getData().getString("message", "").equals("menuStatus")) {
            if (message.what == 1) {
                btnSend.setVisibility(View.VISIBLE);
            } else if (message.what == 2) {
                btnSend.setVisibility(View.GONE);
            } else if (message.what == 3) {
                btnSend.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void hideLoadingView() {

    }

    @Override
    public BasePresenter initData() {
        // initData uses mListview, so initView must already have run, and getArguments() must not
        // be null.
        presenter = new MapDynamicPresenter(this);
        Bundle bundle = getArguments();
        polygonid = bundle.getLong("polygonid",0);
        presenter.setPolygonid(polygonid);
        presenter.setHasNext(bundle.getInt("hasNext",0));
        // The "dynamic" list from the arguments becomes the adapter's first contents, so rows show
        // before any request is made.
        List<DynamicActivitiesListBean> list = bundle.getParcelableArrayList("dynamic");
        adapter = new ListItemAdapter<DynamicActivitiesListBean>(getContext(),R.layout.map_dynamic_item,list) {
            @Override
            protected void convert(ViewHolder holder, DynamicActivitiesListBean item) {
                holder.setText(R.id.name,item.getUsername());
                // The click count is placed inside a fixed label, e.g. 12 clicks gives "浏览:12次".
                holder.setText(R.id.see_numbers,"浏览:"+item.getClicks()+"次");
                holder.setText(R.id.datetime,item.getPosttime());
                holder.setText(R.id.message,item.getContent());
            }
        };
        mListview.setAdapter(adapter);
        return presenter;
    }

    @Override
    public void initDynamicList(List<DynamicActivitiesListBean> list) {
        adapter.replaceAll(list);
        stopRefresh();
    }

    @Override
    public void initView(View view) {
        swipyRefreshLayout = view.findViewById(R.id.swipyrefreshlayout);
        mListview = view.findViewById(R.id.listView);
        swipyRefreshLayout.setOnRefreshListener(this);
        btnSend = view.findViewById(R.id.send_button);
        btnSend.setOnClickListener(this);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added to this ListView, so position indexes the adapter
                // directly.
                DynamicActivitiesListBean bean = adapter.getItem(position);
                startActivity(new Intent(getContext(),MessageDetailsActivity.class).putExtra("id",bean.getId()));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1090: returning from PutInteractionActivity
        if (requestCode == 1090){
            // Reloads from the first page whatever the resultCode is, so leaving the compose
            // screen with back also refreshes the list.
            presenter.requestInitDynamicList();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_button) {
            Intent intent = new Intent(getContext(), PutInteractionActivity.class);
            intent.putExtra("polygonid", polygonid);
            // This request code must match the check in onActivityResult.
            startActivityForResult(intent,1090);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must stay paired with the unregister in onDestroy, or EventBus keeps a reference to the
        // destroyed fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // TOP (pull down) reloads the first page; BOTTOM (pull up) asks for the next one.
        if (direction == SwipyRefreshLayoutDirection.TOP){
            presenter.requestInitDynamicList();
        }else if (direction == SwipyRefreshLayoutDirection.BOTTOM){
            presenter.requestAddDynamicList();
        }
    }

    @Override
    public void showLoadingView() {

    }

    @Override
    public void showReloadView() {

    }

    @Override
    public void stopRefresh() {
        // Called after each list update, so the spinner stops whichever direction started it.
        swipyRefreshLayout.setRefreshing(false);
    }
}
