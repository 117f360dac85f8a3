/*
 * Backs a position-input screen by keeping a short per-map history of chosen locations, running
 * keyword searches against the map search endpoint and building a "my location" entry from the
 * last known coordinates. mapId is shared state: it suffixes the history key in the "user"
 * preferences file and is sent as the zone id in searches. Because of that, setMapId should run
 * before addHistory, getHistory or searchPoint, which otherwise use the empty default. Results are
 * pushed to the view interface rather than returned.
 */
package com.zalmevex.school.map.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.github.lorsavan.dialog.DialogFeature;
import com.github.lorsavan.dialog.DialogHelper;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.GeoUtil;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.bean.PagedResponse;
import com.github.telbelix.presenter.BasePresenter;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.map.bean.LocationBean;
import com.zalmevex.school.map.bean.SearchResultBean;
import com.zalmevex.school.map.viewInterface.InputPositionViewInterface;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;

public class InputPositionPresenter extends BasePresenter<InputPositionViewInterface> {

    /**
     * Starts as "", in which case the history key is plain "inputPositionHistory" and the search
     * sends an empty zoneid.
     */
    private String mapId;

    public InputPositionPresenter(InputPositionViewInterface view) {
        super(view);
        mapId = "";
    }


    @Override
    public void init(Intent intent) {

    }

    /**
     * 添加历史
     */
    public void addHistory(LocationBean bean) {


        SharedPreferences sharedPreferences = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);

        // The "[]" default makes the first call parse to an empty array instead of failing on a
        // missing key.
        JSONArray jsonArray = JSON.parseArray(sharedPreferences.getString("inputPositionHistory" + mapId, "[]"));

        boolean isContains = false;

        for (int i = 0; i < jsonArray.size(); i++) {

            LocationBean history = jsonArray.getObject(i, LocationBean.class);

            // Matches use LocationBean.equals, so what counts as a duplicate depends on how that
            // class defines equality.
            if (history.equals(bean)) {

                isContains = true;
            }

        }

        // Eviction happens only when something is added, so repeating a stored location never
        // shrinks the list.
        if (jsonArray.size() >= 5 && !isContains) {
            jsonArray.remove(0);
        }

        if (!isContains) {
            jsonArray.add(bean);
        }

        // apply() saves asynchronously, unlike the commit() calls used in the other presenters.
        sharedPreferences.edit().putString("inputPositionHistory" + mapId, jsonArray.toJSONString())
                .apply();

    }

    /**
     * 获取历史
     */
    public void getHistory() {
        // Entries reach the view in stored order, oldest first, as addHistory appends new ones at
        // the end.
        List<LocationBean> beans = JSON.parseObject(getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("inputPositionHistory" + mapId, "[]"), new TypeReference<List<LocationBean>>() {
        });

        getView().setHistory(beans);

    }


    /**
     * 搜索点
     */
    public void searchPoint(final String searchName) {


        LoadingDialog.createDialog(getView().getActivity(), "搜索中");

        // Only the keyword passes through Uri.encode; mapId is appended as is.
        String url = URLUtil.rootURL + "map_search?keywords=" + Uri.encode(searchName) + "&zoneid=" + mapId;


        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {

                LoadingDialog.disMissDialog();
                // The helper's current dialog is dismissed before the retry prompt is shown;
                // choosing retry calls searchPoint again with the same text, which opens a new
                // loading dialog.
                DialogHelper.dismissDialog();

                DialogHelper.showDialog(getView().getActivity(), "网络错误，是否重试？", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchPoint(searchName);
                    }
                }, DialogFeature.finish_Activity);

            }

            @Override
            public void onSuccess(Call call, String result) {

                PagedResponse<SearchResultBean> pagedResponse = JSON.parseObject(result, new TypeReference<PagedResponse<SearchResultBean>>() {
                });

                if (pagedResponse.getStatus().equals("true")) {
                    // An empty result shows a warning but is still passed to setSearchResult, so
                    // the view receives an empty list.
                    if (pagedResponse.getResult().size() == 0) {
                        ToastUtil.showShortWarn(getView().getContext(), "没有搜索到内容");
                    }
                    getView().setSearchResult(pagedResponse.getResult());
                    LoadingDialog.disMissDialog();
                } else {

                    LoadingDialog.disMissDialog();
                    ToastUtil.showShortWarn(getView().getContext(), "数据错误");
                    // A non-"true" status closes the whole screen after the warning.
                    getView().getActivity().finish();
                }
            }
        });
    }

    /**
     * 获得当前定位信息
     */
    public void getNowLocation() {

        // Index 1 of the returned array is used as latitude and index 0 as longitude; each access
        // calls getLatlon again.
        if (GeoUtil.getLatlon() != null) {

            LocationBean locationBean = new LocationBean();

            locationBean.setType(1);
            locationBean.setName("我的位置");
            locationBean.setLat(GeoUtil.getLatlon()[1]);
            locationBean.setLon(GeoUtil.getLatlon()[0]);

            getView().setLocation(locationBean);

        } else {
            ToastUtil.showShort(getView().getContext(), "定位服务未启动");
        }

    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public String getMapId() {
        return mapId;
    }
}
