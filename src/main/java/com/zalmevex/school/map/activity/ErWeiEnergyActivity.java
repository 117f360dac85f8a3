/*
 * Shows an energy-monitoring map of a campus, with floors to switch between, icons for the
 * monitoring points and slide-up panels of readings. initView reads the intent extras and starts
 * LoadMapDataUtil. Its listener posts messages to the handler: code 1 for progress, code 2 to set
 * the first view, place fixed markers and fetch every floor's icons through getIcon, and code 22
 * to build the floor list. getIcon stores each floor's icon list in iconsByFloor, and
 * addfloorMarks turns a list into markers. The up/down buttons and the floor list keep floorIndex,
 * the list highlight and the loader's data keys in step, while location results arrive through
 * EventBus between onResume and onPause.
 */
package com.zalmevex.school.map.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.lorsavan.base.BaseActivity;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.libs.IconView;
import com.zalmevex.library.touchslide.DensityUtil;
import com.github.lorsavan.utils.GeoUtil;
import com.github.lorsavan.utils.ToastUtil;
import com.zalmevex.enclose.entity.CarBerthData;
import com.zalmevex.library.touchslide.TouchSlideView;
import com.zalmevex.mapview.cobject.MapController;
import com.zalmevex.mapview.cobject.MapMarker;
import com.zalmevex.mapview.cobject.MapPolygon;
import com.zalmevex.mapview.data.CarParkDataList;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.mapview.views.FloorMapView2;
import com.zalmevex.mixlocation.MixLocation;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.ErEnergyIconBeen;
import com.zalmevex.school.map.bean.MonitorPointBean;
import com.zalmevex.school.map.bean.RequestBean;
import com.zalmevex.school.map.fragment.MapEnergyConsumption;
import com.zalmevex.school.map.fragment.MapHydroPowerFragment;
import com.zalmevex.school.map.fragment.SearchResultFragment;
import com.zalmevex.school.map.utils.CallBackInterface;
import com.zalmevex.school.map.utils.LoadMapDataUtil;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.school.map.utils.Utils;
import com.zalmevex.school.map.utils.ZMapUtil;
import com.zalmevex.school.map.view.LocationButton;
import com.zalmevex.school.map.view.WaveLoadingView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the view click listener, the map-tap listener and the callback that LoadMapDataUtil
 * reports to through setCallBack, so all three kinds of event share this instance's floor and
 * marker state.
 */
public class ErWeiEnergyActivity extends BaseActivity implements View.OnClickListener, MapController.OnClickListener, CallBackInterface {
    /**
     * Set only when the whole map has loaded; getLocation ignores fixes until then.
     */
    private boolean isLoadMapFinish = false;
    /**
     * Set when the first part of the map is ready; from then on progress percentages are dropped
     * both in the listener and in the handler.
     */
    private boolean isLoadMapFristFinish = false;
    /**
     * Zero-based index of the floor on screen. The floor's key is "10001" followed by this index,
     * so index 2 gives "100012" and index 10 gives "1000110".
     */
    private int floorIndex = 0;
    private String Filepath;
    /**
     * Index 0 holds the longitude and index 1 the latitude, as getLocation writes them; both stay
     * 0 until a fix arrives.
     */
    private double[] locLanlat = new double[2];//定位获取的经纬度

    FloorMapView2 floorMapView;
    private MapMarker locationMarker;

    private LocationButton locationButton;

    /**
     * Icon lists returned by getIcon, keyed by the same floor string that addfloorMarks receives.
     */
    private HashMap<String, ErEnergyIconBeen> iconsByFloor = new HashMap<>();

    ArrayList<MapMarker> mapMarkers = new ArrayList<>();
    /**
     * Markers for the floor on screen, filled one at a time as their icons finish loading.
     */
    private ArrayList<MapMarker> floorMarkers = new ArrayList<>();
    /** Counts addfloorMarks calls, so an icon that arrives after a newer call adds no marker. */
    private int floorMarksDrawing;

    HashMap<String, ArrayList<MapMarker>> map = new HashMap<>();

    LoadMapDataUtil loadmaputil;

    private MapMarker mapMarker;
    private MapMarker mapMarker1;
    private MapMarker mapMarker2;
    private MapMarker mapMarker3;

