/*
 * Fetches the details of one room by polygon id and hands them to the view, showing the reload
 * view instead when the request fails or the response status is not "true". A single request per
 * call, with no state kept in the presenter.
 */
package com.zalmevex.school.map.presenter;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.telbelix.presenter.BasePresenter;
import com.zalmevex.school.map.bean.RoomDetailBean;
import com.zalmevex.school.map.viewInterface.MapRoomDetailsInterface;

import java.io.IOException;

import okhttp3.Call;

public class MapRoomDetailsPresenter extends BasePresenter<MapRoomDetailsInterface> {
    public MapRoomDetailsPresenter(MapRoomDetailsInterface view) {
        super(view);
    }

    @Override
    public void init(Intent intent) {

    }

    public void requestInfo(long polygonid) {

        // Example: polygonid 42 requests "service/mapBasedInfo!roomInfo?polygonid=42" after the
        // base URL.
        String url = HttpManager.getBaseUrl() + "service/mapBasedInfo!roomInfo?polygonid=" + polygonid;

        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                getView().showReloadView();
            }

            @Override
            public void onSuccess(Call call, String response) {

                // The whole response maps straight onto RoomDetailBean, which carries its own
                // status field checked below.
                RoomDetailBean roomDetailBean = JSON.parseObject(response, RoomDetailBean.class);

                if (roomDetailBean.getStatus().equals("true")) {

                    getView().setInfo(roomDetailBean);

                } else {
                    getView().showReloadView();
                }

            }
        });


    }
}
