/*
 * Pages through the dynamic-news list of one polygon, five items per page, driving loading and
 * reload views around each request. requestInitDynamicList resets to page 1 and replaces the list,
 * and requestAddDynamicList advances one page only when the previous response reported hasNext as
 * 1, then appends. page, hasNext and isAdd are shared with the asynchronous callback, which reads
 * isAdd on arrival to pick init or add. setPolygonid should be called before the first request.
 */
package com.zalmevex.school.map.presenter;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.bean.PagedResponse;
import com.github.telbelix.presenter.BasePresenter;
import com.zalmevex.school.map.bean.DynamicActivitiesListBean;
import com.zalmevex.school.map.viewInterface.DynamicInterface;

import java.io.IOException;

import okhttp3.Call;

public class MapDynamicPresenter extends BasePresenter<DynamicInterface> {

    private int page = 1;
    private int pageSize = 5;
    /**
     * Starts at 0, so load-more before any successful load only shows the toast and stops
     * refreshing.
     */
    private int hasNext = 0;

    private long polygonid;


    /**
     * Read when the response arrives, not when the request was made.
     */
    private boolean isAdd;

    public MapDynamicPresenter(DynamicInterface view) {
        super(view);
    }

    @Override
    public void init(Intent intent) {

    }


    private void requestDynamicList() {

        // Shown before every request, load-more included, and replaced on success by
        // hideLoadingView, or on a network error or bad status by showReloadView.
        getView().showLoadingView();

        // Same endpoint as the activities list, with type=dynamic in place of type=activity.
        String url = HttpManager.getBaseUrl() + "service/localBook!list?type=dynamic&polygonid=" + polygonid + "&page=" + page + "&pageSize=" + pageSize;

        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {

                // A failure shows the reload view. A failed load-more steps page back, so the
                // next attempt requests the same page.
                if (isAdd) page--;
                getView().showReloadView();
                ToastUtil.showShortError(getView().getContext(), "网络错误");

            }

            @Override
            public void onSuccess(Call call, String response) {

                PagedResponse<DynamicActivitiesListBean> pagedResponse = JSON.parseObject(response, new TypeReference<PagedResponse<DynamicActivitiesListBean>>() {
                });

                // Hidden before the status check, so a bad status still leaves the reload view
                // shown instead of the loading view.
                getView().hideLoadingView();

                if (pagedResponse.getStatus().equals("true")) {

                    // Integer.parseInt requires a numeric string from the server; a value of 1
                    // allows the next load-more.
                    hasNext = Integer.parseInt(pagedResponse.getHasNext());

                    if (isAdd) {
                        getView().addDynamicList(pagedResponse.getData());
                    } else {
                        getView().initDynamicList(pagedResponse.getData());
                    }

                } else {
                    getView().showReloadView();
                    ToastUtil.showShortError(getView().getContext(), "数据错误");
                }
            }
        });

    }

    public void requestInitDynamicList() {
        page = 1;
        isAdd = false;
        requestDynamicList();
    }

    public void requestAddDynamicList() {
        if (hasNext == 1) {
            // Raised before sending, so the request asks for the next page: page 2 follows page 1.
            page++;

            isAdd = true;
            requestDynamicList();

        } else {
            // No request is sent; stopRefresh ends the view's refresh indicator.
            ToastUtil.showShort(getView().getContext(), "无下一页");
            getView().stopRefresh();
        }
    }

    public void setPolygonid(long polygonid) {
        this.polygonid = polygonid;
    }

    public long getPolygonid() {
        return polygonid;
    }


    public int getHasNext() {
        return hasNext;
    }

    public void setHasNext(int hasNext) {
        this.hasNext = hasNext;
    }
}