    private TextView btn_left;
    private String newDataKeys;
    private WaveLoadingView mWaveLoadingView;
    private boolean isLocation;

    private TouchSlideView touchSlideView;
    private ListView floor_list;
    private RelativeLayout rl_lou;
    private ListItemAdapter<String> adapter;

    // 楼层控制
    private ImageButton btn_shang;
    private ImageButton btn_xia;
    private View ViewZoomIn;
    private View ViewZoomOut;
    private View button12;
    private Context context;

    /**
     * Monitoring id sent with every icon request and passed on to the legend screen; initView
     * replaces this default with the MAP_MID extra.
     */
    private String mid = "0";
    private View tu_li;
    /**
     * Parsed from the MAP_2D_ID extra; it also forms the data keys given to showMap and the zoneid
     * sent to the search screen.
     */
    private int carparkid;
    private IconView search;

    /**
     * Created with the looper of the thread that builds the activity, so view work posted from the
     * map-loading callbacks runs on that thread.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // 载入进度索引
                case 1:
                    if (!isLoadMapFristFinish) {
                        // arg1 carries the percent that onProgress received.
                        mWaveLoadingView.setPercent(msg.arg1);
                    }
                    break;
                // 地图首次载入结束,关闭载入进度条,缩放至首次数据的中心
                case 2:
                    mWaveLoadingView.setVisibility(View.GONE);
                    // msg.obj is the InitInfo passed to onLoadMapFirstEnd, holding the starting
                    // scale and the center in world coordinates.
                    LoadMapDataUtil.InitInfo info = (LoadMapDataUtil.InitInfo) msg.obj;
                    floorMapView.getLMap().setMapScale(info.scale);
                    floorMapView.getLMap().setMapCenter(info.centerWorld);
                    // The four fixed markers are placed on the first load, before any floor icon
                    // has been fetched.
                    addMarkes();

                    // Fetches the icon list for every floor up front, so that addfloorMarks can
                    // find a floor's entry in iconsByFloor once the user switches to it.
                    for (int i = 0; i < loadmaputil.getDataInfoList().size(); i++) {
                        getIcon(mid, "10001" + i);
                    }
                    break;
                // Sent by onLoadMapEnd once the whole map has loaded.
                case 22:
                    showAllFloor();
                    break;
                default:
                    break;
            }
            return true;
        }
    });
    /**
     * 地图数据监听器, 处理不同时期调用的回调方法
     */
    private LoadMapDataUtil.LoadMapDataListener loadMapDataListener = new LoadMapDataUtil.LoadMapDataListener() {
        @Override
        public void onDataKeysChangeStart() {

        }

        @Override
        public void onDataKeysChangeEnd(String newDataKeys) {
            ErWeiEnergyActivity.this.newDataKeys = newDataKeys;
        }

        @Override
        public void onLoadMapStart() {

        }

        @Override
        public void onProgress(int percent) {
            if (!isLoadMapFristFinish) {
                // The percent goes in arg1, where case 1 of the handler reads it.
                handler.sendMessage(handler.obtainMessage(1, percent, 0));
            }
        }

        @Override
        public void onLoadMapFirstEnd(LoadMapDataUtil.InitInfo info) {
            // The flag is set before message 2 is queued, so a progress message still waiting in
            // the queue is dropped by the check in case 1.
            isLoadMapFristFinish = true;
            handler.sendMessage(handler.obtainMessage(2, info));
        }

        @Override
        public void onLoadMapEnd() {
            // Lets getLocation act on fixes from now on, then asks the handler to build the floor
            // list.
            isLoadMapFinish = true;
            handler.sendEmptyMessage(22);
        }


    };

