/*
 * Lets the user pick a route start or end point on one map zone; the "isStart" extra says which. A
 * point can come from the history list, a keyword search through the presenter, a separate
 * map-picking screen, or the device location. A point picked from a list goes back to the caller
 * as a "LocationBean" extra. The presenter fills both lists back through setHistory and
 * setSearchResult. Location results and errors arrive over EventBus; this screen consumes them,
 * stops the location service through the handler, and asks the presenter for the current location.
 * Any LocationBean posted on the bus closes the screen.
 */
package com.zalmevex.school.map.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.github.lorsavan.libs.IconView;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.mixlocation.MixLocation;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.LocationBean;
import com.zalmevex.school.map.bean.SearchResultBean;
import com.zalmevex.school.map.presenter.InputPositionPresenter;
import com.zalmevex.school.map.viewInterface.InputPositionViewInterface;
import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InputPositionActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
        AdapterView.OnItemClickListener, InputPositionViewInterface {
    private InputPositionPresenter presenter;
    private LinearLayout linearMyLocation, linearChooseLocation, linearSearch;
    private EditText editLocation;
    private IconView back;
    private ListView listHistory, listResult;
    /**
     * True when choosing a start and false for an end; it selects the hint text and the result
     * code, and it is forwarded to the picking screen.
     */
    private boolean isStart;

    // message 3 stops the running location service
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 3:
                    MixLocation.getInstance().stopMixLocation();
                    break;
                default:
                    break;
            }
            return true;
        }
    });
    @Override
    public int getLayout() {
        return R.layout.activity_input_position;
    }

    @Override
    public BasePresenter initData() {
        presenter = new InputPositionPresenter(this);
        // The presenter keeps the "zoneid" extra; onClick later forwards it as "zoneId" to
        // ChooseLocationActivity.
        presenter.setMapId(getIntent().getStringExtra("zoneid"));
        isStart = getIntent().getBooleanExtra("isStart", false);
        if (isStart) {
            editLocation.setHint("请输入起点");
        } else {
            editLocation.setHint("请输入终点");
        }
        // History is requested at once, and the presenter answers through setHistory.
        presenter.getHistory();
        return presenter;
    }

    @Override
    public void initView(View view) {
        // Registered here and unregistered in onDestroy, so bus events reach this screen only
        // while it exists.
        EventBus.getDefault().register(this);
        hideToolBar();
        linearMyLocation = findViewById(R.id.my_location);
        linearChooseLocation = findViewById(R.id.choose_location);
        editLocation = findViewById(R.id.edit_location);
        back = findViewById(R.id.back);
        listHistory = findViewById(R.id.history_listView);
        listResult = findViewById(R.id.result_lisview);
        linearSearch = findViewById(R.id.search);
        linearChooseLocation.setOnClickListener(this);
        linearMyLocation.setOnClickListener(this);
        linearSearch.setOnClickListener(this);
        editLocation.addTextChangedListener(this);
        listHistory.setOnItemClickListener(this);
        listResult.setOnItemClickListener(this);
        back.setOnClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The search button is visible only while the field holds text, so an empty query cannot
        // be submitted from it.
        if (s.toString().equals("")) {
            linearSearch.setVisibility(View.GONE);
        } else {
            linearSearch.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.my_location) {
            // The dialog stays up until getLocation or errorLocation dismisses it.
            LoadingDialog.createDialog(getActivity(), "定位中");
            MixLocation.getInstance().startMixLocation();
        } else if (viewId == R.id.choose_location) {
            // Started without asking for a result, so nothing comes back here; onEvent closes this
            // screen when a LocationBean is posted on the bus.
            startActivity(new Intent(getContext(), ChooseLocationActivity.class).
                    putExtra("zoneId", presenter.getMapId()).
                    putExtra("isStart", isStart));
        } else if (viewId == R.id.search) {
            presenter.searchPoint(editLocation.getText().toString());
        } else if (viewId == R.id.back) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering is wrapped so that an exception from EventBus during teardown is only
        // printed.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEvent(LocationBean locationBean) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int parentId = parent.getId();
        if (parentId == R.id.history_listView) {
            ListItemAdapter adapterHistory = (ListItemAdapter) listHistory.getAdapter();
            // The adapter is null until setHistory has run, so taps before then do nothing.
            if (adapterHistory != null) {
                LocationBean locationBean = (LocationBean) adapterHistory.getItem(position);
                setLocation(locationBean);
            }
        } else if (parentId == R.id.result_lisview) {
            // A search hit becomes a new LocationBean of type 2 and is also saved to history;
            // history picks are returned unchanged.
            LocationBean locationBean = new LocationBean();
            ListItemAdapter adapterResult = (ListItemAdapter) listResult.getAdapter();
            SearchResultBean searchResultBean = (SearchResultBean) adapterResult.getItem(position);
            // coordinate comes as "[lon,lat]"
            String coor[] = searchResultBean.getCoordinate().replace("[", "").
                    replace("]", "").split(",");
            locationBean.setName(searchResultBean.getName());
            locationBean.setType(2);
            // For example, "[116.3,39.9]" is stripped to "116.3,39.9" and split, giving lon 116.3
            // and lat 39.9.
            locationBean.setLon(Double.parseDouble(coor[0]));
            locationBean.setLat(Double.parseDouble(coor[1]));
            locationBean.setId(searchResultBean.getId());
            setLocation(locationBean);
            presenter.addHistory(locationBean);
        }

    }


    @Override
    public void setHistory(List<LocationBean> historyList) {
        // Each call builds a new adapter that replaces the old one; rows show only the name.
        ListItemAdapter listItemAdapter = new ListItemAdapter<LocationBean>(getContext(), R.layout.item_input_position1, historyList) {
            @Override
            protected void convert(ViewHolder viewHolder, LocationBean item) {
                viewHolder.setText(R.id.title, item.getName());
            }
        };
        listHistory.setAdapter(listItemAdapter);
    }

    @Override
    public void setSearchResult(List<SearchResultBean> poiList) {
        // Search results take the history list's place on screen, and nothing here switches it
        // back.
        listHistory.setVisibility(View.GONE);
        listResult.setVisibility(View.VISIBLE);
        ListItemAdapter poiListAdapter = new ListItemAdapter<SearchResultBean>(getContext(), R.layout.search_point_item, poiList) {
            @Override
            protected void convert(ViewHolder viewHolder, SearchResultBean item) {
                viewHolder.setText(R.id.name, item.getName());
                // The second row line shows the raw coordinate string as received.
                viewHolder.setText(R.id.community, item.getCoordinate());
            }
        };
        listResult.setAdapter(poiListAdapter);
    }

    @Override
    public void setLocation(LocationBean locationBean) {
        Intent intent = new Intent();
        intent.putExtra("LocationBean", locationBean);
        // Result code 100 marks a start point and 101 an end point, so the caller can tell them
        // apart.
        if (isStart) {
            setResult(100, intent);
        } else {
            setResult(101, intent);
        }
        finish();
    }

    /**
     * With priority 1 in POSTING mode, this handler runs before default-priority subscribers, and
     * cancelling delivery keeps the event from reaching them.
     */
    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1)
    public void getLocation(MixLocation.MixLocationResult result) {
        EventBus.getDefault().cancelEventDelivery(result);
        LoadingDialog.disMissDialog();
        // Stopping is posted to the handler, so it runs on the main thread after this event
        // callback returns.
        handler.sendEmptyMessage(3);
        presenter.getNowLocation();
    }

    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1)
    public void errorLocation(ArrayList<Integer> event) {
        EventBus.getDefault().cancelEventDelivery(event);
        LoadingDialog.disMissDialog();
        handler.sendEmptyMessage(3);
        presenter.getNowLocation();
    }
}
