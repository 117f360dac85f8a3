/*
 * Loads monitor points for a floor under a map menu and sends them to the view in one of two ways.
 * The POST carries mid and floorid, plus a secret built from both. If the status is true, the
 * floor id's suffix decides whether the view gets replaceFloorMakers or setMonitorPoints. A
 * network failure or any other status only shows a toast.
 */
package com.zalmevex.school.thematic.map.presenter;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.bean.PagedResponse;
import com.github.telbelix.presenter.BasePresenter;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.map.bean.RequestBean;
import com.zalmevex.school.thematic.map.bean.MonitorPointBean;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.school.thematic.map.viewInterface.MonitorInterface;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;

public class MonitorPresenter extends BasePresenter<MonitorInterface> {
    public MonitorPresenter(MonitorInterface view) {
        super(view);
    }

    @Override
    public void init(Intent intent) {

    }
    public void requestPointList(final String floorid, String mid){
        // Menu id 100 is requested as 302
        if(mid.equals("100"))mid="302";
        String url= URLUtil.rootURL+"zhuantitu/app/point_list";
        RequestBean requestBean=new RequestBean("CHANGEME");
        // The secret content is floorid followed by the remapped mid; for example, "0201" with
        // "100" gives "0201302".
        requestBean.setContent(floorid+mid, UserUtils.getUserCode(getView().getContext()));
        FormBody body=new FormBody.Builder()
                .add("secret",requestBean.toDesString())
                .add("mid",mid)
                .add("floorid",floorid)
                .build();
        HttpManager.getInstance().post(url, body, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                ToastUtil.showShort(getView().getContext(),"网络错误");
            }

            @Override
            public void onSuccess(Call call, String response) {
               PagedResponse<MonitorPointBean> pointBeanPagedResponse= JSON.parseObject(response,new TypeReference<PagedResponse<MonitorPointBean>>(){});
               if(pointBeanPagedResponse.getStatus().equals("true")){
                   // Floor ids not ending in "00" replace the markers of a single floor
                   if(!floorid.endsWith("00")){
                       getView().replaceFloorMakers(pointBeanPagedResponse.getData());
                   }else{
                       getView().setMonitorPoints(pointBeanPagedResponse.getData());
                   }
               }else{
                   // Both a non-true status and a network failure stop at a toast, and the view's
                   // points are not touched.
                   ToastUtil.showShort(getView().getContext(),"摄像机位置数据错误");
               }
            }
        });
    }

}
