/*
 * Activity that shows a zone's floor map in one of two modes, chosen by the "isNaviga" intent
 * extra. In picking mode, a tap on the map places a single start or end marker, and the confirm
 * button posts a LocationBean on EventBus and then finishes. In navigation mode, once
 * LoadMapDataUtil reports the whole map loaded, a route is searched between the NavigationBean's
 * start and end and drawn with markers. Map-loading callbacks and location stop requests pass
 * through the handler field as numbered messages. Location results arrive through EventBus
 * subscribers that are registered only between onResume and onPause.
 */
package com.zalmevex.school.map.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.github.lorsavan.libs.IconView;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.statusView.StatusController;
import com.zalmevex.library.touchslide.DensityUtil;
import com.zalmevex.mapview.cobject.MapController;
import com.zalmevex.mapview.cobject.MapLabel;
import com.zalmevex.mapview.cobject.MapLine;
import com.zalmevex.mapview.cobject.MapMarker;
import com.zalmevex.mapview.cobject.MapPolygon;
import com.zalmevex.mapview.data.CarParkDataList;
import com.zalmevex.mapview.views.FloorMapView2;
import com.zalmevex.mixlocation.MixLocation;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.LocationBean;
import com.zalmevex.school.map.bean.NavigationBean;
import com.zalmevex.school.map.utils.LoadMapDataUtil;
import com.zalmevex.school.map.utils.Utils;
import com.zalmevex.school.map.utils.ZMapUtil;
import com.zalmevex.school.map.view.LocationButton;
import com.zalmevex.school.map.view.WaveLoadingView;
import com.zalmevex.school.map.viewInterface.Data2DInterface;
import com.zalmevex.zutils.CarParkGuidUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Data2DInterface is answered with the activity itself as both Activity and Context, and with the
 * handler field as the Handler.
 */
public class ChooseLocationActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, MapController.OnClickListener, MapPolygon.OnClickListener, LoadMapDataUtil.LoadMapDataListener, Data2DInterface {

    private ArrayList<MapLabel> labels = new ArrayList<>();
    /**
     * Route markers are kept in fields so that refreshFloorItems can take the previous route's
     * markers out of the shared marker list before adding new ones.
     */
    private MapMarker locationMarker, startMaker, endMaker, carMaker, personMaker;//设置头尾标点
    private TextView tv_titile, locationName;
    private IconView walk_img;
    private IconView drive_img;
    private Bitmap compassBitmap;
    private ProgressDialog dialog;
    private boolean isNavigation, isStart;
    private LoadMapDataUtil loadMapUtil;
    private CarParkGuidUtil guidUtil;
    /**
     * Both arrays are ordered {longitude, latitude}. They are only filled in navigation mode, or
     * replaced with the school gate by startRoad.
     */
    private double[] startLonlat = null, endLonlat = null;
    /**
     * Becomes true in onLoadMapFirstEnd. After that, progress messages stop updating the wave view
     * and location results are acted on.
     */
    private boolean isLoadMapFristFinish;

    private FloorMapView2 floorMapView;
    private View map3dButton, navigation, ViewZoomOut, ViewZoomIn;
    private TextView ViewFloor;
    private FloorMapView2.FloorItemsManager floorItemsManager;
    private ListView floorListView;
    /**
     * One-based: setFloor stores the list index plus one.
     */
    private int nowFloor = 1;//楼层。
    private TextView back;
    private String zoneId;
    private View chooseLocationBar;
    /**
     * Set from the last map tap in picking mode. The confirm button passes lanlon[1] before
     * lanlon[0] to LocationBean.
     */
    private double[] lanlon;
    private Button setLocation;
    private LocationButton btnLocation;
    /**
     * Filled by getLonLat as {longitude, latitude}, the order isInSchool and animateToLonlat
     * receive here.
     */
    private double[] locLanlat = new double[2];
    private boolean isLocation;
    private double[] locLatlon;
    private NavigationBean navigationBean;
    private RelativeLayout titleLayout;
    private WaveLoadingView mWaveLoadingView;

