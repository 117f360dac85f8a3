/*
 * Pages through the activity list of one polygon, five items per page, for an activities view.
 * requestInitDynamicList resets to page 1 and replaces the view's list, and requestAddDynamicList
 * advances one page only when the last response reported hasNext as 1, then appends. page, hasNext
 * and isAdd are shared between these calls and the asynchronous callback, which reads isAdd when
 * the response arrives to choose between initDynamicList and addDynamicList. setPolygonid should
 * run first, since polygonid otherwise defaults to 0.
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
import com.zalmevex.school.map.viewInterface.ActivitiesInterface;

import java.io.IOException;

import okhttp3.Call;

public class MapActivitiesPresenter extends BasePresenter<ActivitiesInterface> {

    private int page = 1;
    private int pageSize = 5;
    /**
     * Starts at 0, so a load-more before any successful load only shows the no-next-page toast.
     */
    private int hasNext = 0;

    private long polygonid;


    /**
     * Read by the callback at response time, so a new call made before an earlier response arrives
     * changes how that earlier response is applied.
     */
    private boolean isAdd;

    public MapActivitiesPresenter(ActivitiesInterface view) {
        super(view);
    }

    @Override
    public void init(Intent intent) {

    }


    private void requestDynamicList() {

        // Example: polygonid 12 on page 2 gives
        // "service/localBook!list?type=activity&polygonid=12&page=2&pageSize=5" after the base
        // URL.
        String url = HttpManager.getBaseUrl() + "service/localBook!list?type=activity&polygonid=" + polygonid + "&page=" + page + "&pageSize=" + pageSize;

        HttpManager.getInstance().get(url, new StringCallback() {
            // A network error steps a load-more's page back, stops the refresh and says so.
            @Override
            public void onError(Call call, IOException e) {
                if (isAdd) page--;
                getView().stopRefresh();
                ToastUtil.showShortError(getView().getContext(), "网络错误");
            }

            @Override
            public void onSuccess(Call call, String response) {

                PagedResponse<DynamicActivitiesListBean> pagedResponse = JSON.parseObject(response, new TypeReference<PagedResponse<DynamicActivitiesListBean>>() {
                });

                if (pagedResponse.getStatus().equals("true")) {

                    // The server sends hasNext as a string, so Integer.parseInt needs a number
                    // such as "1" for load-more to continue.
                    hasNext = Integer.parseInt(pagedResponse.getHasNext());

                    if (isAdd) {
                        getView().addDynamicList(pagedResponse.getData());
                    } else {
                        getView().initDynamicList(pagedResponse.getData());
                    }

                } else {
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
            // page is raised before the request, so the URL carries the next page: from page 1
            // with hasNext 1 the request asks for page 2.
            page++;

            isAdd = true;
            requestDynamicList();

        } else {
            // No request is made here; stopRefresh ends the view's pull-to-load indicator.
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
