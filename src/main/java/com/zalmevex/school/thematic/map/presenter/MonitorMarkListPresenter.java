/*
 * Loads the map markers of one zone for a menu and supports searching them by name. requestList
 * shows a loading dialog and posts the menu and zone ids. If the status is true, it caches the
 * returned groups in markBeanList and then passes them to the view. search scans the cached
 * groups' children without another request, so its results reflect the last successful load.
 */
package com.zalmevex.school.thematic.map.presenter;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.bean.PagedResponse;
import com.github.telbelix.presenter.BasePresenter;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.map.bean.RequestBean;
import com.zalmevex.school.thematic.map.bean.MonitorMarkBean;
import com.zalmevex.school.thematic.map.bean.MonitorMarkChildBean;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.school.thematic.map.viewInterface.MonitorMarkListInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;

public class MonitorMarkListPresenter extends BasePresenter<MonitorMarkListInterface> {
    /**
     * Replaced on every successful load, and left unchanged when a load fails or reports an error
     * status.
     */
    private List<MonitorMarkBean> markBeanList;

    public MonitorMarkListPresenter(MonitorMarkListInterface view) {
        super(view);
    }

    @Override
    public void init(Intent intent) {

    }

    public void requestList(final String zoneId, String menuId){
        LoadingDialog.createDialog(getView().getActivity(),"加载中");
        RequestBean requestBean=new RequestBean("CHANGEME");
        // The secret content joins menuId then zoneId; for example, menu "5" and zone "12" give
        // "512".
        requestBean.setContent(menuId+zoneId, UserUtils.getUserCode(getView().getContext()));
        String url= URLUtil.rootURL+"zhuantitu/app/location_loadPoint";
        FormBody body=new FormBody.Builder()
                .add("secret",requestBean.toDesString())
                .add("mid",menuId)
                .add("zoneid",zoneId)
                .build();
        HttpManager.getInstance().post(url, body, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                LoadingDialog.disMissDialog();
                ToastUtil.showShortError(getView().getContext(),"网络错误");
            }

            @Override
            public void onSuccess(Call call, String response) {
                PagedResponse<MonitorMarkBean> beanPagedResponse=JSON.parseObject(response,new TypeReference<PagedResponse<MonitorMarkBean>>(){});
                // The dialog is closed before the status check, so it also closes when the server
                // reports an error.
                LoadingDialog.disMissDialog();
                if(beanPagedResponse.getStatus().equals("true")){
                    markBeanList=beanPagedResponse.getData();
                    getView().setMarkList(beanPagedResponse.getData());
                }else{
                    ToastUtil.showShortError(getView().getContext(),"数据错误");
                }
            }});
    }

    public void search(String key){
        List<MonitorMarkChildBean> markChildBeans=new ArrayList<>(20);
        // Before a successful requestList markBeanList is still null, and nothing is found.
        if(markBeanList!=null)for(MonitorMarkBean markBean:markBeanList){
            for(MonitorMarkChildBean markchild:markBean.getChild()){
                // Matching is a case-sensitive substring test. For example, key "Gate" finds
                // "North Gate" but not "gate", and an empty key matches every child.
                if(markchild.getName().indexOf(key)!=-1)markChildBeans.add(markchild);
            }
        }
        // The view always receives a list, which is empty when nothing matches.
        getView().setSearchResult(markChildBeans);
    }
}
