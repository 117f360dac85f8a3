/*
 * Loads a zone's map configuration over HTTP and then places a 3D energy map fragment built from
 * it. initData reads the mapId extra and starts the request, and returns no presenter. The status
 * view shows loading first. It then shows reload on a network error, the error view when the
 * config's status is false, or the normal view just before the fragment is added. addMapView turns
 * the config's corner coordinates, resolution and zoom range into fragment arguments, and passes
 * the path, URL and id extras through unchanged.
 */
package com.zalmevex.school.map.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.github.lorsavan.http.HttpCacheFeature;
import com.github.lorsavan.http.HttpFeature;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.ToConfigureBeen;
import com.zalmevex.school.map.fragment.Data3DMapFragmentEnergy;
import com.zalmevex.school.map.utils.Utils;

import java.io.IOException;

import okhttp3.Call;

public class SanWeiEnergyActivity extends BaseActivity {
    /**
     * These names serve both as intent extra keys read here and as bundle keys handed on to the
     * fragment.
     */
    public static final String MAP_2D_ID = "MAP_2D_ID";
    public static final String MAP_3D_ID = "MAP_3D_ID";
    public static final String MAP_PATH = "MAP_PATH";
    public static final String MAP_MID = "MAP_MID";
    public static final String MAP_URL = "MAP_URL";
    @Override
    public int getLayout() {
        return R.layout.activity_3d_map;
    }

    @Override
    public BasePresenter initData() {
        String zoneid = getIntent().getStringExtra("mapId");
        getMapConfigure(zoneid);
        return null;
    }
    private void getMapConfigure(final String zoneid) {
        getStatusView().showLoadingView();
        // MAP_URL is a plain prefix, so the request path is appended directly after it; a missing
        // extra becomes the text null in the URL.
        String url = getIntent().getStringExtra(MAP_URL) + "map_getMapConfig?zoneid="+zoneid;
        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                getStatusView().showReloadView();
            }
            @Override
            public void onSuccess(Call call, String response) {
                //获取配置文件
                ToConfigureBeen config = JSON.parseObject(response, ToConfigureBeen.class);
                // The parsed object is used directly, and only its status flag decides between the
                // map and the error view.
                if (config.isStatus()) {
                    getStatusView().showNormalView();
                    addMapView(config,zoneid);
                } else {
                    getStatusView().showErrorView();
                }
            }
        }, new HttpFeature[]{HttpCacheFeature.hasCache});
    }
    private void addMapView(ToConfigureBeen config,String zoneid) {
        // The range is stored in the shared Utils instance before the center point is read from it
        // below.
        Utils.getInstance().setSchoolRange(config.getLeftbottomlon(), config.getLeftbottomlat(), config.getRighttoplon(), config.getRighttoplat());
        // The order is left-bottom lon, left-bottom lat, right-top lon, right-top lat, and the
        // same array is passed as both mapRegion and mapMoveBound.
        double[] mapRegion = new double[]{config.getLeftbottomlon(), config.getLeftbottomlat(),
                config.getRighttoplon(), config.getRighttoplat()};
        double maxResolution = config.getMaxresolution();
        // levelRegion holds {minzoom, maxzoom}.
        int[] levelRegion = new int[]{config.getMinzoom(), config.getMaxzoom()};
        double[] centerPoint = Utils.getInstance().getSwCeter();
        // 获取地图数据
        String mapPath = getIntent().getStringExtra(MAP_PATH);
        String mapUrl = getIntent().getStringExtra(MAP_URL);
        String map2dId = getIntent().getStringExtra(MAP_2D_ID);
        String map3dId = getIntent().getStringExtra(MAP_3D_ID);
        String mapMid = getIntent().getStringExtra(MAP_MID);
        Bundle bundle = new Bundle();
        bundle.putDoubleArray("mapRegion", mapRegion);
        bundle.putDoubleArray("mapMoveBound", mapRegion);
        bundle.putDouble("maxResolution", maxResolution);
        bundle.putFloat("ratio", 0.1f);
        bundle.putIntArray("levelRegion", levelRegion);
        bundle.putDoubleArray("centerPoint", centerPoint);
        bundle.putString("zoneid", zoneid);
        // filePath is plain concatenation: a path of maps gives maps3D, so any separator must
        // already end MAP_PATH.
        bundle.putString("filePath", mapPath + "3D");
        bundle.putString(MAP_2D_ID, map2dId);
        bundle.putString(MAP_3D_ID, map3dId);
        bundle.putString(MAP_PATH, mapPath);
        bundle.putString(MAP_URL, mapUrl);
        bundle.putString(MAP_MID, mapMid);
        Data3DMapFragmentEnergy fragment = new Data3DMapFragmentEnergy();
        fragment.setArguments(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment is added, not replaced, so each call stacks another map in frameLayout. The
        // config may answer after the screen is left (its state saved), so the state loss is allowed.
        ft.add(R.id.frameLayout, fragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void initView(final View view) {
        // Only hides the toolbar, because all the content comes from the fragment added after the
        // config arrives.
        hideToolBar();
    }
}
