/*
 * Camera list for one zone, with two views over the same cameras. The presenter loads the zone's
 * buildings, each with its cameras, into an expandable tree, and typed text is sent to the
 * presenter, whose hits fill a flat list that takes the tree's place. Clearing the text brings the
 * tree back. A tap on a camera in either view opens PlayActivity for that camera's point id.
 * Searches are ignored until setMarkList has delivered the tree, which the loaded flag tracks.
 */
package com.zalmevex.school.thematic.map.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.school.thematic.map.R;
import com.zalmevex.school.thematic.map.adapter.MonitorMarkAdapter;
import com.zalmevex.school.thematic.map.bean.MonitorMarkBean;
import com.zalmevex.school.thematic.map.bean.MonitorMarkChildBean;
import com.zalmevex.school.thematic.map.presenter.MonitorMarkListPresenter;
import com.zalmevex.school.thematic.map.viewInterface.MonitorMarkListInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * 监控列表: the cameras of the zone in extra "ZONEID" for the menu in "MID", by building, with a
 * search over their names; a tap opens the camera's picture.
 */
public class MonitorMarkListActivity extends BaseActivity implements MonitorMarkListInterface {

    private ExpandableListView markList;
    private ListView resultList;
    private EditText searchText;
    private ListItemAdapter<MonitorMarkChildBean> resultAdapter;
    private MonitorMarkListPresenter presenter;
    /**
     * False until the first setMarkList call, so searching waits for the tree. Text typed before
     * then is not searched again until it changes.
     */
    private boolean loaded;

    @Override
    public int getLayout() {
        return R.layout.activity_monitor_mark_list;
    }

    @Override
    public BasePresenter initData() {
        setTitle("监控列表");
        presenter = new MonitorMarkListPresenter(this);
        presenter.requestList(getIntent().getStringExtra("ZONEID"), getIntent().getStringExtra("MID"));
        return presenter;
    }

    @Override
    public void initView(View view) {
        markList = findViewById(R.id.mark_list);
        resultList = findViewById(R.id.mark_result);
        searchText = findViewById(R.id.mark_search);
        resultAdapter = new ListItemAdapter<MonitorMarkChildBean>(getContext(), R.layout.monitor_video_child_item, new ArrayList<MonitorMarkChildBean>()) {
            @Override
            protected void convert(ViewHolder holder, MonitorMarkChildBean item) {
                holder.setText(R.id.mark_name, item.getName());
            }
        };
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid of results has no header rows, so the click position is the adapter
                // position.
                play(resultAdapter.getItem(position));
            }
        });
        markList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // getChild returns Object, so the cast depends on MonitorMarkAdapter holding
                // MonitorMarkChildBean children. Returning true marks the click as handled.
                play((MonitorMarkChildBean) parent.getExpandableListAdapter().getChild(groupPosition, childPosition));
                return true;
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box always returns to the tree. The result adapter keeps its old rows,
                // hidden, until the next hit list replaces them.
                if (s.length() == 0) {
                    resultList.setVisibility(View.GONE);
                    markList.setVisibility(View.VISIBLE);
                } else if (loaded) {
                    presenter.search(s.toString());
                }
            }
        });
    }

    private void play(MonitorMarkChildBean child) {
        // The point id is turned into a String because PlayActivity reads "ID" with
        // getStringExtra. A number stored under that key would read back as null there.
        startActivity(new Intent(getContext(), PlayActivity.class).putExtra("ID", "" + child.getPointid()));
    }

    @Override
    public void setMarkList(List<MonitorMarkBean> monitorMarkBeans) {
        // The flag is set before the adapter so that the next keystroke can search. Every call
        // builds a fresh MonitorMarkAdapter over the new list.
        loaded = true;
        markList.setAdapter(new MonitorMarkAdapter(getContext(), monitorMarkBeans));
    }

    @Override
    public void setSearchResult(List<MonitorMarkChildBean> list) {
        // With no hits the current view stays as it was, either the tree or the previous results,
        // and only a toast is shown.
        if (list.isEmpty()) {
            noResult();
            return;
        }
        resultAdapter.replaceAll(list);
        markList.setVisibility(View.GONE);
        resultList.setVisibility(View.VISIBLE);
    }

    @Override
    public void noResult() {
        ToastUtil.showShort(getContext(), "没有找到相关监控");
    }
}
