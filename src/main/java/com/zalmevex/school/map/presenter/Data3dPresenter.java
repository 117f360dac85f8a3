/*
 * Loads the category-and-point list of one zone for the 3D data view, reading a per-zone copy from
 * SharedPreferences when one exists and otherwise fetching it from the server.
 * requestCategoryAndPoint is the entry point: it opens a loading dialog and asks
 * getCategoryAndPoint for a stored copy. On a miss it issues a GET whose raw response, when its
 * status is "true", is saved by cacheCategoryAndPoint before the points reach the view. Entries
 * live in the "user" preferences file under "CategoryAndPoint" plus the zone id, and this class
 * only writes them, never refreshes or removes them.
 */
package com.zalmevex.school.map.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.github.lorsavan.http.HttpCacheFeature;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.bean.PagedResponse;
import com.github.telbelix.presenter.BasePresenter;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.map.bean.PointBean;
import com.zalmevex.school.map.viewInterface.Data3dInterface;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;

public class Data3dPresenter extends BasePresenter<Data3dInterface> {

    public Data3dPresenter(Data3dInterface view) {
        super(view);
    }

    @Override
    public void init(Intent intent) {

    }

    //缓存需要添加的项查询结果
    private void cacheCategoryAndPoint(String result, String zoneid) {

        SharedPreferences sharedPreferences = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);


        sharedPreferences.edit().putString("CategoryAndPoint" + zoneid, result).commit();
    }

    //获得需要添加的项查询结果
    private List<PointBean> getCategoryAndPoint(String zoneid) {


        SharedPreferences sharedPreferences = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);

        String data = sharedPreferences.getString("CategoryAndPoint" + zoneid, "");

        // An absent key yields the "" default, which TextUtils.isEmpty treats the same as a stored
        // empty string.
        if (TextUtils.isEmpty(data)) {

            return null;
        }

        PagedResponse<PointBean> pagedResponse = JSON.parseObject(data, new TypeReference<PagedResponse<PointBean>>() {
        });

        return pagedResponse.getPoints();

    }

    /**
     * 查询需要添加的项
     */
    public void requestCategoryAndPoint(final String zoneid) {

        // The dialog is dismissed in the cache-hit branch and in each callback branch below, so
        // each of these outcomes closes it.
        LoadingDialog.createDialog(getView().getActivity(), "加载中");

        List<PointBean> pointBeen = getCategoryAndPoint(zoneid);

        // Example: if "CategoryAndPoint3" is already stored, a call with zone "3" hands those
        // points to the view without any request.
        if (pointBeen != null) {

            getView().setCategory(pointBeen);

            LoadingDialog.disMissDialog();

        } else {

            // The zone id is appended as given, without URL encoding.
            String url = URLUtil.rootURL + "map3D_getCategoryAndPoints?zoneid=" + zoneid;

            HttpManager.getInstance().get(url, new StringCallback() {
                        @Override
                        public void onError(Call call, IOException e) {
                            LoadingDialog.disMissDialog();
                        }

                        @Override
                        public void onSuccess(Call call, String response) {

                            PagedResponse<PointBean> pagedResponse = JSON.parseObject(response, new TypeReference<PagedResponse<PointBean>>() {
                            });

                            // Only responses with status "true" are cached, so after a failed
                            // status the next call fetches from the server again.
                            if (pagedResponse.getStatus().equals("true")) {

                                cacheCategoryAndPoint(response, zoneid);

                                getView().setCategory(pagedResponse.getPoints());

                                LoadingDialog.disMissDialog();
                            } else {

                                LoadingDialog.disMissDialog();
                                ToastUtil.showShort(getView().getContext(), "数据错误");
                            }

                        }
                    },
                    HttpCacheFeature.hasCache);
        }
    }

}
