/*
 * Shows a detail page for one building: it reads the building, date, floor list and totals from
 * the Intent extras, fills the summary labels, then posts one detail request per comma-separated
 * floor in pt. Each reply with status "true" and at least one row adds an EnergyBeen, pairing that
 * floor with its rows, to listdate, so groups appear in the order replies arrive. All callbacks
 * share the counter totle; once it reaches the floor count, a success sends message 200, and the
 * handler rebuilds the adapter from listdate and expands every group.
 */
package com.zalmevex.school.map.energyconsumption;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.github.lorsavan.base.BaseActivity;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.bean.PagedResponse;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.adapter.MyDetailedAdapter;
import com.zalmevex.school.map.bean.DetailedBeen;
import com.zalmevex.school.map.bean.EnergyBeen;
import com.zalmevex.school.map.bean.RequestBean;
import com.zalmevex.school.map.utils.UserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;

public class LegendDataActivity extends BaseActivity {
    private String name;
    private String datetime;
    private String buildid;
    private String floorid;
    private String value;
    private String price;
    private TextView dian_liang; //用电量或用水量标签
    private TextView date_tv;
    private TextView tv_water;
    private TextView tv_money;
    private TextView tv_time;
    private String pt;
    private TextView tv_lou;
    private Context context;
    private String[] strs;
    private boolean isElectricity; //标识是否是用电量页面
    private ExpandableListView expandableList;
    private MyDetailedAdapter adapter;
    private List<EnergyBeen> listdate = new ArrayList<EnergyBeen>();
    private List<DetailedBeen> beens = new ArrayList<DetailedBeen>();
    private int totle = 1;
    /**
     * Only message 200 is acted on; each one builds a new adapter from everything gathered so far,
     * so floors answered later are included when it fires again.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 200:
                    adapter = new MyDetailedAdapter(context, listdate, isElectricity);
                    expandableList.setAdapter(adapter);
                    if (adapter != null) {
                        // Every group is expanded here, and the group click listener keeps them
                        // that way.
                        for (int i = 0; i < listdate.size(); i++) {
                            expandableList.expandGroup(i);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The split yields one entry per floor: "1,2,3" gives three floors and three requests. Each
     * request carries the metertype of its branch, 50107 for electricity and 50205 otherwise.
     */
    private void chuli() {
        try {
            strs = pt.split("[,]");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isElectricity) {
            Drawable drawable = getResources().getDrawable(R.mipmap.y_dian);
            // setCompoundDrawables draws a drawable using its own bounds, so they are set to its
            // minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            dian_liang.setCompoundDrawables(drawable, null, null, null);
            dian_liang.setText("用电量:");
            for (int i = 0; i < strs.length; i++) {
                EnergyInfo(buildid, datetime, strs[i], "50107");
            }
        } else {
            Drawable drawable = getResources().getDrawable(R.mipmap.y_shiu);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            dian_liang.setCompoundDrawables(drawable, null, null, null);
            dian_liang.setText("用水量:");
            for (int i = 0; i < strs.length; i++) {
                EnergyInfo(buildid, datetime, strs[i], "50205");
            }
        }

    }

    /**
     * The extras must be read before chuli runs, because chuli uses pt, buildid and datetime and
     * sends its requests at once.
     */
    private void initView() {
        setTitle("明细数据");
        expandableList = findViewById(R.id.expandablelistview);
        buildid = getIntent().getStringExtra("buildid");
        datetime = getIntent().getStringExtra("datetime");
        floorid = getIntent().getStringExtra("floorid");
        name = getIntent().getStringExtra("name");
        price = getIntent().getStringExtra("price");
        value = getIntent().getStringExtra("value");
        pt = getIntent().getStringExtra("pt");
        isElectricity = getIntent().getBooleanExtra("flag", false);
        dian_liang = findViewById(R.id.dian_liang);
        date_tv = findViewById(R.id.date_tv);
        tv_lou = findViewById(R.id.tv_lou);
        tv_time = findViewById(R.id.tv_time);
        tv_water = findViewById(R.id.tv_water);
        tv_money = findViewById(R.id.tv_money);
        tv_time.setText(datetime);
        tv_lou.setText(name);
        tv_water.setText(value);
        tv_money.setText("￥" + price);
        jianting();
        chuli();
    }

    private void jianting() {
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so the list's own collapse on group click
                // never runs.
                return true; //禁用父列表的点击事件
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_legend_data, R.color.grey1);
        context = this;
        initView();
    }


    /**
     * The signed content joins buildid, datetime, floor and metertype in that order, the same
     * values sent as form fields. The encoded string from toDesString goes in the secret field.
     */
    public void EnergyInfo(String buildid, String datetime, String floor, String metertype) {
        RequestBean bean = new RequestBean("YOUR_KEY");
        bean.setContent(buildid + datetime + floor + metertype, UserUtils.getUserCode(getContext()));

        String url = URLUtil.rootURL + "zhuantitu/app/energy_bulidStatisticsDetail";
        FormBody body = new FormBody.Builder()
                .add("secret", bean.toDesString())
                .add("buildid", buildid)
                .add("datetime", datetime)
                .add("floorid", floor)
                .add("metertype", metertype)
                .build();

        StringCallback callback = new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                // A failed floor still advances totle, so the later successes can reach the
                // threshold.
                totle++;
                ToastUtil.showShort(getContext(), "网络错误");
            }

            @Override
            public void onSuccess(Call call, String json) {
                totle++;
                PagedResponse<DetailedBeen> response = JSON.parseObject(json, new TypeReference<PagedResponse<DetailedBeen>>() {
                });
                // Floors whose data list is empty add no group.
                if (response.getStatus().equals("true")) {
                    beens = response.getData();
                    if (beens.size() > 0) {
                        listdate.add(new EnergyBeen(floor, beens));
                    }
                }
                // totle is compared with the number of floors from pt; every success at or past
                // that point sends another 200.
                if (totle >= strs.length) {
                    handler.sendEmptyMessage(200);
                }
            }
        };

        HttpManager.getInstance().post(url, body, callback);
    }
}
