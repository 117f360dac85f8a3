/*
 * Lists activities for one map polygon, with pull-to-refresh at both ends. initData creates
 * MapActivitiesPresenter, gives it the polygon id and hasNext flag from the arguments, and fills
 * the adapter with the preloaded "activity" list. A top swipe asks the presenter for a fresh list,
 * which initDynamicList swaps in. A bottom swipe asks for more, which addDynamicList appends. Both
 * then stop the spinner, and tapping a row opens WebActivity on that item's URL.
 */
package com.zalmevex.school.map.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseFragment;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.activity.WebActivity;
import com.zalmevex.school.map.bean.DynamicActivitiesListBean;
import com.zalmevex.school.map.presenter.MapActivitiesPresenter;
import com.zalmevex.school.map.viewInterface.ActivitiesInterface;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

public class MapActivitiesFragment extends BaseFragment implements ActivitiesInterface, SwipyRefreshLayout.OnRefreshListener {

    private ListView mListview;
    private SwipyRefreshLayout swipyRefreshLayout;
    private ListItemAdapter<DynamicActivitiesListBean> adapter;
    private MapActivitiesPresenter presenter;
    /**
     * Polygon id from the arguments, 0 when absent, handed to the presenter.
     */
    private long polygonid;


    @Override
    public int getLayout() {
        return R.layout.fragment_map_dynamic_activities;
    }

    @Override
    public void initView(View view) {

        swipyRefreshLayout = view.findViewById(R.id.swipyrefreshlayout);
        mListview = view.findViewById(R.id.listView);
        swipyRefreshLayout.setOnRefreshListener(this);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Looks the item up in the adapter by the tapped position and opens its URL under
                // a fixed title.
                startActivity(new Intent(getContext(), WebActivity.class).putExtra("linkUrl", adapter.getItem(position).getUrl()).putExtra("title", "详情"));
            }
        });

    }


    @Override
    public void initDynamicList(List<DynamicActivitiesListBean> dynamicActivitiesListBeen) {
        // Replaces every row; this is the reply to a top refresh.
        adapter.replaceAll(dynamicActivitiesListBeen);
        stopRefresh();
    }

    @Override
    public void addDynamicList(List<DynamicActivitiesListBean> dynamicActivitiesListBeen) {
        // Appends rows; this is the reply to a bottom refresh.
        adapter.addAll(dynamicActivitiesListBeen);
        stopRefresh();
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {

            presenter.requestInitDynamicList();

        } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {

            presenter.requestAddDynamicList();

        }
    }

    @Override
    public void stopRefresh() {
        swipyRefreshLayout.setRefreshing(false);
    }

    /**
     * Sets the adapter on mListview, which initView assigns, so this needs initView to have run
     * first.
     */
    @Override
    public BasePresenter initData() {
        presenter = new MapActivitiesPresenter(this);
        Bundle arguments = getArguments();
        polygonid = arguments.getLong("polygonid", 0);
        presenter.setPolygonid(polygonid);
        // hasNext arrives as an int and defaults to 0 when missing.
        presenter.setHasNext(arguments.getInt("hasNext", 0));
        ArrayList<DynamicActivitiesListBean> list = arguments.getParcelableArrayList("activity");
        // Each row shows the title, content, address, community and post time of one item.
        adapter = new ListItemAdapter<DynamicActivitiesListBean>(getContext(), R.layout.map_activities_item, list) {
            @Override
            protected void convert(ViewHolder vh, DynamicActivitiesListBean item) {

                  vh.setText(R.id.title, item.getTitle());
                  vh.setText(R.id.message, item.getContent());
                  vh.setText(R.id.location, item.getAddress());
                  vh.setText(R.id.community, item.getCommunity());
                  vh.setText(R.id.datetime, item.getPosttime());

            }
        };

        mListview.setAdapter(adapter);

        return presenter;
    }
}
