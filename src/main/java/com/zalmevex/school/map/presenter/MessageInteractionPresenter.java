/*
 * Loads the map interaction model for one area and passes it to the view. requestModelInfo shows a
 * loading view and sends one GET with the area id, the user code and a fixed page size of three.
 * Its callback either hands the parsed JSON object to the view or replaces the loading view with a
 * reload page. Each callback touches the view only while the view still reports an activity.
 */
package com.zalmevex.school.map.presenter;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.telbelix.presenter.BasePresenter;
import com.zalmevex.school.map.viewInterface.MessageInteractionInterface;

import java.io.IOException;

import okhttp3.Call;

/**
 * 地图互动信息展示
 */
public class MessageInteractionPresenter extends BasePresenter<MessageInteractionInterface> {
    /**
     * Public string keys that no code in this class reads.
     */
    public static final String POINT = "point", ACTIVITY = "activity", USER = "user", DYNAMIC = "dynamic", NEARBY = "nearby";

    public MessageInteractionPresenter(MessageInteractionInterface view) {
        super(view);
    }

    @Override
    public void init(Intent intent) {

    }

    /**
     * 获取互动信息model
     *
     * @param polygonid 区域id
     */
    public void requestModelInfo(long polygonid, String usercode) {
        getView().showLoadingView();
        String mapInterationURL = HttpManager.getBaseUrl() + "service/mapBasedInfo!init" + "?polygonid=" + polygonid + "&pageSize=3&usercode=" + usercode;
        HttpManager.getInstance().get(mapInterationURL, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                // Once the view has no activity, the error is dropped and the view is left
                // untouched.
                if (getView().getActivity() != null) {
                    getView().hideLoadingView();
                    getView().showReloadPage();
                }
            }

            @Override
            public void onSuccess(Call call, String response) {
                if (getView().getActivity() != null) {
                    //使用 Fastjson 解析数据
                    JSONObject jsonObject = JSON.parseObject(response);
                    // Only the literal string "true" in the status field counts as success. The
                    // whole parsed object, not just one field, then goes to the view.
                    if (jsonObject.getString("status").equals("true")) {
                        getView().setInterationModel(jsonObject);
                        getView().hideLoadingView();
                    } else {
                        getView().hideLoadingView();
                        getView().showReloadPage();
                    }
                }
            }
        });
    }

}