    private void addMarkes() {
        // Four markers at fixed longitude/latitude pairs, converted to world coordinates of the
        // loaded map; two use the jszb image and two use zmzb. They are kept in fields so that
        // tianjiao(0) can show them again later.
        mapMarker = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), new double[]{113.99874933925824, 33.0100448479247}), BitmapFactory.decodeResource(getResources(), R.drawable.jszb), ZMapUtil.getRectF(this));
        mapMarker1 = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), new double[]{113.99821685703802, 33.010334415947554}), BitmapFactory.decodeResource(getResources(), R.drawable.zmzb), ZMapUtil.getRectF(this));
        mapMarker2 = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), new double[]{114.00279327960251, 33.01223054536563}), BitmapFactory.decodeResource(getResources(), R.drawable.jszb), ZMapUtil.getRectF(this));
        mapMarker3 = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), new double[]{114.0023990116796, 33.01197181418422}), BitmapFactory.decodeResource(getResources(), R.drawable.zmzb), ZMapUtil.getRectF(this));
        // Empties whatever the loader held, so only these four markers and the copies added by the
        // two addAll calls are refreshed.
        loadmaputil.getMarkers().clear();
        loadmaputil.getMarkers().add(mapMarker);
        loadmaputil.getMarkers().add(mapMarker1);
        loadmaputil.getMarkers().add(mapMarker2);
        loadmaputil.getMarkers().add(mapMarker3);
        loadmaputil.getMarkers().addAll(loadmaputil.getMarkers());
        loadmaputil.getMarkers().addAll(loadmaputil.getMarkers());
        loadmaputil.refreshMarkers();
    }

    /**
     * 区域点击，地图比例较小时显示能耗信息
     */
    private MapPolygon.OnClickListener modelClickListener = new MapPolygon.OnClickListener() {
        public void onClick(MapPolygon p, float sx[], float sy[], double worldpoint[]) {
            final CarBerthData model = (CarBerthData) p.obj;
            // Acts only below scale 50; carberthListener handles scales above 50, and at exactly
            // 50 neither listener opens a panel.
            if (floorMapView.getLMap().getMapScale() < 50) {
                MapEnergyConsumption mapHydroPowerFragment = new MapEnergyConsumption();
                // Drops the first character of the polygon id and appends the rest to the
                // hhxy_zoneid_2d string; with id 3012 the suffix is "012". The joined text must
                // parse as a long, or parseLong throws NumberFormatException.
                String buildId = context.getString(R.string.hhxy_zoneid_2d) + (model.id + "").substring(1, (model.id + "").length());

                Bundle bundle = new Bundle();
                bundle.putLong("polygonid", Long.parseLong(buildId));
                bundle.putDoubleArray("map", worldpoint);
                bundle.putString("name", model.name);
                mapHydroPowerFragment.setArguments(bundle);
                // The panel wraps its content, is capped at 200dp and starts with a 170dp content
                // area.
                touchSlideView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                touchSlideView.hideTouchView();
                touchSlideView.setMaxHeight(DensityUtil.dip2px(getContext(), 200));
                touchSlideView.setContentViewHeight(DensityUtil.dip2px(getContext(), 170));
                touchSlideView.setContentView(ErWeiEnergyActivity.this, mapHydroPowerFragment);
                return;
            }
        }

    };
    /**
     * 区域点击，地图比例较大时显示水电信息
     */
    private MapPolygon.OnClickListener carberthListener = new MapPolygon.OnClickListener() {
        public void onClick(MapPolygon p, float sx[], float sy[], double worldpoint[]) {
            final CarBerthData model = (CarBerthData) p.obj;
            // Above scale 50 a tap opens the water and power fragment instead of the consumption
            // one, and no area name is passed.
            if (floorMapView.getLMap().getMapScale() > 50) {
                MapHydroPowerFragment mapHydroPowerFragment = new MapHydroPowerFragment();
                String buildId = context.getString(R.string.hhxy_zoneid_2d) + (model.id + "").substring(1, (model.id + "").length());

                Bundle bundle = new Bundle();
                bundle.putLong("polygonid", Long.parseLong(buildId));
                bundle.putDoubleArray("map", worldpoint);
                mapHydroPowerFragment.setArguments(bundle);
                touchSlideView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                touchSlideView.hideTouchView();
                // 240dp is used for both the cap and the content area.
                touchSlideView.setMaxHeight(DensityUtil.dip2px(context, 240));
                touchSlideView.setContentViewHeight(DensityUtil.dip2px(context, 240));
                touchSlideView.setContentView((FragmentActivity) context, mapHydroPowerFragment);
                return;
            }
        }

    };

    /**
     * The parameter hides the field mid, so the panel receives the point id given here. It must be
     * numeric text, since Long.parseLong throws on anything else.
     */
    private void Popup(String mid) {
        MapHydroPowerFragment mapHydroPowerFragment = new MapHydroPowerFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("polygonid", Long.parseLong(mid));
        mapHydroPowerFragment.setArguments(bundle);
        touchSlideView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        touchSlideView.hideTouchView();
        touchSlideView.setMaxHeight(DensityUtil.dip2px(context, 200));
        touchSlideView.setContentViewHeight(DensityUtil.dip2px(context, 200));
        touchSlideView.setContentView((FragmentActivity) context, mapHydroPowerFragment);
    }

    /**
     * Rebuilds the markers for one floor key. The key must match what getIcon stored in
     * iconsByFloor.
     */
    private void addfloorMarks(String datakey) {
        // The list is emptied before the counter rises, and callbacks of older calls return on the
        // counter check, so they cannot add to the new floor's list.
        floorMarkers.clear();
        final int drawing = ++floorMarksDrawing;
        // floorMarkers was just cleared, so above scale 50 this hands an empty list to the loader
        // and to the map.
        if (floorMapView.getLMap().getMapScale() > 50) {
            loadmaputil.getMarkers().addAll(floorMarkers);
            floorMapView.getLMap().refreshMapMarkersAsync(floorMarkers);
        }


        try {
            // iconsByFloor has no entry for this key until getIcon's response has arrived. In that
            // case the null access is caught below, and getIcon draws the markers once they arrive.
            if (iconsByFloor.get(datakey).getData() != null && iconsByFloor.get(datakey).getData().size() > 0) {
                // One Glide request per monitoring point, and each callback keeps its own
                // monitorPointBean.
                for (final MonitorPointBean monitorPointBean : iconsByFloor.get(datakey).getData()) {
                    // Each icon loads on its own, so markers appear one at a time and in no fixed
                    // order. An icon of an earlier call (another floor, or this one drawn twice) is dropped.
                    Glide.with(getActivity()).load(URLUtil.rootURL + "zhuantitu/" + monitorPointBean.getIcon())
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    if (drawing != floorMarksDrawing) {
                                        return;
                                    }
                                    // The coordinate pair is read in the same
                                    // longitude-then-latitude order as the pairs in addMarkes,
                                    // then converted to world coordinates.
                                    double[] position = new double[]{monitorPointBean.getCoordinate()
                                            .getDoubleValue(0), monitorPointBean.getCoordinate()
                                            .getDoubleValue(1)};
                                    MapMarker mapMarker = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), position), resource, ZMapUtil.getRectF2(ErWeiEnergyActivity.this));
                                    // A tap on the marker opens the water and power panel for this
                                    // point's id; the loaded bitmap is also handed over as the
                                    // marker's click image.
                                    mapMarker.setOnClickListener(new MapMarker.OnMarkerClickListener() {
                                        @Override
                                        public void onClick(MapMarker marker) {
                                            Popup(monitorPointBean.getPointid() + "");
                                        }
                                    }, resource);
                                    floorMarkers.add(mapMarker);
                                    // Markers are only pushed to the map when zoomed in past 50.
                                    // Below that, the four fixed markers are shown and floorMarkers
                                    // waits for enlarge().
                                    if (floorMapView.getLMap().getMapScale() > 50) {
                                        // Each icon that arrives appends the whole floorMarkers
                                        // list to the loader's markers again, not just the new
                                        // marker.
                                        loadmaputil.getMarkers().addAll(floorMarkers);
                                        // Refreshes with the whole floorMarkers list, so markers
                                        // whose icons finished earlier stay visible.
                                        floorMapView.getLMap().refreshMapMarkersAsync(floorMarkers);
                                    }


                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    // The same check against newer calls as in onResourceReady.
                                    if (drawing != floorMarksDrawing) {
                                        return;
                                    }
                                    double[] position = new double[]{monitorPointBean.getCoordinate()
                                            .getDoubleValue(0), monitorPointBean.getCoordinate()
                                            .getDoubleValue(1)};
                                    MapMarker mapMarker;

                                    // When the icon fails to load, a bundled image is chosen from
                                    // the point name. The checks run in this order, the first
                                    // fragment found wins, and zmzb is used when none match.
                                    if (monitorPointBean.getName().contains("照明总表")) {
                                        mapMarker = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), position), BitmapFactory.decodeResource(getResources(), R.drawable.zmzb), ZMapUtil.getRectF2(ErWeiEnergyActivity.this));
                                    } else if (monitorPointBean.getName().contains("进水总表")) {
                                        mapMarker = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), position), BitmapFactory.decodeResource(getResources(), R.drawable.jszb), ZMapUtil.getRectF2(ErWeiEnergyActivity.this));
                                    } else if (monitorPointBean.getName().contains("动力总表")) {
                                        mapMarker = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), position), BitmapFactory.decodeResource(getResources(), R.drawable.dlzb), ZMapUtil.getRectF2(ErWeiEnergyActivity.this));
                                    } else if (monitorPointBean.getName().contains("网关设备")) {
                                        mapMarker = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), position), BitmapFactory.decodeResource(getResources(), R.drawable.wg_sb), ZMapUtil.getRectF2(ErWeiEnergyActivity.this));
                                    } else if (monitorPointBean.getName().contains("动力设备")) {
                                        mapMarker = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), position), BitmapFactory.decodeResource(getResources(), R.drawable.dl_sb), ZMapUtil.getRectF2(ErWeiEnergyActivity.this));
                                    } else if (monitorPointBean.getName().contains("电梯照明设备")) {
                                        mapMarker = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), position), BitmapFactory.decodeResource(getResources(), R.drawable.dtzm_sb), ZMapUtil.getRectF2(ErWeiEnergyActivity.this));
                                    } else if (monitorPointBean.getName().contains("电梯井网关设备")) {
                                        mapMarker = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), position), BitmapFactory.decodeResource(getResources(), R.drawable.dtjw_sb), ZMapUtil.getRectF2(ErWeiEnergyActivity.this));
                                    } else if (monitorPointBean.getName().contains("大厅照明设备")) {
                                        mapMarker = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), position), BitmapFactory.decodeResource(getResources(), R.drawable.dtzm), ZMapUtil.getRectF2(ErWeiEnergyActivity.this));
                                    } else if (monitorPointBean.getName().contains("空调设备")) {
                                        mapMarker = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), position), BitmapFactory.decodeResource(getResources(), R.drawable.kt), ZMapUtil.getRectF2(ErWeiEnergyActivity.this));
                                    } else {
                                        mapMarker = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), position), BitmapFactory.decodeResource(getResources(), R.drawable.zmzb), ZMapUtil.getRectF2(ErWeiEnergyActivity.this));
                                    }
                                    // A tap behaves as for a loaded icon, but the click image is
                                    // always the kt drawable.
                                    mapMarker.setOnClickListener(new MapMarker.OnMarkerClickListener() {
                                        @Override
                                        public void onClick(MapMarker marker) {
                                            Popup(monitorPointBean.getPointid() + "");
                                        }
                                    }, BitmapFactory.decodeResource(getResources(), R.drawable.kt));
                                    // Added and pushed to the map by the same scale rule as a
                                    // loaded icon.
                                    floorMarkers.add(mapMarker);
                                    if (floorMapView.getLMap().getMapScale() > 50) {
                                        loadmaputil.getMarkers().addAll(floorMarkers);
                                        floorMapView.getLMap().refreshMapMarkersAsync(floorMarkers);
                                    }


                                }
                            });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取点位图标
     */
    private void getIcon(String mid, final String datakey) {
        // The text content is datakey followed by mid, so floor "100011" with mid "5" gives
        // "1000115"; together with the user code it becomes the secret field through toDesString.
        RequestBean requestBean = new RequestBean("CHANGEME");
        requestBean.setContent(datakey + mid, UserUtils.getUserCode(getContext()));
        String url = URLUtil.rootURL + "zhuantitu/app/point_list";
        FormBody requestBody = new FormBody.Builder()
                .add("secret", requestBean.toDesString())
                .add("floorid", datakey)
                .add("mid", mid + "")
                .build();
        HttpManager.getInstance().post(url, requestBody, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, String result) {

                ErEnergyIconBeen icons = JSON.parseObject(result, ErEnergyIconBeen.class);
                // Stored whatever the status, so a later floor switch reads this list as well.
                iconsByFloor.put(datakey, icons);
                // Markers are drawn at once only when the reply is for the floor on screen: with
                // floorIndex 1, a reply for "100011" is drawn and a reply for "100012" waits until
                // the user switches to that floor.
                if (icons.getStatus().equals("true") && datakey.equals("10001" + floorIndex)) {
                    addfloorMarks(datakey);
                }

            }
        });


    }

    private void initView() {
        // Reads three extras: MAP_MID, MAP_2D_ID, which must be an integer or parseInt throws, and
        // MAP_PATH.
        mid = getIntent().getStringExtra("MAP_MID");
        btn_left = findViewById(R.id.btn_left);
        carparkid = Integer.parseInt(getIntent().getStringExtra("MAP_2D_ID"));
        Filepath = getIntent().getStringExtra("MAP_PATH");
        locationButton = findViewById(R.id.location);
        locationButton.setOnClickListener(this);
        tu_li = findViewById(R.id.tu_li);
        button12 = findViewById(R.id.button12);
        button12.setOnClickListener(this);
        search = findViewById(R.id.search);
        ViewZoomOut = findViewById(R.id.zoom_out);
        ViewZoomIn = findViewById(R.id.zoom_in);
        btn_shang = findViewById(R.id.btn_shang);
        btn_xia = findViewById(R.id.btn_xia);
        floorMapView = findViewById(R.id.floorMapView);
        mWaveLoadingView = findViewById(R.id.waveLoading);
        touchSlideView = findViewById(R.id.touchSlideView);
        floor_list = findViewById(R.id.floor_list);
        rl_lou = findViewById(R.id.rl_lou);

        btn_shang.setOnClickListener(this);
        btn_xia.setOnClickListener(this);
        ViewZoomOut.setOnClickListener(this);
        ViewZoomIn.setOnClickListener(this);
        floorMapView.getLMap().setOnMapClickListener(this);
        btn_left.setOnClickListener(this);
        // Hides the map view's own floor and zoom controls, since this screen supplies its own
        // floor list and buttons.
        floorMapView.getFloorView().setVisibility(View.GONE);
        floorMapView.getLMap().showZoomView(false, null, null, null, null);
        floorMapView.getLMap().showProgressAsync(false);
        floorMapView.getLMap().showMeasure(true, 0, 0);
        // Both polygon listeners are handed over together, and each one checks the map scale
        // before it acts.
        loadmaputil = new LoadMapDataUtil(loadMapDataListener, floorMapView, modelClickListener, carberthListener, true);
        CarParkDataList.SinglePark singlePark = new CarParkDataList.SinglePark();
        singlePark.carparkid = carparkid;
        // A static field, so it is shared by every LoadMapDataUtil; it is assigned before showMap
        // starts the load.
        LoadMapDataUtil.mapFilePath = Filepath;
        // With carparkid 7 the two key strings are "ALL,7" and "ALL,7,710".
        loadmaputil.showMap(singlePark, "ALL," + carparkid, "ALL," + carparkid + "," + carparkid + "10");

        tu_li.setOnClickListener(this);

        // Registers this activity for the enlarge and narrow callbacks.
        loadmaputil.setCallBack(this);
        search.setOnClickListener(this);


    }

    /**
     * markerSet 0 shows the four fixed markers, and any other value shows the current floor's
     * markers; either way the loader's list is replaced before the refresh.
     */
    private void tianjiao(int markerSet) {

        if (markerSet == 0) {
            loadmaputil.getMarkers().clear();
            loadmaputil.getMarkers().add(mapMarker);
            loadmaputil.getMarkers().add(mapMarker1);
            loadmaputil.getMarkers().add(mapMarker2);
            loadmaputil.getMarkers().add(mapMarker3);
            loadmaputil.getMarkers().addAll(loadmaputil.getMarkers());
        } else {
            loadmaputil.getMarkers().clear();
            // If no icon of this floor has loaded yet, the list is empty and no floor markers are
            // shown.
            loadmaputil.getMarkers().addAll(floorMarkers);
        }

        loadmaputil.refreshMarkers();
    }

    @Override
    public void enlarge(String s) {
        // Switches to the current floor's markers.
        tianjiao(1);
    }

    /**
     * 定位失败的方法，隐藏定位的进度
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void errorLocation(ArrayList<Integer> errorCodes) {
        // Location is stopped on every error report, whether or not the user asked for it.
        MixLocation.getInstance().stopMixLocation();
        if (errorCodes != null) {
            locationButton.hideProgress();
            // The toast appears only when the location button started the request; otherwise the
            // error just hides the progress.
            if (isLocation) {
                isLocation = false;
                ToastUtil.showShort(getContext(), "定位失败");
            }
        }
    }

    /**
     * 定位成功的方法，隐藏定位的进度
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getLocation(MixLocation.MixLocationResult result) {
        MixLocation.getInstance().stopMixLocation();
        if (result != null) {
            // Stored even before the map has fully loaded, so search results still receive the
            // latest fix.
            locLanlat[0] = result.longitude;
            locLanlat[1] = result.latitude;
            // Until the whole map has loaded, nothing more happens, and a button-started request
            // keeps showing progress until a later fix or error.
            if (isLoadMapFinish) {
                // The school check and the animation use GeoUtil.latlon, not the fields of result.
                if (Utils.getInstance().isInSchool(GeoUtil.latlon)) {
                    if (isLocation) {
                        locationButton.hideProgress();
                        isLocation = false;
                        floorMapView.getLMap().animateToLonlat(GeoUtil.latlon);
                    }
                    // Handed to the loader for every fix inside the school, whether or not the
                    // button started it.
                    loadmaputil.getGPS(result);
                } else {
                    if (isLocation) {
                        locationButton.hideProgress();
                        isLocation = false;
                        ToastUtil.showShort(getContext(), "您当前不在学校范围内");
                    }
                }
            }
        }
    }

    @Override
    public void narrow(String s) {
        // Switches back to the four fixed markers.
        tianjiao(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 100 from the search screen opens the results panel; any other code
        // leaves the panel as it is.
        if (resultCode == 100) {
            List list = (List) data.getSerializableExtra("SearchBeans");
            touchSlideView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The panel is capped at the map's measured height minus 80dp and opens with 80dp of
            // content showing.
            touchSlideView.setMaxHeight(floorMapView.getMeasuredHeight() - DensityUtil.dip2px(getContext(), 80));
            SearchResultFragment searchResultFragment = new SearchResultFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("SearchBeans", (Serializable) list);
            // Passes the last fix as longitude and latitude, or zeros if no fix has arrived yet.
            bundle.putDoubleArray("bdLocation", locLanlat);
            searchResultFragment.setArguments(bundle);
            touchSlideView.setContentView((FragmentActivity) context, searchResultFragment);
            touchSlideView.setContentViewHeight(DensityUtil.dip2px(getContext(), 80));
            if (list.size() != 0) {

            }
        }


    }

    /**
     * 点击事件的处理
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.btn_xia) {//下一层
            // floorIndex stays within 0 .. floor count − 1. This branch raises it by one, the
            // next lowers it, and neither moves past the ends.
            if (floorIndex < loadmaputil.getDataInfoList().size() - 1) {
                floorIndex++;
                addfloorMarks("10001" + floorIndex);
                floor_list.smoothScrollToPositionFromTop(floorIndex, 50);
                // Redraws the list so that convert moves the highlight to the new floorIndex.
                adapter.notifyDataSetChanged();
                // Switches the map to the new floor's data after its markers have been requested.
                loadmaputil.onChangeDataKeys(loadmaputil.getDataInfoList().get(floorIndex).dataKeys);
            }
        } else if (vId == R.id.btn_shang) {//上一层
            if (floorIndex > 0) {
                floorIndex--;
                addfloorMarks("10001" + floorIndex);
                // The same steps as going down a floor, with the data keys changed before the list
                // is scrolled.
                loadmaputil.onChangeDataKeys(loadmaputil.getDataInfoList().get(floorIndex).dataKeys);
                floor_list.smoothScrollToPositionFromTop(floorIndex, 50);
                adapter.notifyDataSetChanged();

            }
        } else if (vId == R.id.tu_li) {
            try {

                // Looked up by name at run time, so this screen still opens when that module is
                // absent, and the toast reports the absence instead.
                Class legendClass = Class.forName("com.zalmevex.school.thematic.map.activity.MonitorLegendActivity");

                Intent intent = new Intent(getContext(), legendClass);
                // The legend screen receives mid under the key ID.
                intent.putExtra("ID", mid);

                startActivity(intent);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                ToastUtil.showShort(getContext(), "专题图模块不存在");
            }
        } else if (vId == R.id.zoom_in) {
            floorMapView.getLMap().animateZoomOut();
        } else if (vId == R.id.zoom_out) {
            floorMapView.getLMap().animateZoomIn();
        } else if (vId == R.id.button12) {
            finish();
        } else if (vId == R.id.btn_left) {
            finish();
        } else if (vId == R.id.location) {
            // Marks the request as started by the user, so getLocation and errorLocation hide the
            // progress and may show a toast; results reach those methods through EventBus only
            // while the activity is resumed.
            isLocation = true;
            locationButton.showProgress();
            MixLocation.getInstance().startMixLocation();
        } else if (vId == R.id.search) {
            touchSlideView.removeContentView((FragmentActivity) context);
            // A height of 1 collapses the panel, and requestLayout applies the new height.
            touchSlideView.getLayoutParams().height = 1;
            touchSlideView.requestLayout();
            // Request code 0; the search outcome comes back in onActivityResult.
            startActivityForResult(new Intent(getContext(), MapSearchActivity.class).putExtra("zoneid", carparkid + ""), 0);
        }
    }

    @Override
    public void onClick(MapController controller, float sx[], float sy[], double worldpoint[]) {
        // A tap on the map closes the panel the same way the search button does.
        touchSlideView.removeContentView((FragmentActivity) context);
        touchSlideView.getLayoutParams().height = 1;
        touchSlideView.requestLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.er_wei_energy_activity);
        // Assigned before initView, so the listeners and fragments that later cast it to
        // FragmentActivity can use it.
        context = this;
        initView();
    }

    /**
     * 停止定位，注销定位注册
     */
    @Override
    public void onPause() {
        try {
            // Unregistering here means location events reach this activity only while it is in the
            // foreground; any exception is logged rather than thrown.
            EventBus.getDefault().unregister(this);
            MixLocation.getInstance().stopMixLocation();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // EventBus throws if this subscriber is already registered, and the catch logs that
            // instead of crashing.
            EventBus.getDefault().register(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();
    }

    /**
     * Runs once the whole map has loaded. It shows the floor list, loads floor 0's markers, and
     * fills the list with the floor names in getDataInfoList order, so list positions equal
     * floorIndex values.
     */
    public void showAllFloor() {
        rl_lou.setVisibility(View.VISIBLE);
        // Loads floor 0's markers, which matches floorIndex's starting value.
        addfloorMarks("100010");
        List<String> datas = new ArrayList<>();
        for (int i = 0; (i < loadmaputil.getDataInfoList().size()); i++) {
            datas.add(loadmaputil.getDataInfoList().get(i).name);
        }
        adapter = new ListItemAdapter<String>(context, R.layout.item_new_map_floor, datas) {

            @Override
            protected void convert(ViewHolder holder, String floorName) {
                // Only the row at floorIndex is highlighted, so floorIndex must be updated before
                // notifyDataSetChanged.
                if (holder.getPosition() == floorIndex) {
                    holder.setText(R.id.floor_name, floorName);
                    holder.setVisible(R.id.iv1, true);
                    holder.setVisible(R.id.iv2, true);
                    holder.setTextColor(R.id.floor_name, context.getResources().getColor(R.color.colorPrimary));
                } else {
                    holder.setText(R.id.floor_name, floorName);
                    holder.setVisible(R.id.iv1, false);
                    holder.setVisible(R.id.iv2, false);
                    holder.setTextColor(R.id.floor_name, context.getResources().getColor(R.color.hui96));
                }
            }
        };
        floor_list.setAdapter(adapter);
        floor_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Switches the map's data to the tapped floor before floorIndex and the markers
                // follow.
                loadmaputil.onChangeDataKeys(loadmaputil.getDataInfoList().get(position).dataKeys);
                // Keeps floorIndex in step with the list, so the up/down buttons continue from the
                // floor that was tapped.
                floorIndex = position;
                adapter.notifyDataSetChanged();
                addfloorMarks("10001" + position);
            }
        });
    }
}