    /**
     * No status controller is provided, so callers of this interface method receive null.
     */
    @Override
    public StatusController getStatusController() {
        return null;
    }

    @Override
    public Activity getActivity() {
        return ChooseLocationActivity.this;
    }

    @Override
    public Context getContext() {
        return ChooseLocationActivity.this;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * 数据变化中。
     */
    @Override
    public void onDataKeysChangeStart() {

    }

    /**
     * 数据变化了
     *
     * @param dataKeys
     */
    @Override
    public void onDataKeysChangeEnd(String dataKeys) {

    }

    /**
     * Set in onLoadMapEnd. Until then the floor list and the location button only show a toast.
     */
    private boolean isLoadEnd = false;


    /**
     * The zone id must parse as an int, otherwise Integer.parseInt throws. For zoneId "7" the two
     * key strings become "ALL,7" and "ALL,7,710".
     */
    private void initMapData() {
        loadMapUtil = new LoadMapDataUtil(ChooseLocationActivity.this, floorMapView, this, true);
        CarParkDataList.SinglePark singleCarpark = new CarParkDataList.SinglePark();
        singleCarpark.carparkid = Integer.parseInt(zoneId);
        loadMapUtil.showMap(singleCarpark, "ALL," + zoneId, "ALL," + zoneId + "," + zoneId + "10");

    }

    /**
     * Must run before initData, which touches titleLayout, setLocation and floorMapView. The
     * progress dialog is created first so later code can show it.
     */
    public void initView(View view) {
        createNavigationDialog();
        tv_titile = findViewById(R.id.tv_titile);
        walk_img = findViewById(R.id.walk_img);
        drive_img = findViewById(R.id.drive_img);
        back = findViewById(R.id.black_tv);
        titleLayout = findViewById(R.id.titleLayout);
        mWaveLoadingView = findViewById(R.id.waveLoading);
        map3dButton = findViewById(R.id.map3d);
        navigation = findViewById(R.id.navigation);
        ViewZoomOut = findViewById(R.id.zoom_out);
        ViewZoomIn = findViewById(R.id.zoom_in);
        ViewFloor = findViewById(R.id.floor);
        floorListView = findViewById(R.id.floor_listview);
        btnLocation = findViewById(R.id.location);
        map3dButton.setVisibility(View.GONE);
        navigation.setVisibility(View.GONE);
        ChooseSetTitle("地图选点");
        walk_img.setOnClickListener(this);
        back.setOnClickListener(this);
        drive_img.setOnClickListener(this);
        floorMapView = findViewById(R.id.floorMapView);
        floorItemsManager = floorMapView.getFloorItemManager();
        // Inflated without a parent, so match-parent layout params are set by hand before the bar
        // is added over the map in framelayout.
        chooseLocationBar = View.inflate(getContext(), R.layout.map_choose_location, null);
        chooseLocationBar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        locationName = chooseLocationBar.findViewById(R.id.title);
        setLocation = chooseLocationBar.findViewById(R.id.yesBtn);
        ((RelativeLayout) findViewById(R.id.framelayout)).addView(chooseLocationBar);
        // The confirm button relies on lanlon having been set by a map tap. Finishing right after
        // posting returns the caller to its screen with the chosen point.
        chooseLocationBar.findViewById(R.id.yesBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//设置起点或终点
                if (isStart) {
                    EventBus.getDefault().post(new LocationBean("起点", lanlon[1], lanlon[0], isStart));
                } else {
                    EventBus.getDefault().post(new LocationBean("终点", lanlon[1], lanlon[0], isStart));
                }
                finish();
            }
        });


