/*
 * Fetches the point categories that belong to a map menu and hands them to the view as its type
 * list. A single POST carries the menu id and a secret built from it and the user code. If the
 * status is true, the data is delivered; any other status or a network failure only shows a short
 * toast, with no retry.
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
import com.zalmevex.school.thematic.map.bean.MonitorMenuBean;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.school.thematic.map.viewInterface.MonitorLegendInterface;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;

public class MonitorLegendPresenter extends BasePresenter<MonitorLegendInterface> {
    public MonitorLegendPresenter(MonitorLegendInterface view) {
        super(view);
    }

    @Override
    public void init(Intent intent) {

    }

    public void requestInfo(String mid){
        // Menu id 100 is requested as 302
        if(mid.equals("100"))mid="302";
        String url= URLUtil.rootURL+"zhuantitu/app/pointCategory_loadByMenuid";
        RequestBean requestBean=new RequestBean("CHANGEME");
        // The secret is built after the remap, so when 100 was passed, both the secret and the mid
        // field carry 302.
        requestBean.setContent(mid,UserUtils.getUserCode(getView().getContext()));
        FormBody body=new FormBody.Builder()
                .add("secret",requestBean.toDesString())
                .add("mid",mid)
                .build();
        HttpManager.getInstance().post(url, body, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                // On failure this presenter calls nothing on the view apart from the toast.
                ToastUtil.showShort(getView().getContext(),"网络错误");
            }

            @Override
            public void onSuccess(Call call, String response) {
              PagedResponse<MonitorMenuBean> menuBeans=JSON.parseObject(response,new TypeReference<PagedResponse<MonitorMenuBean>>(){});
              if(menuBeans.getStatus().equals("true")){
                  // getData() is passed straight on to the view, with no filtering in this class.
                  getView().setTypeList(menuBeans.getData());
              }else{
                  ToastUtil.showShort(getView().getContext(),"数据错误");
              }
            }
        });
    }
}
