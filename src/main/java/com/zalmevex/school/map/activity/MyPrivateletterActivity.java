/*
 * Shows the signed-in user's private letters as a list, loaded ten at a time from a message
 * service. onResume and a top pull reset page to 1 and call wangluo(0), which opens a loading
 * dialog and tags the request 2. A bottom pull raises page and calls wangluo(2), which tags the
 * request 3. The handler parses each JSON reply into PrivateLetter: case 2 rebuilds the adapter
 * from that page, case 3 appends to it, and the reply's hasnext value, kept in haxNext, decides
 * whether later bottom pulls fetch at all. Tapping a row opens a chat with that row's user.
 */
package com.zalmevex.school.map.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.github.lorsavan.http.HttpHelper;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.view.StatusBarCompat;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.PrivateLetter;
import com.zalmevex.school.map.bean.PrivateLetterContext;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.school.map.view.bouncecircle.BounceCircle;
import com.zalmevex.school.map.view.bouncecircle.ListViewAdapter;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

public class MyPrivateletterActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context context;
    private String userid;
    private ListView list;
    private TextView tv_title, btn_left;
    /**
     * Last parsed reply; each successful load overwrites it.
     */
    PrivateLetter privateLetter;
    private List<PrivateLetterContext> data = new ArrayList<>();
    SwipyRefreshLayout sfl;
    /**
     * page is 1-based and goes into every request URL; pageSize stays 10.
     */
    private int page = 1, pageSize = 10;
    /**
     * Starts empty, so the first bottom pull still fetches; only the exact value "0", taken from a
     * reply, stops bottom loads.
     */
    private String haxNext = "";
    private BounceCircle bounceCircle;
    private ListViewAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_my_privateletter);
        StatusBarCompat.compat(this, getResources().getColor(R.color.base_color));
        // Read once here; every request URL reuses it.
        userid = UserUtils.getUserCode(context);
        initView();
    }

    private void initView() {
        list = findViewById(R.id.list);
        tv_title = findViewById(R.id.tv_title);
        btn_left = findViewById(R.id.btn_left);
        sfl = findViewById(R.id.swipyrefreshlayout);
        sfl.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A top pull reloads page 1 in place of the list; its reply stops the spinner.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    page = 1;
                    wangluo(0);
                } else {
                    //底部
                    if (haxNext.equals("0")) {
                        sfl.setRefreshing(false);
                        ToastUtil.showShort(context, "没有数据了");
                    } else {
                        // The page is raised before the request; a failed load steps it back
                        // (what -1), so the next pull asks for the same page again.
                        page = page + 1;
                        wangluo(2);
                    }

                }
            }
        });
        tv_title.setText("我的私信");
        bounceCircle= findViewById(R.id.circle);
        list.setOnItemClickListener(this);
        btn_left.setOnClickListener(this);
    }

    /**
     * Each call makes a new adapter over the given list, so rows from earlier pages are dropped;
     * the bounce circle view is handed to the adapter.
     */
    private void showListView(List<PrivateLetterContext> data) {
        adapter = new ListViewAdapter(this,data,bounceCircle);
        list.setAdapter(adapter);
    }

    private void wangluo(int opt) {
        // With page 2 the query ends "usercode=<userid>&page=2&pageSize=10".
        String url = HttpManager.getBaseUrl() + "service/message!dynamic?usercode=" + userid + "&page=" + page + "&pageSize=" + pageSize;
        // Only opt 0 opens a dialog; every other value, such as the 2 a bottom pull passes, goes
        // out tagged 3.
        if (opt == 0) {
            LoadingDialog.createDialog(this, "加载中");
            //表示显示Dialog，dialog加锁
            HttpHelper.getInstance().getHttp(context, url, handler, 2);
        } else {
            HttpHelper.getInstance().getHttp(context, url, handler, 3);
            //上拉加载，不加锁，网络请求
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_left) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate sends no request, so this is also the first load; coming back from a chat
        // reloads page 1, and case 2 then drops any appended pages.
        page = 1;
        wangluo(0);
    }

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for every reply, including bottom loads that opened no dialog.
            LoadingDialog.disMissDialog();
            switch (msg.what) {

                case 2://网络加载成功,加锁
                {
                    try {
                        if (sfl != null) {
                            sfl.setRefreshing(false);
                        }
                        privateLetter = JSON.parseObject(msg.obj.toString(), PrivateLetter.class);
                        // The status is compared as the text "true"; any other value only shows a
                        // toast and leaves the list as it was.
                        if (privateLetter.getStatus().equals("true")) {
                            // data is replaced by the latest page only; onItemClick reads the
                            // adapter, which holds every page shown.
                            data = privateLetter.getData();
                            haxNext = privateLetter.getHasnext();
                            showListView(data);
                        } else {
                            ToastUtil.showShort(context, "数据异常");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 3:
                    try {
                        if (sfl != null) {
                            sfl.setRefreshing(false);
                        }
                        privateLetter = JSON.parseObject(msg.obj.toString(), PrivateLetter.class);
                        if (privateLetter.getStatus().equals("true")) {
                            data = privateLetter.getData();
                            haxNext = privateLetter.getHasnext();
                            // The adapter is still null when a bottom load succeeds before any
                            // first page has, so this page starts the list.
                            if(adapter==null){
                                showListView(data);
                            }else{
                                adapter.addAll(data);
                            }
                        } else {
                            ToastUtil.showShort(context, "数据异常");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // what -1 marks a failed request; the spinner is stopped, a failed bottom load's
                // page is stepped back and a toast is shown.
                case -1:
                    if (sfl != null) {
                        sfl.setRefreshing(false);
                    }
                    // Keeps page at 1 or above; a failed page-1 load leaves it at 1.
                    if (page > 1) {
                        page = page - 1;
                    }
                    ToastUtil.showShort(context, "数据请求失败");
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent=new Intent(context,ChatInterfaceActivity.class);
        intent.putExtra("other",adapter.getItem(i).getUserid());
        intent.putExtra("otherName",adapter.getItem(i).getUsername());
        startActivity(intent);
    }
}
