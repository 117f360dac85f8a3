/*
 * Shows one named point on a floor map. initView adds a full-size FloorMapView2 and a floor
 * overlay to the frame, sets up the compass and zoom buttons, and starts loading map data through
 * LoadMapDataUtil. Meanwhile initData shows a loading dialog. When the first load ends, a handler
 * message closes the dialog, puts a label with the name extra at the coordinates in the map extra,
 * and animates the map there. When loading ends, a delayed task switches to the data keys of the
 * floor given in the floor extra.
 */
package com.zalmevex.school.map.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.github.lorsavan.libs.LoadingDialog;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.library.touchslide.DensityUtil;
import com.zalmevex.mapview.cobject.MapLabel;
import com.zalmevex.mapview.cobject.MapPolygon;
import com.zalmevex.mapview.data.CarParkDataList;
import com.zalmevex.mapview.util.datautil.MapDataUtil20;
import com.zalmevex.mapview.views.FloorMapView2;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.utils.LoadMapDataUtil;
import com.zalmevex.school.map.utils.ZMapUtil;

import java.util.ArrayList;

public class seeLocationActivity extends BaseActivity
        implements View.OnClickListener, MapPolygon.OnClickListener, LoadMapDataUtil.LoadMapDataListener {

    private FloorMapView2 floorMapView;

    private View ViewZoomOut, ViewZoomIn;
    private LoadMapDataUtil loadmaputil;
    private RelativeLayout floor;
    /**
     * Built on the thread that creates the activity, so its messages run on the main thread and
     * may touch views. Message 1 is the only one handled, and returning false lets the handler's
     * own handleMessage run as well.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    LoadingDialog.disMissDialog();
                    Intent intent = getIntent();
                    // map is {lon, lat} as the caller put it; it is converted to world coordinates
                    // for the label and used as is for the animation.
                    double[] map = intent.getDoubleArrayExtra("map");
                    String name = intent.getStringExtra("name");
                    // 15 dip is converted to pixels for the label size.
                    MapLabel label = new MapLabel(name, ZMapUtil.map2World2f(floorMapView.getLMap(),map), DensityUtil.dip2px(getApplicationContext(),15), Color.BLACK, Color.WHITE);
                    ArrayList<MapLabel> mapLabel = new ArrayList<>();
                    mapLabel.add(label);
                    floorMapView.getLMap().refreshMapLabelsAsync(mapLabel);
                    floorMapView.getLMap().animateToLonlat(map);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    public int getLayout() {
        return R.layout.activity_login_map;
    }

    public BasePresenter initData() {
        //加载地图需要时间
        LoadingDialog.createDialog(this,"加载中");
        return null;
    }

    public void initView(View view) {
        setTitle("位置查看");
        floorMapView = new FloorMapView2(this);
        // -1 is MATCH_PARENT for both width and height, so the map fills the frame.
        floorMapView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        FrameLayout content = findViewById(R.id.framelayout);
        content.addView(floorMapView);

        floor = (RelativeLayout) View.inflate(getContext(), R.layout.floor_listview_layout, null);
        floor.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        content.addView(floor);

        ViewZoomOut = findViewById(R.id.zoom_out);
        ViewZoomIn = findViewById(R.id.zoom_in);
        ViewZoomOut.setOnClickListener(this);
        ViewZoomIn.setOnClickListener(this);

        Bitmap compass=BitmapFactory.decodeResource(getResources(),R.drawable.zhinanzhen);
        // The map's own floor view and zoom controls are hidden, and the layout's zoom buttons are
        // used instead.
        floorMapView.getFloorView().setVisibility(View.GONE);
        floorMapView.getLMap().showZoomView(false, null, null, null, null);//控件控制
        floorMapView.getLMap().showCompass(true, compass, compass, 15, 15);//指南针
        floorMapView.getLMap().showProgressAsync(false);
        floorMapView.getLMap().showMeasure(true, 0, 0);
        // The polygon click listener passed here does nothing.
        loadmaputil = new LoadMapDataUtil(this, floorMapView, this, new MapPolygon.OnClickListener() {
            @Override
            public void onClick(MapPolygon polygon, float[] floatCoor, float[] wroldCoor, double[] doubleCoor) {
            }
        }, true);
        CarParkDataList.SinglePark singlePark = new CarParkDataList.SinglePark();
        singlePark.carparkid = 1000;
        // mapFilePath is static, so this value applies to every LoadMapDataUtil and has to be set
        // before showMap.
        LoadMapDataUtil.mapFilePath = "hhxy";
        loadmaputil.showMap(singlePark, "ALL,1000", "ALL,1000,100010");
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.zoom_in) {
            floorMapView.getLMap().animateZoomOut();
        } else if (id == R.id.zoom_out) {
            floorMapView.getLMap().animateZoomIn();
        }
    }

    @Override
    public void onClick(MapPolygon polygon, float[] floatCoor, float[] wroldCoor, double[] doubleCoor) {
    }

    @Override
    public void onProgress(int i) {

    }

    @Override
    public void onLoadMapStart() {

    }

    @Override
    public void onLoadMapEnd() {
       final int  floor = getIntent().getIntExtra("floor",0);
        // The switch waits one second and runs on the handler, so it runs on the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // floor is 1-based, so floor 3 reads entry 2. The default 0 would ask for index
                // -1, so callers must pass 1 or more.
                MapDataUtil20.DataInfo info = loadmaputil.getDataInfoList().get(floor-1);
                loadmaputil.onChangeDataKeys(info.dataKeys);
            }
        },1000);
    }

    @Override
    public void onDataKeysChangeStart() {
    }

    @Override
    public void onDataKeysChangeEnd(String s) {

    }

    @Override
    public void onLoadMapFirstEnd(LoadMapDataUtil.InitInfo initInfo) {
        // Posts message 1 so that the dialog, label and animation are all handled in
        // handleMessage.
        handler.sendEmptyMessage(1);
    }
}
