/*
 * Posts one message to the message board of an area. sendMessage opens a loading dialog over the
 * view's activity and sends the user code, area id and text as query parameters of a GET. The
 * callback closes the dialog before it reports to the view. A network error reports a fixed text.
 * A reply whose status is not "true" reports the server's own msg field.
 */
package com.zalmevex.school.map.presenter;

import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.telbelix.presenter.BasePresenter;
import com.zalmevex.school.map.viewInterface.PutInteractionInterface;

import java.io.IOException;

import okhttp3.Call;

/**
 * 地图互动留言板发布留言
 */
public class PutInteractionPresenter extends BasePresenter<PutInteractionInterface> {
    public PutInteractionPresenter(PutInteractionInterface view) {
        super(view);
    }

    @Override
    public void init(Intent intent) {

    }

    /**
     * 发布留言
     *
     * @param usercode  用户code
     * @param polygonid 区域id
     * @param content   文本
     */
    public void sendMessage(String usercode, long polygonid, String content) {
        // The dialog is tied to the view's activity and is closed in both callbacks.
        LoadingDialog.createDialog(getView().getActivity(), "发送中");
        // Content and usercode are encoded, so characters reserved in a URL stay in the message.
        String url = HttpManager.getBaseUrl() + "service/localBook!add" + "?usercode=" + Uri.encode(usercode) + "&polygonid=" + polygonid + "&content=" + Uri.encode(content);
        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                LoadingDialog.disMissDialog();
                getView().sendError("网络错误!");
            }

            @Override
            public void onSuccess(Call call, String response) {
                JSONObject jsonObject = JSON.parseObject(response);
                LoadingDialog.disMissDialog();
                // Success depends only on the status field being the string "true". The msg field
                // is read only on the failure path and is passed through unchanged.
                if (jsonObject.getString("status").equals("true")) {
                    getView().sendSuccess();
                } else {
                    getView().sendError(jsonObject.getString("msg"));
                }
            }
        });
    }
}
