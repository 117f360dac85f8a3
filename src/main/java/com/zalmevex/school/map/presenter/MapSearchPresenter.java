/*
 * Drives a map search screen that keeps a three-entry per-zone search history, runs keyword
 * searches, browses departments and opens the phone dialer. requestParentDepartments lists the
 * zone's top departments. startLocation either searches by the given id or calls
 * requestSecondDepartment, which loads sub-departments and fires one organization lookup per
 * department. The lookups fill organizationBeenList, and the view's setResult is called once
 * successes plus failures equal the number of departments. zoneid is shared by the history key and
 * the zone-scoped URLs, so setZoneid should run first.
 */
package com.zalmevex.school.map.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.github.lorsavan.dialog.DialogFeature;
import com.github.lorsavan.dialog.DialogHelper;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.bean.PagedResponse;
import com.github.telbelix.presenter.BasePresenter;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.map.bean.DepartmentBean;
import com.zalmevex.school.map.bean.OrganizationBean;
import com.zalmevex.school.map.bean.SearchBean;
import com.zalmevex.school.map.bean.SearchResultBean;
import com.zalmevex.school.map.bean.SencondDepartmentBean;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.school.map.viewInterface.MapSearchInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class MapSearchPresenter extends BasePresenter<MapSearchInterface> {

    /**
     * Defaults to "", so history then lives under the plain "history" key.
     */
    private String zoneid;

    /**
     * The same list object is handed to the view and cleared at the start of each new fan-out, so
     * a later requestSecondDepartment empties the list the view was given.
     */
    private List<OrganizationBean> organizationBeenList;
    /**
     * organizationSize counts organization lookups that succeeded. organizationMaxSize counts
     * lookups still expected, and it drops by one on each failure.
     */
    private int organizationSize = 0;
    private int organizationMaxSize = 0;

    public MapSearchPresenter(MapSearchInterface mapSearchInterface) {
        super(mapSearchInterface);
        zoneid = "";
        organizationBeenList = new ArrayList<>();
    }

    /**
     * 获取历史
     */
    public void getHotAndHistory() {
        List<SearchBean> beans = JSON.parseObject(getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("history" + zoneid, "[]"), new TypeReference<List<SearchBean>>() {
        });

        getView().setHistory(beans);

    }

    /**
     * 添加历史
     */
    public void addHistory(SearchBean bean) {


        SharedPreferences sharedPreferences = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);

        JSONArray jsonArray = JSON.parseArray(sharedPreferences.getString("history" + zoneid, "[]"));

        boolean isContains = false;

        for (int i = 0; i < jsonArray.size(); i++) {

            SearchBean history = jsonArray.getObject(i, SearchBean.class);

            if (history.equals(bean)) {

                isContains = true;
            }

        }

        if (jsonArray.size() >= 3 && !isContains) {
            jsonArray.remove(0);
        }

        if (!isContains) {
            jsonArray.add(bean);
        }

        sharedPreferences.edit().putString("history" + zoneid, jsonArray.toJSONString()).commit();

    }

    /**
     * Stores "[]" rather than removing the key, then shows an empty list directly without reading
     * it back.
     */
    public void clearHistory() {
        getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("history" + zoneid, "[]").commit();

        getView().setHistory(new ArrayList<SearchBean>());

    }

    @Override
    public void init(Intent intent) {

    }


    public String getZoneid() {
        return zoneid;
    }

    public void setZoneid(String zoneid) {
        this.zoneid = zoneid;
    }

    /**
     * With isPoint true the id is used as a search keyword; otherwise it is treated as a
     * department oid.
     */
    public void startLocation(String id, boolean isPoint) {

        if (isPoint) {
            search(id);
        } else {
            requestSecondDepartment(id);
        }

    }

    public void search(final String searchText) {

        final String searchUrl = HttpManager.getBaseUrl() + "service/search!add?channel=APP&moduleid=16&usercode=" + UserUtils.getUserCode(getView().getContext()) + "&keyword=" + searchText;

        LoadingDialog.createDialog(getView().getActivity(), "搜索中");

        // Only the keyword is URL-encoded; zoneid is appended as is.
        String url = URLUtil.rootURL + "map_search?keywords=" + Uri.encode(searchText) + "&zoneid=" + zoneid;
        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {

                LoadingDialog.disMissDialog();

                // The retry handler dismisses the prompt before searching again with the same
                // text, which reopens the loading dialog.
                DialogHelper.showDialog(getView().getActivity(), "网络错误,是否重试", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.dismissDialog();
                        search(searchText);
                    }
                }, DialogFeature.finish_Activity);
            }

            @Override
            public void onSuccess(Call call, String response) {
                PagedResponse<SearchResultBean> pagedResponse = JSON.parseObject(response, new TypeReference<PagedResponse<SearchResultBean>>() {
                });
                if (pagedResponse.getStatus().equals("true")) {

                    List<SearchResultBean> resultBeans = pagedResponse.getResult();

                    // An empty result calls noneResult instead of setSearchReslut, so the view
                    // gets no empty list.
                    if (resultBeans.size() == 0) {

                        LoadingDialog.disMissDialog();

                        getView().noneResult();

                    } else {
                        getView().setSearchReslut(resultBeans);
                        LoadingDialog.disMissDialog();
                    }


                } else {

                    LoadingDialog.disMissDialog();
                    ToastUtil.showShort(getView().getContext(), "数据错误");
                    // A non-"true" status closes the screen after the toast.
                    getView().getActivity().finish();

                }

            }
        });

    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in without placing the call;
     * FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on a Context that may not
     * be an Activity.
     */
    public void callPhone(String phoneNum) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getView().getContext().startActivity(intent);
    }

    /**
     * Opens no loading dialog itself, but dismisses it on every callback branch, closing one
     * opened by the caller.
     */
    public void requestParentDepartments() {

        String url = URLUtil.rootURL + "map_getParentDepartments?zoneid=" + zoneid;
        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {

                LoadingDialog.disMissDialog();

                DialogHelper.showDialog(getView().getActivity(), "网络错误,是否重试", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.dismissDialog();
                        requestParentDepartments();
                    }
                }, DialogFeature.finish_Activity);
            }

            @Override
            public void onSuccess(Call call, String response) {
                PagedResponse<DepartmentBean> pagedResponse = JSON.parseObject(response, new TypeReference<PagedResponse<DepartmentBean>>() {
                });
                if (pagedResponse.getStatus().equals("true")) {

                    // Departments come from getData here, while sub-departments come from
                    // getDepts.
                    getView().showTypeView(pagedResponse.getData());

                    LoadingDialog.disMissDialog();

                } else {

                    LoadingDialog.disMissDialog();
                    ToastUtil.showShortError(getView().getContext(), "数据错误");

                }
            }
        });


    }

    public void requestSecondDepartment(final String oid) {

        LoadingDialog.createDialog(getView().getActivity(), "加载中");

        String url = URLUtil.rootURL + "map_getDepartmentsByPid?oid=" + oid;
        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {

                LoadingDialog.disMissDialog();

                DialogHelper.showDialog(getView().getActivity(), "网络错误,是否重试", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.dismissDialog();
                        requestSecondDepartment(oid);
                    }
                }, DialogFeature.finish_Activity);
            }

            @Override
            public void onSuccess(Call call, String response) {
                PagedResponse<SencondDepartmentBean> pagedResponse = JSON.parseObject(response, new TypeReference<PagedResponse<SencondDepartmentBean>>() {
                });
                if (pagedResponse.getStatus().equals("true")) {

                    // With no sub-departments no lookups start, setResult is not called, and the
                    // dialog is closed here.
                    if (pagedResponse.getDepts().size() == 0) {
                        LoadingDialog.disMissDialog();
                        ToastUtil.showShortError(getView().getContext(), "无数据");
                    } else {
                        // Counters and list are reset before the fan-out so answers from an
                        // earlier round do not mix in. Example: 3 departments with one failed
                        // lookup leave maxSize at 2; the second success brings the count to 2, so
                        // setResult receives 2 organizations.
                        organizationBeenList.clear();
                        organizationSize = 0;

                        organizationMaxSize = pagedResponse.getDepts().size();

                        for (SencondDepartmentBean sencondDepartmentBean : pagedResponse.getDepts()) {

                            requestOrganizationsInfo(sencondDepartmentBean.getOrganizationid());

                        }
                    }


                } else {

                    LoadingDialog.disMissDialog();
                    ToastUtil.showShortWarn(getView().getContext(), "数据错误");

                }
            }
        });


    }

    /**
     * Issues one organization lookup whose answer updates the shared counters; only
     * requestSecondDepartment calls it, after setting organizationMaxSize.
     */
    private void requestOrganizationsInfo(String oid) {

        String url = URLUtil.rootURL + "map_getDepartmentById?oid=" + oid;

        // Logs each lookup URL under the tag "url".
        Log.i("url", url);

        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                // A failed lookup lowers the expected total instead of counting as a result, and
                // may be the last one awaited.
                organizationMaxSize--;
                if (organizationSize >= organizationMaxSize) {
                    getView().setResult(organizationBeenList);
                    LoadingDialog.disMissDialog();
                }
            }

            @Override
            public void onSuccess(Call call, String response) {

                OrganizationBean organizationBean = JSON.parseObject(response, OrganizationBean.class);

                // A non-"true" status does not count as a result and lowers the expected total.
                if (organizationBean.getStatus().equals("true")) {

                    organizationBeenList.add(organizationBean);
                    organizationSize++;

                } else {
                    organizationMaxSize--;
                }

                // The view is notified once every lookup has answered.
                if (organizationSize >= organizationMaxSize) {
                    getView().setResult(organizationBeenList);
                    LoadingDialog.disMissDialog();
                }

            }
        });


    }
}
