/*
 * Fetches a point's details so the view can name and start its video, and remembers the point id
 * from the reply. requestVideo shows a loading dialog and posts the id. On success it records
 * pointid, sets the name, closes the dialog and passes the whole parsed object to startVideo.
 */
package com.zalmevex.school.thematic.map.presenter;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.map.bean.RequestBean;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.school.thematic.map.viewInterface.MonitorVideoInterface;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;

public class MonitorVideoPresenter extends BasePresenter<MonitorVideoInterface> {
    /**
     * Set from the latest reply's pointid or directly through setPointId, and null until one of
     * these runs.
     */
    private String pointId;
    public MonitorVideoPresenter(MonitorVideoInterface view) {
        super(view);
    }

    @Override
    public void init(Intent intent) {

    }

    public void requestVideo(String id){
        LoadingDialog.createDialog(getView().getActivity(),"加载中");
        String url= URLUtil.rootURL+"zhuantitu/app/point_detial";
        RequestBean requestBean=new RequestBean("CHANGEME");
        requestBean.setContent(id, UserUtils.getUserCode(getView().getContext()));
        FormBody body=new FormBody.Builder()
                .add("secret",requestBean.toDesString())
                .add("id",id)
                .build();
        HttpManager.getInstance().post(url, body, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                LoadingDialog.disMissDialog();
               ToastUtil.showShortError(getView().getContext(),"网络错误");
            }

            @Override
            public void onSuccess(Call call, String response) {
                JSONObject object= JSON.parseObject(response);
                pointId=object.getString("pointid");
                getView().setName(object.getString("name"));
                // The dialog closes before startVideo runs. On a network failure the dialog is
                // closed and a toast is shown instead.
                LoadingDialog.disMissDialog();
                getView().startVideo(object);
            }
        });

    }

    /**
     * Lets the caller set the id directly; a later successful requestVideo overwrites it.
     */
    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public String getPointId() {
        return pointId;
    }
}