        btnLocation.hideProgress();
        btnLocation.setOnClickListener(this);
        ViewFloor.setOnClickListener(this);//全部楼层
        floorListView.setOnItemClickListener(this);
        ViewZoomIn.setOnClickListener(this);
        ViewZoomOut.setOnClickListener(this);
        // The map's built-in floor view is hidden, because floors are switched through ViewFloor
        // and floorListView instead.
        floorMapView.getFloorView().setVisibility(View.GONE);
        // The bitmap is loaded by resource name and passed as both compass images.
        compassBitmap = Utils.getInstance().stringToBitMap("zhinanzhen", "drawable", getActivity());
        floorMapView.getLMap().showCompass(true, compassBitmap, compassBitmap, 15, 15);
        floorMapView.getLMap().showZoomView(false, null, null, null, null);
        // Map taps are routed to onClick(MapController, ...), which places the picked marker.
        floorMapView.getLMap().setOnMapClickListener(this);
    }

    private void ChooseSetTitle(String title) {//设置title
        tv_titile.setText(title);
    }

    /**
     * Reads the intent extras, then starts map loading and builds the route helper. In navigation
     * mode the intent must carry a NavigationBean, and its start and end are copied as {lon, lat}.
     * In picking mode the title bar is shown and the confirm button is labelled for a start or an
     * end point. Always returns null.
     */
    public BasePresenter initData() {
        Intent intent = getIntent();
        zoneId = intent.getStringExtra("zoneId");
        isNavigation = intent.getBooleanExtra("isNaviga", false);
        if (isNavigation) {
            ChooseSetTitle("地图导航");
            navigationBean = (NavigationBean) intent.getSerializableExtra("NavigationBean");
            isCarNagrtive = navigationBean.isCarNagrtive();
            startLonlat = new double[]{navigationBean.getStartLocation().getLon(), navigationBean.getStartLocation().getLat()};
            endLonlat = new double[]{navigationBean.getEndLocation().getLon(), navigationBean.getEndLocation().getLat()};
        } else {
            titleLayout.setVisibility(View.VISIBLE);
            isStart = intent.getBooleanExtra("isStart", false);
            if (isStart) {
                setLocation.setText("设为起点");
            } else {
                setLocation.setText("设为终点");
            }
        }
        initMapData();
        setNavigationUtil();
        return null;
    }

    /**
     * The route helper shares floorMapView and the zone with the map. When a search ends it
     * dismisses the planning dialog, then either redraws the route markers or toasts a failure.
     */
    private void setNavigationUtil() {
        // 导航
        guidUtil = new CarParkGuidUtil(ChooseLocationActivity.this, new CarParkGuidUtil.GuidRoadListener() {
            @Override
            public void onGuidEndSelected() {

            }

            @Override
            public void onSearchRoadEnd(boolean isSuccess) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (isSuccess) {
                    refreshFloorItems();
                } else {
                    ToastUtil.showShort(getContext(), "导航失败!");
                }
            }

        }, floorMapView, zoneId);
    }

    /**
     * Spinner dialog that an outside touch cannot cancel. It is shown by startRoad and by handler
     * message 2, and dismissed in onSearchRoadEnd.
     */
    private void createNavigationDialog() {
        dialog = new ProgressDialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("路径规划中...");
    }


    /**
     * Dispatches clicks by view id. Choosing drive or walk stores the travel mode and then runs a
     * fresh route search.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.drive_img) {//切换导航方式 汽车或人
            setNavigationTitle(true);
            startRoad();
        } else if (viewId == R.id.walk_img) {
            setNavigationTitle(false);
            startRoad();
        } else if (viewId == R.id.black_tv) {
            finish();
        } else if (viewId == R.id.zoom_in) {
            floorMapView.getLMap().animateZoomOut();
        } else if (viewId == R.id.zoom_out) {
            floorMapView.getLMap().animateZoomIn();
        } else if (viewId == R.id.floor) {
            // The floor list is built from getDataInfoList, so it is offered only after the whole
            // map has loaded.
            if (isLoadEnd) {
                showAllFloor();
            } else {
                ToastUtil.showShort(getContext(), "地图未加载完毕，请稍等!");
            }
        }else if (viewId == R.id.location) {
            // The button shows progress until getLocation or errorLocation hides it.
            if (isLoadEnd) {
                MixLocation.getInstance().startMixLocation();
                btnLocation.showProgress();
            } else {
                ToastUtil.showShort(getContext(), "地图正在初始化");
            }
        }


    }

    /**
     * The chosen mode's button becomes unclickable and coloured navigation_color, while the other
     * stays clickable in white. Passing true leaves only walk clickable, so tapping the active
     * mode again does nothing. The flag it stores decides whether refreshFloorItems draws the car
     * marker or the walker marker.
     */
    private void setNavigationTitle(boolean isCarProvider) {
        walk_img.setClickable(isCarProvider);
        drive_img.setClickable(!isCarProvider);
        if (isCarProvider) {
            drive_img.setTextColor(getResources().getColor(R.color.navigation_color));
            walk_img.setTextColor(getResources().getColor(R.color.white));
        } else {
            drive_img.setTextColor(getResources().getColor(R.color.white));
            walk_img.setTextColor(getResources().getColor(R.color.navigation_color));
        }
        isCarNagrtive = isCarProvider;
    }

    /**
     * Any endpoint that isInSchool rejects is replaced by the school gate, with the gate's two
     * values swapped. A gate {a, b} becomes {b, a}, so both endpoints end up in the same order.
     * Both endpoints are searched with the same key, "ALL,<zone>,<zone>10".
     */
    public void startRoad() {
        if (!Utils.getInstance().isInSchool(startLonlat)) {
            startLonlat = Utils.getInstance().getSchoolGateLocation();
            startLonlat = new double[]{startLonlat[1], startLonlat[0]};
            ToastUtil.showShort(getContext(), "您不在学校范围内，起点默认为校门口");
        }
        if (!Utils.getInstance().isInSchool(endLonlat)) {
            endLonlat = Utils.getInstance().getSchoolGateLocation();
            endLonlat = new double[]{endLonlat[1], endLonlat[0]};
            ToastUtil.showShort(getContext(), "您不在学校范围内，终点点默认为校门口");
        }
        // Clears the previous route's items before the new search, so each route starts from an
        // empty manager; the planning dialog shows until onSearchRoadEnd.
        floorItemsManager.clear();
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }

        guidUtil.startSearchRoad("ALL," + zoneId + "," + zoneId + "10", startLonlat, "ALL," + zoneId + "," + zoneId + "10", endLonlat);
    }

    /**
     * Runs after a successful search. It drops the last route's markers from the shared list,
     * converts startLonlat and endLonlat to world coordinates, adds new start and end markers plus
     * one traveller marker at the start, then pushes the markers and the floorItemsManager lines
     * to the map.
     */
    private void refreshFloorItems() {

        // remove is guarded by contains, so the first call, when these fields are still null,
        // leaves the list unchanged.
        if (loadMapUtil.getMarkers().contains(startMaker)) {
            loadMapUtil.getMarkers().remove(startMaker);
        }

        if (loadMapUtil.getMarkers().contains(endMaker)) {
            loadMapUtil.getMarkers().remove(endMaker);
        }
        if (loadMapUtil.getMarkers().contains(carMaker)) {
            loadMapUtil.getMarkers().remove(carMaker);
        }
        if (loadMapUtil.getMarkers().contains(personMaker)) {
            loadMapUtil.getMarkers().remove(personMaker);
        }
        // These are the lines floorItemsManager holds at this point; startRoad cleared the manager
        // before the search began.
        ArrayList<MapLine> lines = floorItemsManager.getLines();
        if (labels != null && labels.size() > 0) {
            labels.addAll(labels);
        }
        float[] startDot = new float[2];
        float[] endDot = new float[2];

        floorMapView.getLMap().getMapCalculator().transformMapToWorld2f(startLonlat, startDot);
        floorMapView.getLMap().getMapCalculator().transformMapToWorld2f(endLonlat, endDot);
        RectF rectF = ZMapUtil.pointRectF(getActivity(), 15, 20, 15, 20);
        // The traveller marker uses a smaller rectangle than the start and end markers.
        RectF travellerRectF = ZMapUtil.pointRectF(getActivity(), 10, 10, 10, 10);
        startMaker = new MapMarker(startDot, Utils.getInstance().stringToBitMap("qidian", "drawable", getActivity()), rectF);
        endMaker = new MapMarker(endDot, Utils.getInstance().stringToBitMap("zhongdian", "drawable", getActivity()), rectF);
        //设置起点和终点
        loadMapUtil.getMarkers().add(startMaker);
        loadMapUtil.getMarkers().add(endMaker);

        // Exactly one traveller marker is added, chosen by isCarNagrtive: car when true, walker
        // when false. It is placed at the start point.
        if (isCarNagrtive) {
            drive_img.setTextColor(getResources().getColor(R.color.white));
            walk_img.setTextColor(getResources().getColor(R.color.navigation_color));
            carMaker = new MapMarker(startDot, Utils.getInstance().stringToBitMap("che", "drawable", getActivity()), travellerRectF);
            loadMapUtil.getMarkers().add(carMaker);
        } else {
            drive_img.setTextColor(getResources().getColor(R.color.navigation_color));
            walk_img.setTextColor(getResources().getColor(R.color.white));
            personMaker = new MapMarker(startDot, Utils.getInstance().stringToBitMap("xingren", "drawable", getActivity()), travellerRectF);
            loadMapUtil.getMarkers().add(personMaker);
        }

        // Markers and lines are refreshed separately and asynchronously on the map.
        floorMapView.getLMap().refreshMapMarkersAsync(loadMapUtil.getMarkers());
        floorMapView.getLMap().refreshMapLinesAsync(lines);

    }

    /**
     * 点击地图时，在点击处放置起点或终点标记。
     *
     * @param mapController
     * @param startDot
     * @param endDot
     * @param lanlat
     */
    @Override
    public void onClick(MapController mapController, float[] startDot, float[] endDot, double[] lanlat) {
        // Taps are ignored in navigation mode, so the route markers cannot be replaced by picking.
        if (isNavigation) {
            return;
        }
        // Clearing the whole shared list means only one picked marker shows at a time. It also
        // removes any GPS location marker.
        loadMapUtil.getMarkers().clear();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;  // 屏幕密度
        // The marker bounds are 25 by 28 dp on each side of the point, scaled by screen density.
        // At density 2 this gives (-50, -56, 50, 56) pixels.
        RectF rectF = new RectF(-25 * density, -28 * density, 25 * density, 28 * density);
        // The coordinate is kept for the confirm button, and the marker is drawn at endDot.
        lanlon = lanlat;
        if (isStart) {
            MapMarker startMaker = new MapMarker(endDot, BitmapFactory.decodeResource(getResources(), R.drawable.qidian), rectF);
            loadMapUtil.getMarkers().add(startMaker);
            floorMapView.getLMap().refreshMapMarkersAsync(loadMapUtil.getMarkers());
            chooseLocationBar.setVisibility(View.VISIBLE);
        } else {
            MapMarker endMaker = new MapMarker(endDot, BitmapFactory.decodeResource(getResources(), R.drawable.zhongdian), rectF);
            loadMapUtil.getMarkers().add(endMaker);
            floorMapView.getLMap().refreshMapMarkersAsync(loadMapUtil.getMarkers());
            chooseLocationBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Polygon taps have no effect here.
     */
    @Override
    public void onClick(MapPolygon polygon, float[] startDot, float[] endDot, double[] lonlat) {

    }

    /**
     * Called from the floor list. For list index 1 the label becomes "2F".
     */
    @Override
    public void setFloor(int floor) {
        ListHide(floorListView);
        nowFloor = floor + 1;
        ViewFloor.setText(nowFloor + "F");
    }

    /**
     * Swaps the floor label for the list and fills the list with floor names in getDataInfoList
     * order. That order lets onItemClick use the clicked position to look up the same data info
     * entry.
     */
    @Override
    public void showAllFloor() {
        ViewFloor.setVisibility(View.GONE);
        floorListView.setVisibility(View.VISIBLE);
        List<String> floors = new ArrayList<>();
        for (int i = 0; i < loadMapUtil.getDataInfoList().size(); i++) {
            floors.add(loadMapUtil.getDataInfoList().get(i).name);
        }
        ListItemAdapter<String> floorAdapter = new ListItemAdapter<String>(getContext(), R.layout.floor_list_item, floors) {
            @Override
            protected void convert(ViewHolder holder, String item) {
                holder.setText(R.id.floor_name, item);
            }
        };
        floorListView.setAdapter(floorAdapter);
        ListShow(floorListView);
    }

    /**
     * Shrinks the list's height from 250 dp to 40 dp over one second. Only when the animation ends
     * is the list hidden and the floor label shown again.
     */
    private void ListHide(final ListView listView) {
        ValueAnimator va = ValueAnimator.ofInt(DensityUtil.dip2px(getContext(), 250),
                DensityUtil.dip2px(getContext(), 40));
        va.setDuration(1000);
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ViewFloor.setVisibility(View.VISIBLE);
                floorListView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();
                // Each frame writes the animated height into the existing layout params, and
                // requestLayout makes the new height take effect.
                listView.getLayoutParams().height = currentValue;
                listView.requestLayout();
            }
        });
        va.start();
    }

    /**
     * 平滑显示
     */
    private void ListShow(final ListView listView) {
        // Grows the list from zero height to 250 dp over one second. It has no end listener, so
        // the list keeps that height once the animation finishes.
        ValueAnimator va = ValueAnimator.ofInt(0, DensityUtil.dip2px(getContext(), 250));
        va.setDuration(1000);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();
                listView.getLayoutParams().height = currentValue;
                listView.requestLayout();
            }
        });
        va.start();
    }

    /**
     * list的选项监听
     *
     * @param adapterView
     * @param view
     * @param i
     * @param l
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes getDataInfoList directly, matching the order in which showAllFloor
        // built the adapter.
        int id = adapterView.getId();
        if (id == R.id.floor_listview) {
            setFloor(i);
            loadMapUtil.onChangeDataKeys(loadMapUtil.getDataInfoList().get(i).dataKeys);
        }
    }

    /**
     * 地图加载监听器
     */
    @Override
    public void onLoadMapStart() {

    }

    /**
     * Posts message 2 carrying initInfo. The flag also stops onProgress from queuing further
     * progress messages.
     */
    @Override
    public void onLoadMapFirstEnd(LoadMapDataUtil.InitInfo initInfo) {
        isLoadMapFristFinish = true;
        handler.sendMessage(handler.obtainMessage(2, initInfo));
    }

    @Override
    public void onLoadMapEnd() {
        // In navigation mode the route search starts as soon as the whole map is loaded. isLoadEnd
        // is set only after that call.
        if (isNavigation) {
            startRoad();
        }
        isLoadEnd = true;
    }

    @Override
    public void onProgress(int progress) {
        // The progress value travels in arg1 of message 1.
        if (!isLoadMapFristFinish)
            handler.sendMessage(handler.obtainMessage(1, progress, 0));
    }

    /**
     * Switches the map to the data keys of a located floor and shows that floor's name on the
     * floor label.
     */
    private void setChangeData(String dataKeys) {
        loadMapUtil.onChangeDataKeys(dataKeys);
        ViewFloor.setText(loadMapUtil.getFloorInfo(dataKeys).name);
    }


    /**
     * True for a car route, false for walking. It is set from NavigationBean or by the mode
     * buttons.
     */
    private boolean isCarNagrtive = false;

    /**
     * Built without an explicit Looper, so it uses the looper of the thread creating the activity.
     * What refers to it: 1 updates load progress, 2 finishes the first load and centres the map, 3
     * stops MixLocation.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Checked again because a progress message queued before the first load ended
                    // can still arrive after message 2.
                    if (!isLoadMapFristFinish) {
                        mWaveLoadingView.setPercent(msg.arg1);
                    }
                    break;
                case 2://地图加载完毕
                    // In navigation mode the planning dialog appears right away, since the route
                    // search follows the full load.
                    if (isNavigation && dialog != null && !dialog.isShowing()) {
                        dialog.show();
                    }
                    mWaveLoadingView.setVisibility(View.GONE);
                    LoadMapDataUtil.InitInfo initInfo = (LoadMapDataUtil.InitInfo) msg.obj;
                    // The initial scale and centre come from the InitInfo that LoadMapDataUtil
                    // passed to onLoadMapFirstEnd.
                    floorMapView.getLMap().setMapScale(initInfo.scale);
                    floorMapView.getLMap().setMapCenter(initInfo.centerWorld);
                    break;
                case 3:
                    MixLocation.getInstance().stopMixLocation();
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Receives location failures as an ArrayList<Integer> event at priority 2. It cancels delivery
     * so lower-priority subscribers never see the event; EventBus allows that only in POSTING
     * mode. Location is then stopped through message 3.
     */
    @Subscribe(priority = 2, threadMode = ThreadMode.POSTING)
    public void errorLocation(ArrayList<Integer> map) {
        EventBus.getDefault().cancelEventDelivery(map);
        handler.sendEmptyMessage(3);//关闭提供器
        if (map != null) {
            btnLocation.hideProgress();
            ToastUtil.showShort(getContext(), "定位失败");
        }
    }

    /**
     * Same priority and cancellation as errorLocation. A non-null result is passed on to getLonLat
     * after location is stopped.
     */
    @Subscribe(priority = 2, threadMode = ThreadMode.POSTING)
    public void getLocation(MixLocation.MixLocationResult result) {
        EventBus.getDefault().cancelEventDelivery(result);
        handler.sendEmptyMessage(3);//关闭提供器
        if (result == null) {
            return;
        }
        getLonLat(result);
    }

    /**
     * Stores the fix as {longitude, latitude}. Only after the first map load does it either place
     * the location or toast that the user is outside the campus, and only then is the button's
     * progress hidden.
     */
    public void getLonLat(MixLocation.MixLocationResult result) {
        if (result == null) {
            ToastUtil.showShort(getContext(), "定位失败");
        } else {
            locLanlat[0] = result.longitude;
            locLanlat[1] = result.latitude;
            if (isLoadMapFristFinish) {
                if (Utils.getInstance().isInSchool(locLanlat))
                    getGPS(result);
                else
                    ToastUtil.showShort(getContext(), "您不在校园范围内!");
                btnLocation.hideProgress();
            }
        }
    }

    /**
     * Moves the map to the fix and switches floor data when the whole map is loaded and the result
     * carries a key. It then swaps the previous location marker for a new one and refreshes
     * markers and map. Any exception is printed and skipped.
     */
    private void getGPS(MixLocation.MixLocationResult result) {
        try {
            float[] locationDot = new float[2];
            floorMapView.getLMap().animateToLonlat(locLanlat);
            if (isLoadEnd && result.key != null) {
                setChangeData(result.key);
            }
            floorMapView.getLMap().getMapCalculator().transformMapToWorld2f(locLanlat, locationDot);
            if (loadMapUtil.getMarkers().contains(locationMarker)) {
                loadMapUtil.getMarkers().remove(locationMarker);
            }
            locationMarker = new MapMarker(locationDot, Utils.getInstance().stringToBitMap("gps_location", "drawable", getContext()), ZMapUtil.getRectF2(this));
            loadMapUtil.getMarkers().add(locationMarker);
            floorMapView.getLMap().refreshMapMarkersAsync(loadMapUtil.getMarkers());
            floorMapView.getLMap().refreshMapAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Registration can throw, for example if it is repeated, so the exception is caught. Pairing
     * it with onPause limits location delivery to the time the activity is in front.
     */
    @Override
    public void onResume() {
        try {
            //注册事件

            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        try {
            //注销事件

            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Only the reference is dropped. onSearchRoadEnd and message 2 both check dialog for null
     * before using it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            dialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The content view is set before initView, whose findViewById calls depend on it. initView
     * must also precede initData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = View.inflate(getContext(), R.layout.activity_choose_location, null);
        setContentView(contentView);
        initView(contentView);
        initData();
    }
}
