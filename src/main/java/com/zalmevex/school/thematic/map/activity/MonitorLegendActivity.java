/*
 * Legend screen for one menu. initData sets the fixed title, builds MonitorLegendPresenter and
 * requests the categories of the menu named by the "ID" extra, and the presenter hands them back
 * through setTypeList. Rows are bound as the list shows them, each loading its icon from a URL and
 * writing the category name.
 */
package com.zalmevex.school.thematic.map.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.github.lorsavan.utils.ImageLoaderUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.thematic.map.R;
import com.zalmevex.school.thematic.map.bean.MonitorMenuBean;
import com.zalmevex.school.thematic.map.presenter.MonitorLegendPresenter;
import com.zalmevex.school.thematic.map.viewInterface.MonitorLegendInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * 图例: the point categories (icon and name) of the menu in extra "ID".
 */
public class MonitorLegendActivity extends BaseActivity implements MonitorLegendInterface {

    private ListItemAdapter<MonitorMenuBean> adapter;

    @Override
    public int getLayout() {
        return R.layout.activity_monitor_legend;
    }

    @Override
    public BasePresenter initData() {
        setTitle("图例");
        MonitorLegendPresenter presenter = new MonitorLegendPresenter(this);
        presenter.requestInfo(getIntent().getStringExtra("ID"));
        return presenter;
    }

    @Override
    public void initView(View view) {
        adapter = new ListItemAdapter<MonitorMenuBean>(getContext(), R.layout.monitor_legend_item, new ArrayList<MonitorMenuBean>()) {
            @Override
            protected void convert(ViewHolder holder, MonitorMenuBean item) {
                // The icon address is URLUtil.rootURL, which App fills from the map_url resource
                // at start-up, then "zhuantitu/", then the bean's icon value. For example, icon
                // "a.png" becomes rootURL + "zhuantitu/a.png". rootURL is read at bind time, so it
                // has to be set before any row is shown.
                ImageLoaderUtil.getInstance().setIamageLoader(getContext(), (ImageView) holder.getView(R.id.legend_icon), URLUtil.rootURL + "zhuantitu/" + item.getIcon());
                holder.setText(R.id.legend_name, item.getName());
            }
        };
        ((ListView) findViewById(R.id.legend_list)).setAdapter(adapter);
    }

    @Override
    public void setTypeList(List<MonitorMenuBean> menuBeans) {
        // The presenter's list replaces the whole legend, so a second call shows only the newer
        // categories.
        adapter.replaceAll(menuBeans);
    }
}
