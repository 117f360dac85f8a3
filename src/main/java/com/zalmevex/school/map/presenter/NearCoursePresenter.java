/*
 * Pages through the nearby courses of one area. requestInitData goes back to page one and fetches
 * it. requestAddData fetches the next page only when the last reply reported one; otherwise it
 * tells the view there is no more data. Both use requestData, which builds a GET from the area id,
 * the page and a page size of five. The shared isAdd flag decides whether the reply replaces or
 * extends the view's list. The area id stays zero until setPolygonid is called.
 */
package com.zalmevex.school.map.presenter;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.bean.PagedResponse;
import com.zalmevex.school.map.bean.NearCourseBean;
import com.zalmevex.school.map.viewInterface.NearCourseListInterface;

import java.io.IOException;

import okhttp3.Call;

public class NearCoursePresenter extends BasePresenter<NearCourseListInterface> {
    private int page=1;
    private int pageSize=5;
    /**
     * A value of 1 means the server reported another page. Any other value makes requestAddData
     * report no data.
     */
    private int hasNext=0;
    private long polygonid=0;
    /**
     * Set by requestAddData and cleared only by requestInitData. The callback reads it to choose
     * between extending and replacing the list, and to undo the page step on error.
     */
    private boolean isAdd=false;

    public NearCoursePresenter(NearCourseListInterface view) {
        super(view);
    }

    @Override
    public void init(Intent intent) {

    }
    /*
     * 设置区域id*/
    public void setPolygonid(long polygonid) {
        this.polygonid = polygonid;
    }

    public long getPolygonid() {
        return polygonid;
    }

    /*
     * 初始化数据*/
    public void requestInitData() {
        page=1;
        hasNext=0;
        isAdd=false;
        requestData();
    }

    /*
     * 加载下一页数据*/
    public void requestAddData(){
        if (hasNext==1){
            // The page is advanced before the response; a failed request steps it back.
            page++;
            isAdd=true;
            requestData();
        }else {
            getView().noData();
        }
    }

    /*
     * 网络请求获取数据*/
    private void requestData() {
        String url= HttpManager.getBaseUrl()+"service/nearyby!courses"+"?polygonid="+polygonid+"&page="+page+"&pageSize="+pageSize;
        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                if (isAdd) page--;
                LoadingDialog.disMissDialog();
                ToastUtil.showShort(getView().getContext(),"网络错误");
            }

            @Override
            public void onSuccess(Call call, String response) {
                final PagedResponse<NearCourseBean> pagedResponse=JSON.parseObject(response,new TypeReference<PagedResponse<NearCourseBean>>(){});
                if (pagedResponse.getStatus().equals("true")){
                    // The reply carries hasNext as a string, which is parsed to an int here. For
                    // example, "1" after page 2 lets the next requestAddData ask for page 3.
                    hasNext=Integer.parseInt(pagedResponse.getHasNext());
                    if (isAdd){
                        getView().addCourseList(pagedResponse.getData());
                    }else {
                        getView().initCourseList(pagedResponse.getData());
                    }
                }else {
                    LoadingDialog.disMissDialog();
                    ToastUtil.showShort(getView().getContext(),"数据错误");
                }
            }
        });
    }
}
