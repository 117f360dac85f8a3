/*
 * Screen for one point's details, run by its presenter. initData builds MonitorInfoPresenter and
 * asks it for the point named by the "ID" extra, and the presenter answers through setMonitorTitle
 * and setInfo. initView creates the adapter with an empty list and attaches it, so setInfo needs
 * initView to have run first.
 */
package com.zalmevex.school.thematic.map.activity;

import android.view.View;
import android.widget.ListView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.school.thematic.map.R;
import com.zalmevex.school.thematic.map.presenter.MonitorInfoPresenter;
import com.zalmevex.school.thematic.map.viewInterface.MonitorInfoInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 设备详情: the name of the point in extra "ID" as the title, and its shown attributes as
 * label/value rows.
 */
public class MonitorInfoActivity extends BaseActivity implements MonitorInfoInterface {

    private ListItemAdapter<Map.Entry<String, String>> adapter;

    @Override
    public int getLayout() {
        return R.layout.activity_monitor_info;
    }

    @Override
    public BasePresenter initData() {
        MonitorInfoPresenter presenter = new MonitorInfoPresenter(this);
        presenter.requestInfo(getIntent().getStringExtra("ID"));
        return presenter;
    }

    @Override
    public void initView(View view) {
        adapter = new ListItemAdapter<Map.Entry<String, String>>(getContext(), R.layout.monitor_info_item, new ArrayList<Map.Entry<String, String>>()) {
            @Override
            protected void convert(ViewHolder holder, Map.Entry<String, String> item) {
                holder.setText(R.id.info_name, item.getKey());
                holder.setText(R.id.info_value, item.getValue());
            }
        };
        ((ListView) findViewById(R.id.info_list)).setAdapter(adapter);
    }

    @Override
    public void setMonitorTitle(String title) {
        setTitle(title);
    }

    @Override
    public void setInfo(Map<String, String> fields) {
        // The entry set is copied because the adapter holds a List, not a Set. Rows keep the map's
        // own iteration order, so what the user sees follows whatever map type the presenter
        // sends, and each call replaces the earlier rows.
        List<Map.Entry<String, String>> rows = new ArrayList<>(fields.entrySet());
        adapter.replaceAll(rows);
    }
}
