/*
 * Shows the monitor types passed in the launching intent as a list, each row with an icon fetched
 * from the server and the type's name, and opens MonitorActivity for the row the user taps.
 * initData reads the map id, map path and title extras and binds the list. It uses the listView
 * that initView looks up, so initView has to have run first. The map id and path are kept in
 * fields so each tap can forward them along with the chosen type's id and name.
 */
package com.zalmevex.yb.nyxy.view.monitor;

import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.github.lorsavan.utils.ImageLoaderUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.thematic.map.activity.MonitorActivity;
import com.zalmevex.school.thematic.map.bean.MonitorTypeBean;
import com.zalmevex.school.thematic.map.viewInterface.MonitorChildMenuInterface;
import com.zalmevex.yb.nyxy.R;

import java.util.ArrayList;
import java.util.List;

public class MonitorChildMenuActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, MonitorChildMenuInterface {

    private ListView listView;
    private int map2dId;
    private String filePath;

    @Override
    public int getLayout() {
        return R.layout.activity_monitor_child_menu;
    }

    @Override
    public BasePresenter initData() {
        Intent intent = getIntent();
        ArrayList<MonitorTypeBean> bean = intent.getParcelableArrayListExtra("MonitorTypeBean");
        // The list is bound and the title set only when both the map id and map path extras are
        // present; otherwise the screen stays empty and untitled.
        if (intent.getStringExtra("MAP_2D_ID") != null && intent.getStringExtra("MAP_PATH") != null) {
            // The id arrives as a string, so a non-numeric value makes parseInt throw
            // NumberFormatException here.
            map2dId = Integer.parseInt(getIntent().getStringExtra("MAP_2D_ID"));
            filePath = getIntent().getStringExtra("MAP_PATH");
            ListItemAdapter<MonitorTypeBean> showAdapter = new ListItemAdapter<MonitorTypeBean>(getContext(),
                    R.layout.show_list_item, bean) {

                @Override
                protected void convert(ViewHolder holder, MonitorTypeBean bean) {
                    // The icon URL is the server root plus "zhuantitu/" plus the bean's icon name,
                    // so the icon name must be a path relative to that folder.
                    ImageLoaderUtil.getInstance().setIamageLoader(MonitorChildMenuActivity.this, (ImageView) holder.getView(R.id.imageView), URLUtil.rootURL + "zhuantitu/" + bean.getAppIcon());
                    holder.setText(R.id.textView, bean.getName());
                }
            };
            listView.setAdapter(showAdapter);
            listView.setOnItemClickListener(this);
            setTitle(getIntent().getStringExtra("TITLE"));
        }
        // No presenter is used for this screen.
        return null;
    }

    @Override
    public void initView(View view) {
        listView = findViewById(R.id.listView);
    }

    /**
     * Required by MonitorChildMenuInterface; this screen takes its menu from the intent, so
     * nothing is done here.
     */
    @Override
    public void setMenu(List<String[]> lists) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        // The adapter is the one built in initData, so every item is a MonitorTypeBean.
        MonitorTypeBean bean = (MonitorTypeBean) adapter.getItem(position);
        // The ids are passed as strings by concatenation, e.g. map id 5 and mid 12 become "5" and
        // "12", matching how this screen itself reads MAP_2D_ID; isShowInfo is always true from
        // here.
        startActivity(new Intent(getContext(), MonitorActivity.class).putExtra("MAP_2D_ID", "" + map2dId)
                .putExtra("MAP_PATH", filePath).putExtra("ID", "" + bean.getMid()).putExtra("TITLE", bean.getName())
                .putExtra("isShowInfo",true));
    }
}
