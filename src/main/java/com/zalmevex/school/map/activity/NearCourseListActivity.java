/*
 * Lists courses near one map polygon, paged through NearCoursePresenter. initData wires an empty
 * adapter, passes the polygonid extra to the presenter and asks for the first page. The presenter
 * answers through initCourseList to replace the rows, addCourseList to append or noData. A top
 * pull asks for the first page again, a bottom pull for the next, and a tap opens the course's
 * location on the map.
 */
package com.zalmevex.school.map.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.NearCourseBean;
import com.zalmevex.school.map.presenter.NearCoursePresenter;
import com.zalmevex.school.map.viewInterface.NearCourseListInterface;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

public class NearCourseListActivity extends BaseActivity implements AdapterView.OnItemClickListener, NearCourseListInterface, SwipyRefreshLayout.OnRefreshListener {


    private NearCoursePresenter presenter;
    private ListItemAdapter<NearCourseBean> adapter;
    private ListView listView;
    private SwipyRefreshLayout swipyRefreshLayout;

    @Override
    public int getLayout() {
        return R.layout.activity_near_course_list;
    }

    @Override
    public BasePresenter initData() {
        presenter = new NearCoursePresenter(this);
        // Starts empty with capacity 5; rows arrive only through the presenter callbacks.
        adapter = new ListItemAdapter<NearCourseBean>(getContext(), R.layout.near_course_item, new ArrayList<NearCourseBean>(5)) {
            @Override
            protected void convert(ViewHolder holder, NearCourseBean courseBean) {
                holder.setText(R.id.name, courseBean.getCoursename());
                holder.setText(R.id.location, courseBean.getClassroom());
                holder.setText(R.id.datetime, courseBean.getTime());
                holder.setText(R.id.term, courseBean.getSemaster());
            }
        };
        listView.setAdapter(adapter);
        // A missing extra gives polygon id 0.
        long polygonid = getIntent().getLongExtra("polygonid", 0);
        presenter.setPolygonid(polygonid);
        presenter.requestInitData();
        // Only initCourseList closes this dialog; addCourseList and noData just stop the spinner.
        LoadingDialog.createDialog(getActivity(), "加载中");
        return presenter;
    }

    @Override
    public void addCourseList(List<NearCourseBean> list) {
        adapter.addAll(list);
        swipyRefreshLayout.setRefreshing(false);
    }

    @Override
    public void initCourseList(List<NearCourseBean> list) {
        // Replaces every row, so a reload shows only the returned list.
        adapter.replaceAll(list);
        swipyRefreshLayout.setRefreshing(false);
        LoadingDialog.disMissDialog();
    }

    @Override
    public void noData() {
        // The rows already shown stay as they are.
        ToastUtil.showShort(getContext(), "无下一页");
        swipyRefreshLayout.setRefreshing(false);
    }

    @Override
    public void initView(View mRoot) {
        setTitle("附近课程");
        swipyRefreshLayout = findViewById(R.id.swipyrefreshlayout);
        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        swipyRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        ListItemAdapter adapter = (ListItemAdapter) adapterView.getAdapter();
        NearCourseBean courseBean = (NearCourseBean) adapter.getItem(i);
        Intent intent = new Intent(getContext(), seeLocationActivity.class);
        intent.putExtra("floor", courseBean.getFloor());
        // lonlat must hold two comma-separated numbers: "113.5,22.3" gives {113.5, 22.3}, and
        // anything else throws while parsing.
        intent.putExtra("map", new double[]{Double.parseDouble(courseBean.getLonlat().split(",")[0]), Double.parseDouble(courseBean.getLonlat().split(",")[1])});
        intent.putExtra("name", courseBean.getCoursename());
        startActivity(intent);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            presenter.requestInitData();
        } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
            presenter.requestAddData();
        }
    }
}
