/*
 * Loads one map point's details and turns them into labelled rows for the view, using two chained
 * requests. requestInfo posts the point id. If the reply's status is true, the reply is stored in
 * info, its name becomes the title, and the point's categoryid is posted to fetch column
 * definitions. That second reply decides which stored fields become rows, so requestType may only
 * run after info is set. If either step fails on the network, a dialog opens; clicking it
 * dismisses the dialog and re-posts the same request.
 */
package com.zalmevex.school.thematic.map.presenter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.github.lorsavan.dialog.DialogFeature;
import com.github.lorsavan.dialog.DialogHelper;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.bean.PagedResponse;
import com.github.telbelix.presenter.BasePresenter;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.map.bean.RequestBean;
import com.zalmevex.school.thematic.map.bean.MonitorFieldBean;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.school.thematic.map.viewInterface.MonitorInfoInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;

public class MonitorInfoPresenter extends BasePresenter<MonitorInfoInterface> {
    /**
     * Holds the point detail reply between the two requests. requestType strips bookkeeping keys
     * from it in place, so after a successful pass it no longer holds status, name or categoryid.
     */
    private JSONObject info;
    public MonitorInfoPresenter(MonitorInfoInterface view) {
        super(view);
    }

    @Override
    public void init(Intent intent) {

    }

    // Drops the fields that are not listed as info rows
    private void removeJson(JSONObject object){
        object.remove("status");
        object.remove("editPermissiont");
        object.remove("deletePermission");
        object.remove("pointid");
        object.remove("categoryid");
        object.remove("name");
        object.remove("floorid");
        object.remove("coordinate");
        object.remove("ip");
        object.remove("nvr");
        object.remove("images");
    }

    public void requestInfo(String pointId){
        requestPointInfo(pointId);
    }

    private void requestPointInfo(final String pointId){
        String url= URLUtil.rootURL+"zhuantitu/app/point_detial";
        RequestBean requestBean=new RequestBean("CHANGEME");
        // The secret field is built from the point id and the current user's code, and the id is
        // also sent as a plain form field.
        requestBean.setContent(pointId, UserUtils.getUserCode(getView().getContext()));
        FormBody.Builder body=new FormBody.Builder()
                .add("secret",requestBean.toDesString())
                .add("id",pointId);
        HttpManager.getInstance().post(url, body.build(), new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                DialogHelper.showDialog(getView().getActivity(), "网络异常", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.dismissDialog();
                        // A retry re-posts with the same pointId captured by the callback, and a
                        // successful retry repeats the title and category steps.
                        requestPointInfo(pointId);
                    }
                }, DialogFeature.finish_Activity);
            }

            @Override
            public void onSuccess(Call call, String response) {
               JSONObject object= JSON.parseObject(response);
               if(object.getString("status").equals("true")){
                   info=object;
                   getView().setMonitorTitle(object.getString("name"));
                   // categoryid is read here, before removeJson deletes it from info in the second
                   // request's success handler.
                   requestType(info.getString("categoryid"));
               }else{
                   ToastUtil.showShort(getView().getContext(),"数据错误");
               }
            }
        });
    }



    private void requestType(final String categoryid){
        String url= URLUtil.rootURL+"zhuantitu/app/clumnDefine_loadByCid";
        RequestBean requestBean=new RequestBean("CHANGEME");
        requestBean.setContent(categoryid, UserUtils.getUserCode(getView().getContext()));
        FormBody.Builder body=new FormBody.Builder()
                .add("secret",requestBean.toDesString())
                .add("id",categoryid);
        HttpManager.getInstance().post(url, body.build(), new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                DialogHelper.showDialog(getView().getActivity(), "网络异常", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.dismissDialog();
                        requestType(categoryid);
                    }
                }, DialogFeature.finish_Activity);
            }

            @Override
            public void onSuccess(Call call, String response) {
                // Each MonitorFieldBean supplies a column key, its display name and an isShow
                // flag, which are matched against info's keys below.
                PagedResponse<MonitorFieldBean> pagedResponse=JSON.parseObject(response,new TypeReference<PagedResponse<MonitorFieldBean>>(){});
                if(pagedResponse.getStatus().equals("true")){
                    removeJson(info);
                    final Map<String,String> namesMap=new HashMap<>();
                    // Example: take info {location:"North", remark:""} and a definition mapping
                    // location to "Location" with isShow 1. The result is {"Location":"North"}.
                    // remark is skipped because it is empty, and keys with no definition keep
                    // isShow 0 and are dropped.
                    for(String item:info.keySet()){
                        String value=info.getString(item);
                        if(!TextUtils.isEmpty(value)){
                            int isShow=0;
                            String columnName="";
                            // Look up the column definition to get its display name and visibility
                            for(MonitorFieldBean bean:pagedResponse.getData()){
                                if(bean.getColumnName().equals(item)){
                                    isShow=bean.getIsShow();
                                    columnName=bean.getColumnCnname();
                                    break;
                                }
                            }
                            if(isShow==1){
                                // Rows are keyed by display name, so if two columns share a
                                // display name, only the value of whichever key the loop reaches
                                // last is kept.
                                namesMap.put(columnName,value);
                            }
                        }
                    }
                    // The map is handed over even when it is empty, for example when no stored
                    // field is marked visible.
                    getView().setInfo(namesMap);
                }else{
                    ToastUtil.showShort(getView().getContext(),"数据错误");
                }
            }
        });
    }
}
