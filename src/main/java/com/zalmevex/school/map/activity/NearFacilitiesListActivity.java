/*
 * Shows facilities near one polygon in a paged grid and opens a location screen for the tapped
 * item. initData needs initView to have run first, because it sets the adapter on gridView. It
 * then requests the first page for the polygonid extra and shows a loading dialog while waiting.
 * Results arrive through initCourseList, which replaces the rows, addCourseList, which appends
 * them, and noData; each of them stops the swipe spinner. A top pull reloads page one and a bottom
 * pull asks for the next page.
 */
package com.zalmevex.school.map.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.NearFacilitiyBean;
import com.zalmevex.school.map.presenter.NearFacilitiesPresenter;
import com.zalmevex.school.map.viewInterface.NearFacilitiesInterface;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

public class NearFacilitiesListActivity extends BaseActivity implements AdapterView.OnItemClickListener,NearFacilitiesInterface, SwipyRefreshLayout.OnRefreshListener{
    private SwipyRefreshLayout swipyRefreshLayout;
    private NearFacilitiesPresenter presenter;
    private GridView gridView;
    private ArrayAdapter<NearFacilitiyBean> adapter;
    @Override
    public void addCourseList(List<NearFacilitiyBean> list){
        // Appends a further page without clearing.
        adapter.addAll(list);
        swipyRefreshLayout.setRefreshing(false);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_near_facilities_list;
    }

    @Override
    public void initCourseList(List<NearFacilitiyBean> list){
        // Clearing first makes a top refresh replace the rows instead of doubling them; this path
        // also closes the dialog opened in initData.
        adapter.clear();
        adapter.addAll(list);
        swipyRefreshLayout.setRefreshing(false);
        LoadingDialog.disMissDialog();
    }

    @Override
    public BasePresenter initData() {
        presenter = new NearFacilitiesPresenter(this);
        // Each row shows the bean's toString through simple_list_item_1, and the 5 is only the
        // initial capacity.
        adapter = new ArrayAdapter<>(getContext(),android.R.layout.simple_list_item_1,new ArrayList<NearFacilitiyBean>(5));
        gridView.setAdapter(adapter);
        // A missing extra gives 0, which is still passed to the presenter.
        long polygonid = getIntent().getLongExtra("polygonid",0);
        presenter.setPolygonid(polygonid);
        presenter.requestInitData();
        LoadingDialog.createDialog(getActivity(),"加载中");
        return presenter;
    }

    @Override
    public void initView(View view) {
        setTitle("附近设施");
        swipyRefreshLayout = findViewById(R.id.swipyrefreshlayout);
        gridView = findViewById(R.id.gridView);
        gridView.setOnItemClickListener(this);
        swipyRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void noData() {
        // Only the spinner is stopped, so the rows already loaded stay on screen.
        ToastUtil.showShort(getContext(),"无下一页");
        swipyRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The bean is read from the adapter by position, so it matches the tapped row.
        NearFacilitiyBean bean = ((ArrayAdapter<NearFacilitiyBean>)(parent.getAdapter())).getItem(position);
        Intent intent = new Intent(getContext(), seeLocationActivity.class);
        intent.putExtra("floor",bean.getFloor());
        // getLonlat is split on the comma into {first, second}, so "113.5,34.8" gives {113.5,
        // 34.8}; text with no comma fails on index 1 and throws.
        intent.putExtra("map",new double[]{Double.parseDouble(bean.getLonlat().split(",")[0])
                ,Double.parseDouble(bean.getLonlat().split(",")[1])});
        intent.putExtra("name",bean.getPointname());
        startActivity(intent);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Any other direction starts no request.
        if(direction == SwipyRefreshLayoutDirection.TOP){
            presenter.requestInitData();
        }else if(direction == SwipyRefreshLayoutDirection.BOTTOM){
            presenter.requestAddData();
        }
    }
}
