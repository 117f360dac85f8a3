/*
 * Lists people near a polygon page by page, draws a gender icon for each row and opens a chat
 * screen when a row is tapped. initData builds the adapter on the listView from initView, then
 * requests the first page for the polygonid extra and shows a loading dialog. initCourseList
 * replaces the rows and closes that dialog, addCourseList appends a page, and noData reports that
 * no next page exists; each stops the swipe spinner. A top pull reloads page one and a bottom pull
 * asks for more.
 */
package com.zalmevex.school.map.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.NearPeopleBean;
import com.zalmevex.school.map.presenter.NearPeoplePresenter;
import com.zalmevex.school.map.viewInterface.NearPeopleInterface;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

public class NearPeopleListActivity extends BaseActivity implements NearPeopleInterface, SwipyRefreshLayout.OnRefreshListener{
    private SwipyRefreshLayout swipyRefreshLayout;
    private NearPeoplePresenter presenter;
    private ListView listView;
    private ListItemAdapter<NearPeopleBean> adapter;
    @Override
    public void addCourseList(List<NearPeopleBean> list){
        adapter.addAll(list);
        swipyRefreshLayout.setRefreshing(false);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_near_people_list;
    }

    @Override
    public void initCourseList(List<NearPeopleBean> list){
        // replaceAll drops the old rows, so a top refresh does not duplicate them.
        adapter.replaceAll(list);
        swipyRefreshLayout.setRefreshing(false);
        LoadingDialog.disMissDialog();
    }

    @Override
    public BasePresenter initData() {
        presenter = new NearPeoplePresenter(this);
        adapter = new ListItemAdapter<NearPeopleBean>(getContext(),R.layout.near_people_item,new ArrayList<NearPeopleBean>(5)) {
            @Override
            protected void convert(ViewHolder viewHolder, final NearPeopleBean item) {
                viewHolder.setText(R.id.name,item.getUsername());
                // Gender 1 and 2 get an icon string and a color, and 3 blanks the text but keeps
                // the current color. Any other value leaves the sex view as it was.
                if(item.getGender()==1){
                    viewHolder.setText(R.id.sex,NearPeopleListActivity.this.getResources().getString(R.string.icon_man));
                    viewHolder.setTextColor(R.id.sex, Color.parseColor("#55abe3"));
                }else if(item.getGender()==2){
                    viewHolder.setText(R.id.sex,NearPeopleListActivity.this.getResources().getString(R.string.icon_woman));
                    viewHolder.setTextColor(R.id.sex, Color.parseColor("#f79494"));
                }else if(item.getGender()==3){
                    viewHolder.setText(R.id.sex,"");
                }
                viewHolder.setOnClickListener(R.id.rl, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            // The chat screen is looked up by name only at click time, so this
                            // list runs without a compile-time link to it. A missing class ends in
                            // a warning toast, not a crash.
                            Class clazz = Class.forName("com.zalmevex.school.map.activity.ChatInterfaceActivity");
                            if(clazz != null){
                                Intent intent = new Intent(NearPeopleListActivity.this,clazz);
                                // The chat screen receives the user id as other and the user name
                                // as otherName.
                                intent.putExtra("other",item.getUserid());
                                intent.putExtra("otherName",item.getUsername());
                                startActivity(intent);
                            }
                        }catch (ClassNotFoundException ec){
                            ec.printStackTrace();
                            ToastUtil.showShortWarn(NearPeopleListActivity.this.getContext(),"聊天模块未找到");
                        }
                    }
                });
            }
        };
        listView.setAdapter(adapter);
        // 0 is used when the extra is absent.
        long polygonid = getIntent().getLongExtra("polygonid",0);
        presenter.setPolygonId(polygonid);
        presenter.requestInitData();
        LoadingDialog.createDialog(getActivity(),"加载中");
        return presenter;
    }

    @Override
    public void initView(View view) {
        setTitle("附近的人");
        swipyRefreshLayout = findViewById(R.id.swipyrefreshlayout);
        listView = findViewById(R.id.listView);
        swipyRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void noData() {
        ToastUtil.showShort(getContext(),"无下一页");
        swipyRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Other directions start no request.
        if(direction == SwipyRefreshLayoutDirection.TOP){
            presenter.requestInitData();
        }else if(direction == SwipyRefreshLayoutDirection.BOTTOM){
            presenter.requestAddData();
        }
    }
}
