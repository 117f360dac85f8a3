/*
 * Shows a map of monitoring points and lets the user open each point's details or video. The map
 * is built through LoadMapDataUtil, whose listener reports progress, the first drawable frame and
 * the end of loading. Those callbacks post to the handler and set isLoadMapFristFinish and
 * isLoadEnd, which gate the floor list, the location button and point requests. Point markers come
 * from MonitorPresenter through setMonitorPoints or replaceFloorMakers, get their icons from
 * Glide, and join the loader's shared marker list before each async refresh. Location results
 * arrive on the main thread via EventBus, registered only between onResume and onPause, and are
 * drawn as one replaceable marker.
 */
package com.zalmevex.school.thematic.map.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.lorsavan.app.AppContextHolder;
import com.github.lorsavan.libs.GuideView;
import com.zalmevex.library.touchslide.DensityUtil;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.mapview.cobject.MapController;
import com.zalmevex.mapview.cobject.MapLabel;
import com.zalmevex.mapview.cobject.MapMarker;
import com.zalmevex.mapview.cobject.MapPolygon;
import com.zalmevex.mapview.data.CarParkDataList;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.mapview.views.FloorMapView2;
import com.zalmevex.mixlocation.MixLocation;
import com.zalmevex.school.map.activity.MapSearchActivity;
import com.zalmevex.school.map.bean.SearchBean;
import com.zalmevex.school.map.utils.Utils;
import com.zalmevex.school.map.utils.ZMapUtil;
import com.zalmevex.school.thematic.map.R;
import com.zalmevex.school.thematic.map.bean.MonitorPointBean;
import com.zalmevex.school.thematic.map.presenter.MonitorPresenter;
import com.zalmevex.school.thematic.map.utils.LoadMapDataUtil;
import com.zalmevex.school.map.view.LocationButton;
import com.zalmevex.school.map.view.WaveLoadingView;
import com.zalmevex.school.thematic.map.viewInterface.MonitorInterface;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 监控地图activity
 */
public class MonitorActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, MapController.OnClickListener, MapController.OnScaleListener, MonitorInterface {


    private Toolbar toolbar;
    private ImageView back;
    private View legend;
    private TextView floor;
    private View zoomIn, zoomOut, search;
    private LocationButton locationButton;
    private ListView floorList;
    private TextView monitorTitle;
    private ImageView monitorMenu;
    private FloorMapView2 floorMapView;
    /**
     * When true, tapping a point offers the device detail screen; when false, it offers the video
     * player. Read from the isShowInfo intent extra in initMap.
     */
    private boolean isShowInfo = false;


    /**
     * Zone id parsed from the MAP_2D_ID extra. It builds the loader's data keys and is passed as a
     * string to the search and mark-list screens.
     */
    private int map2dId;
    private String filePath;
    private WaveLoadingView mWaveLoadingView;
    private LinearLayout mapRoot;
    private MonitorPresenter presenter;
    private GuideView searchGuide;
    private GuideView legendGuide;
    private GuideView floorGuide;
    private GuideView locationGuide;
    private int guideIndex = 0;
    /**
     * Set only by setFloor, as the one-based position of the chosen floor list row.
     */
    private int nowFloor = 1;
    /**
     * Becomes true at the end of onLoadMapEnd, after the floor list adapter is set. Until then the
     * floor button only shows a toast, and data key or scale changes leave point markers alone.
     */
    private boolean isLoadEnd = false;
    /**
     * Markers of the current floor's points, kept so they can be taken out of the loader's shared
     * marker list when the floor or zoom changes. Markers added by setMonitorPoints are not
     * tracked here.
     */
    private ArrayList<MapMarker> mapMarkers = new ArrayList<>();
    /**
     * Last in-room flag reported by onScale; decides whether a data key change requests floor
     * points or removes them.
     */
    private boolean isInRoom = false;
    /**
     * Most recent data key from onDataKeysChangeEnd. onScale takes its last six characters as the
     * floor argument, so it must hold at least six characters before an in-room scale event after
     * loading.
     */
    private String nowDataKey = "";
    int count = 0;
    private LoadMapDataUtil loadmaputil;
    /**
     * The single position marker. getGPS removes the previous one from the loader's list before
     * adding a new one, so repeated positions never stack.
     */
    private MapMarker locationMarker;
    /**
     * Labels of the latest search results, replaced as a whole on each search result.
     */
    private ArrayList<MapLabel> mapLabels = new ArrayList<>();
    /**
     * Set when the loader reports its first drawable frame; gates the location button, location
     * handling and the progress display.
     */
    private boolean isLoadMapFristFinish = false;
    /**
     * Last position, with longitude at index 0 and latitude at index 1, the order in which
     * animateToLonlat and transformMapToWorld2f receive it.
     */
    private double[] locLanlat = new double[2];

    /**
     * Runs on the thread that creates the activity, the main thread, so loader callbacks can hand
     * UI work to it. A what of 1 carries a progress percent in arg1, 2 carries InitInfos once the
     * first frame is ready, and 3 stops positioning after a location result or error.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Checked again here because progress messages queued before the first frame
                    // finished may be delivered after it, and would otherwise move the wave view
                    // again.
                    if (!isLoadMapFristFinish) {
                        mWaveLoadingView.setPercent(msg.arg1);
                    }
                    break;
                case 2:
                    mWaveLoadingView.setVisibility(View.GONE);
                    LoadMapDataUtil.InitInfos initInfos = (LoadMapDataUtil.InitInfos) msg.obj;
                    // Fixed opening zoom of 10, centered on the world point the loader computed
                    // for the map.
                    floorMapView.getLMap().setMapScale(10F);
                    floorMapView.getLMap().setMapCenter(initInfos.centerWorld);
                    break;
                case 3:
                    MixLocation.getInstance().stopMixLocation();
                    break;
            }
            return true;
        }
    });

    @Override
    public int getLayout() {
        return R.layout.activity_monitor;
    }

    @Override
    public BasePresenter initData() {
        presenter = new MonitorPresenter(this);
        // AppContextHolder receives the application context before any view is built.
        AppContextHolder.get(getApplicationContext());
        return presenter;
    }

    @Override
    public void initView(View view) {
        hideToolBar();
        initToolBar();
        // initMap looks up the waveLoading and map_root views itself, so it does not depend on the
        // views found below.
        initMap();
        zoomIn = findViewById(R.id.zoom_in);
        zoomOut = findViewById(R.id.zoom_out);
        floor = findViewById(R.id.floor);
        floorList = findViewById(R.id.floor_listview);
        locationButton = findViewById(R.id.location);
        search = findViewById(R.id.search);
        monitorMenu = findViewById(R.id.monitor_search_change);
        legend = findViewById(R.id.legend);
        monitorTitle = findViewById(R.id.monitor_title);

        zoomOut.setOnClickListener(this);
        zoomIn.setOnClickListener(this);
        floor.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        search.setOnClickListener(this);
        monitorMenu.setOnClickListener(this);
        floorList.setOnItemClickListener(this);
        legend.setOnClickListener(this);
        Intent intent = getIntent();
        // Assumes the ID extra is present; a missing ID makes equals throw a NullPointerException.
        // The mark-list menu stays visible only when ID is exactly "302".
        monitorTitle.setText(intent.getStringExtra("TITLE"));
        if (!intent.getStringExtra("ID").equals("302")) {
            monitorMenu.setVisibility(View.GONE);
        }
        // Runs last because each guide is anchored to one of the views found above.
        setGuideView();
    }

    /**
     * 隐藏楼层列表
     */
    private void ListHide(final ListView listView) {
        // Collapses from the list's current measured height to zero over one second by rewriting
        // its layout height on each frame. The floor button comes back only when the animation
        // ends, so it stays hidden while the list closes.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(listView.getMeasuredHeight(), 0);
        valueAnimator.setDuration(1000);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                floor.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int curHeight = (Integer) animation.getAnimatedValue();
                listView.getLayoutParams().height = curHeight;
                listView.requestLayout();
            }
        });
        valueAnimator.start();
    }

    /**
     * 显示楼层列表
     */
    private void ListShow(final ListView listView) {
        // The floor button hides at once, then the list grows from zero to the gap between the top
        // of the zoom-out button and the bottom of the legend, less 20dp. For example, a zoomOut
        // top of 900px, a legend bottom of 300px and a density of 2 give 900 − 300 − 40 = 560px.
        floor.setVisibility(View.GONE);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, zoomOut.getTop() - legend.getBottom() - DensityUtil.dip2px(getApplicationContext(), 20));
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int curHeight = (Integer) animation.getAnimatedValue();
                listView.getLayoutParams().height = curHeight;
                listView.requestLayout();
            }
        });
        valueAnimator.start();
    }

    /**
     * Moves the map to the stored position, switches to the floor named by the result's key once
     * loading has ended, and redraws the location marker. Any exception is printed and ignored,
     * leaving the map as far as it got.
     */
    private void getGPS(MixLocation.MixLocationResult result) {
        try {
            float[] world = new float[2];
            floorMapView.getLMap().animateToLonlat(locLanlat);
            // A null key leaves the current floor shown. Before isLoadEnd the floor list is not
            // ready, so no switch is attempted.
            if (isLoadEnd && result.key != null) {
                setChangeData(result.key);
            }
            // Converts the stored longitude and latitude into world coordinates in world, where
            // the marker is placed.
            floorMapView.getLMap().getMapCalculator().transformMapToWorld2f(locLanlat, world);
            if (loadmaputil.getMarkers().contains(locationMarker)) {
                loadmaputil.getMarkers().remove(locationMarker);
            }
            locationMarker = new MapMarker(world, Utils.getInstance().stringToBitMap("gps_location", "drawable", getContext()), ZMapUtil.getRectF2(getActivity()));
            loadmaputil.getMarkers().add(locationMarker);
            // Both the marker list and the map are refreshed, so the moved marker appears without
            // waiting for another change.
            floorMapView.getLMap().refreshMapMarkersAsync(loadmaputil.getMarkers());
            floorMapView.getLMap().refreshMapAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the map view only when both the MAP_2D_ID and MAP_PATH extras are present; otherwise
     * it returns, and floorMapView and loadmaputil stay null. MAP_2D_ID must parse as an integer,
     * or parseInt throws NumberFormatException.
     */
    private void initMap() {
        isShowInfo = getIntent().getBooleanExtra("isShowInfo", false);
        if (getIntent().getStringExtra("MAP_2D_ID") == null || getIntent().getStringExtra("MAP_PATH") == null) {
            return;
        }
        map2dId = Integer.parseInt(getIntent().getStringExtra("MAP_2D_ID"));
        filePath = getIntent().getStringExtra("MAP_PATH");
        mWaveLoadingView = findViewById(R.id.waveLoading);
        mapRoot = findViewById(R.id.map_root);
        floorMapView = new FloorMapView2(getActivity());
        floorMapView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapRoot.addView(floorMapView);

        Bitmap compassBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zhinanzhen);
        floorMapView.getLMap().setOnMapClickListener(this);
        // The map's own floor selector and zoom controls are turned off, because this screen
        // supplies its own floor list and zoom buttons.
        floorMapView.getFloorView().setVisibility(View.GONE);
        floorMapView.getLMap().showZoomView(false, null, null, null, null);
        floorMapView.getLMap().showCompass(true, compassBitmap, compassBitmap, 15, 65);
        floorMapView.getLMap().showProgressAsync(false);
        floorMapView.getLMap().showMeasure(true, 0, 0);
        loadmaputil = new LoadMapDataUtil(loadMapDataListener, floorMapView, modelClickListener, carberthListener, true);
        // Registers onScale so zoom changes can report whether the view is inside a room.
        loadmaputil.addScalaListener(this);
        CarParkDataList.SinglePark carParkData = new CarParkDataList.SinglePark();
        carParkData.carparkid = map2dId;
        // mapFilePath is static, so it is set before showMap, and any LoadMapDataUtil reading it
        // sees this path.
        LoadMapDataUtil.mapFilePath = filePath;
        // Both keys are built by string concatenation, so the last map2dId and "10" are joined,
        // not added. For a map2dId of 5 the arguments are "ALL,5" and "ALL,5,510".
        loadmaputil.showMap(carParkData, "ALL," + map2dId, "ALL," + map2dId + "," + map2dId + "10");
    }

    private void initToolBar() {
        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 位置定位
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getLocation(MixLocation.MixLocationResult locationResult) {
        // Positioning is stopped through the handler after every result, so each button press
        // yields one position.
        handler.sendEmptyMessage(3);
        if (locationResult != null) {
            getLonLat(locationResult);
        }
    }

    /**
     * 定位失败
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void errorLocation(ArrayList<Integer> errors) {
        // Also stops positioning. The button's progress is cleared only when an error list
        // arrives; a null list leaves the spinner showing.
        handler.sendEmptyMessage(3);
        if (errors != null) {
            locationButton.hideProgress();
            ToastUtil.showShort(getContext(), "定位失败");
        }
    }


    /**
     * Stores the position even before the map finishes its first frame, but acts on it only
     * afterwards. Outside the school bounds it shows a toast instead of moving the map. The
     * button's progress is cleared only in the first-frame-finished branch.
     */
    public void getLonLat(MixLocation.MixLocationResult locationResult) {
        if (locationResult==null){
            ToastUtil.showShort(getContext(), "定位失败");
            return;
        }
        locLanlat[0] = locationResult.longitude;
        locLanlat[1] = locationResult.latitude;
        if (isLoadMapFristFinish) {
            if (Utils.getInstance().isInSchool(locLanlat)) {
                getGPS(locationResult);
            } else {
                ToastUtil.showShort(getContext(), "您不在校园范围内!");
            }
            locationButton.hideProgress();
        }
    }

    /**
     * Switches the loader to the given data key and labels the floor button with that key's floor
     * name, unlike setFloor, which labels it with a number.
     */
    private void setChangeData(String dataKey) {
        loadmaputil.onChangeDataKeys(dataKey);
        floor.setText(loadmaputil.getFloorInfo(dataKey).name);
    }

    /**
     * Builds four guide overlays chained by their click callbacks: search, then legend, then
     * floor, then location. Each tap hides the current overlay and shows the next, and only the
     * search guide is shown here.
     */
    private void setGuideView() {
        ImageView homeGuideImage = new ImageView(this);
        homeGuideImage.setBackgroundResource(R.drawable.monitor_guide6);
        searchGuide = GuideView.Builder.newInstance(this)
                .setTargetView(search)//设置目标
                .setWidthHight(DensityUtil.dip2px(getContext(), 160), DensityUtil.dip2px(getContext(), 90))
                .setCustomGuideView(homeGuideImage)
                .setDirction(GuideView.Direction.LEFT_BOTTOM)
                .setShape(GuideView.MyShape.RECTANGULAR)
                .setRadius(5)
                .setBgColor(getResources().getColor(R.color.shadow))
                .setOnclickListener(new GuideView.OnClickCallback() {
                    @Override
                    public void onClickedGuideView() {
                        searchGuide.hide();
                        legendGuide.show();
                    }
                })
                .build();
        ImageView legendGuideImage = new ImageView(this);
        legendGuideImage.setImageResource(R.drawable.monitor_guide5);
        legendGuide = GuideView.Builder.newInstance(this)
                .setTargetView(legend)//设置目标
                .setWidthHight(DensityUtil.dip2px(getContext(), 150), DensityUtil.dip2px(getContext(), 108))
                .setCustomGuideView(legendGuideImage)
                .setOffset(0, DensityUtil.dip2px(getContext(), -20))
                .setDirction(GuideView.Direction.LEFT_BOTTOM)
                .setShape(GuideView.MyShape.RECTANGULAR)
                .setRadius(5)
                .setBgColor(getResources().getColor(R.color.shadow))
                .setOnclickListener(new GuideView.OnClickCallback() {
                    @Override
                    public void onClickedGuideView() {
                        legendGuide.hide();
                        floorGuide.show();
                    }
                })
                .build();
        ImageView floorGuideImage = new ImageView(this);
        floorGuideImage.setImageResource(R.drawable.monitor_guide8);
        floorGuide = GuideView.Builder.newInstance(this)
                .setTargetView(floor)//设置目标
                .setWidthHight(DensityUtil.dip2px(getContext(), 150), DensityUtil.dip2px(getContext(), 108))
                .setCustomGuideView(floorGuideImage)
                .setDirction(GuideView.Direction.LEFT_TOP)
                .setShape(GuideView.MyShape.CIRCULAR)
                .setRadius(DensityUtil.dip2px(getContext(), 20))
                .setBgColor(getResources().getColor(R.color.shadow))
                .setOnclickListener(new GuideView.OnClickCallback() {
                    @Override
                    public void onClickedGuideView() {
                        floorGuide.hide();
                        locationGuide.show();
                    }
                })
                .build();
        ImageView locationGuideImage = new ImageView(this);
        locationGuideImage.setImageResource(R.drawable.monitor_guide);
        locationGuide = GuideView.Builder.newInstance(this)
                .setTargetView(locationButton)//设置目标
                .setWidthHight(DensityUtil.dip2px(getContext(), 150), DensityUtil.dip2px(getContext(), 108))
                .setCustomGuideView(locationGuideImage)
                .setDirction(GuideView.Direction.RIGHT_TOP)
                .setShape(GuideView.MyShape.RECTANGULAR)
                .setRadius(5)
                .setBgColor(getResources().getColor(R.color.shadow))
                .setOnclickListener(new GuideView.OnClickCallback() {
                    @Override
                    public void onClickedGuideView() {
                        locationGuide.hide();
                        searchGuide.showOnce();
                        legendGuide.showOnce();
                        floorGuide.showOnce();
                        locationGuide.showOnce();
                    }
                })
                .build();
        searchGuide.show();
    }

    @Override
    public void setMonitorPoints(List<MonitorPointBean> pointBeen) {
        // Each point starts its own asynchronous icon load, so markers appear in the order their
        // icons arrive, not in list order.
        for (MonitorPointBean point : pointBeen) {
            subBitmap(point);
        }
    }


    /**
     * Fetches the point's icon from the server's zhuantitu folder. Once it is decoded, a marker is
     * placed at the point's coordinate (index 0 longitude, index 1 latitude) converted to world
     * space. A failed load adds no marker. The marker goes into the loader's shared list but not
     * into mapMarkers, so floor and scale changes do not remove it.
     */
    private void subBitmap(final MonitorPointBean monitorPointBean) {
        Glide.with(mContext).load(URLUtil.rootURL + "zhuantitu/" + monitorPointBean.getIcon()).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
            }

            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                double[] lonlat = {monitorPointBean.getCoordinate().getDoubleValue(0), monitorPointBean.getCoordinate().getDoubleValue(1)};
                MapMarker marker = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), lonlat), resource, ZMapUtil.pointRectF(getActivity(), 0, 0, 20, 50));
                marker.setOnClickListener(new MapMarker.OnMarkerClickListener() {
                    @Override
                    public void onClick(MapMarker mapMarker) {
                        // isShowInfo is read when the marker is tapped, not when it is made.
                        if (isShowInfo) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(monitorPointBean.getName())
                                    .setMessage("是否查看设备详情？")
                                    .setNegativeButton("取消", null)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // TYPE carries the ID extra this screen was opened
                                            // with, next to the point's own id.
                                            startActivity(new Intent(getContext(), MonitorInfoActivity.class).putExtra("ID", monitorPointBean.getPointid()+"").putExtra("TYPE", getIntent().getStringExtra("ID")));
                                        }
                                    }).create().show();
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(monitorPointBean.getName())
                                    .setMessage("是否查看监控画面？")
                                    .setNegativeButton("取消", null)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(getContext(), PlayActivity.class);
                                            intent.putExtra("ID", "" + monitorPointBean.getPointid());
                                            startActivity(intent);
                                        }
                                    }).create().show();
                        }

                    }
                }, resource);
                loadmaputil.getMarkers().add(marker);
                // Refreshed right away, so each marker shows as soon as its icon is ready.
                floorMapView.getLMap().refreshMapMarkersAsync(loadmaputil.getMarkers());
            }
        });
    }


    /**
     * 刷新楼层点位显示
     */
    @Override
    public void replaceFloorMakers(final List<MonitorPointBean> floorPoints) {
        // Removes the previous floor's markers from the shared list before loading the new ones.
        // Other markers, such as the location marker and those from setMonitorPoints, stay in
        // place.
        loadmaputil.getMarkers().removeAll(mapMarkers);
        mapMarkers.clear();
        for (final MonitorPointBean monitorPointBean : floorPoints) {
            // Glide delivers its results after this loop has ended; each marker joins the
            // loader's list and is drawn as it arrives.
            Glide.with(mContext).load(URLUtil.rootURL + "zhuantitu/" + monitorPointBean.getIcon()).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    count--;
                }

                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    double[] lonlat = {monitorPointBean.getCoordinate().getDoubleValue(0), monitorPointBean.getCoordinate().getDoubleValue(1)};
                    MapMarker marker = new MapMarker(ZMapUtil.map2World2f(floorMapView.getLMap(), lonlat), resource, ZMapUtil.pointRectF(getActivity(), 0, 0, 20, 50));
                    marker.setOnClickListener(new MapMarker.OnMarkerClickListener() {
                        @Override
                        public void onClick(MapMarker mapMarker) {
                            if (isShowInfo) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(monitorPointBean.getName())
                                        .setMessage("是否查看设备详情？")
                                        .setNegativeButton("取消", null)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                startActivity(new Intent(getContext(), MonitorInfoActivity.class).putExtra("ID", "" + monitorPointBean.getPointid()).putExtra("TYPE", getIntent().getStringExtra("ID")));
                                            }
                                        }).create().show();
                            } else {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(monitorPointBean.getName())
                                        .setMessage("是否查看监控画面？")
                                        .setNegativeButton("取消", null)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(getContext(), PlayActivity.class);
                                                intent.putExtra("ID", "" + monitorPointBean.getPointid());
                                                startActivity(intent);
                                            }
                                        }).create().show();
                            }

                        }
                    }, resource);
                    // Also tracked in mapMarkers, so the next floor change or zoom-out can remove
                    // it.
                    mapMarkers.add(marker);
                    loadmaputil.getMarkers().add(marker);
                    floorMapView.getLMap().refreshMapMarkersAsync(loadmaputil.getMarkers());
                    if (floorPoints.indexOf(monitorPointBean) == count - 1) {
                    }
                }
            });
        }
        // Runs before any icon arrives, so the map first redraws with the old floor's markers gone
        // and then fills in as each icon loads.
        floorMapView.getLMap().refreshMapMarkersAsync(loadmaputil.getMarkers());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 100 is handled, whatever the request code. data must then be non-null
        // and carry a SearchBeans list, or the cast and the loop throw.
        if (resultCode == 100) {
            List<SearchBean> list = (List<SearchBean>) data.getSerializableExtra("SearchBeans");
            // Earlier search labels are dropped, so only the latest results are shown; an empty
            // list clears all labels.
            mapLabels.clear();
            for (SearchBean searchBean : list) {
                MapLabel label = new MapLabel(searchBean.getName(), ZMapUtil.map2World2f(floorMapView.getLMap(), searchBean.getLocation()), 25, Color.BLACK, Color.WHITE);
                // The map is animated toward each result in turn as its label is built.
                floorMapView.getLMap().animateToLonlat(searchBean.getLocation());
                mapLabels.add(label);
            }
            floorMapView.getLMap().refreshMapLabelsAsync(mapLabels);

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.zoom_in) {
            floorMapView.getLMap().animateZoomOut();
        } else if (id == R.id.zoom_out) {
            floorMapView.getLMap().animateZoomIn();
        } else if (id == R.id.search) {
            // Uses request code 0; onActivityResult picks up the result by its result code 100
            // only.
            startActivityForResult(new Intent(getApplicationContext(), MapSearchActivity.class).putExtra("zoneid", map2dId + "").putExtra("isShowDepartment", false), 0);
        } else if (id == R.id.monitor_search_change) {
            startActivity(new Intent(getApplicationContext(), MonitorMarkListActivity.class).putExtra("ZONEID", "" + map2dId).putExtra("MID", getIntent().getStringExtra("ID")));
        } else if (id == R.id.floor) {
            if (isLoadEnd) {
                ListShow(floorList);
            } else {
                ToastUtil.showShort(getContext(), "地图未加载完毕，请稍等!");
            }
        } else if (id == R.id.legend) {
            startActivity(new Intent(getContext(), MonitorLegendActivity.class).putExtra("ID", getIntent().getStringExtra("ID")));
        } else if (id == R.id.location) {
            // Positioning needs the first frame, because the position is turned into map
            // coordinates. The result comes back through getLocation on the main thread.
            if (isLoadMapFristFinish) {
                MixLocation.getInstance().startMixLocation();
                locationButton.showProgress();
            } else {
                ToastUtil.showShort(getContext(), "地图正在初始化");
            }
        }
    }

    @Override
    public void onClick(MapController controller, float[] screenPoint, float[] worldPoint, double[] lonlat) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int viewId = parent.getId();
        if (viewId == R.id.floor_listview) {
            // The row position indexes getDataInfoList, the same list whose names filled the
            // adapter in onLoadMapEnd, so each row and its data entry line up.
            setFloor(position);
            loadmaputil.onChangeDataKeys(loadmaputil.getDataInfoList().get(position).dataKeys);
        }
    }

    /**
     * Collapses the list, then labels the floor button by one-based position: row 0 shows "1F" and
     * row 2 shows "3F".
     */
    public void setFloor(int positon) {
        ListHide(floorList);
        nowFloor = positon + 1;
        floor.setText(nowFloor + "F");
    }

    @Override
    public void onPause() {
        try {
            // Unregistering while paused keeps location results and errors from reaching a screen
            // in the background.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // Registering an object EventBus already holds makes it throw; the catch prints that
            // and lets onResume continue.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }


    /**
     * Loader callbacks. Progress and first-frame UI work is posted to the handler rather than done
     * here, while the load flags are set directly.
     */
    private LoadMapDataUtil.LoadMapDataListener loadMapDataListener = new LoadMapDataUtil.LoadMapDataListener() {
        @Override
        public void onLoadMapStart() {

        }

        @Override
        public void onLoadMapFristEnd(LoadMapDataUtil.InitInfos initInfos) {
            // The flag is set before posting, so later onProgress calls stop queueing messages.
            isLoadMapFristFinish = true;
            handler.sendMessage(handler.obtainMessage(2, initInfos));
        }

        @Override
        public void onProgress(int progress) {
            if (!isLoadMapFristFinish) {
                handler.sendMessage(handler.obtainMessage(1, progress, 0));
            }
        }

        @Override
        public void onDataKeysChangeStart() {

        }

        @Override
        public void onDataKeysChangeEnd(String newDatakeys) {
            // Stored every time, so onScale can later request points for the current floor.
            nowDataKey = newDatakeys;
            if (isLoadEnd){
                if (isInRoom) {
                    Intent intent = getIntent();
                    // The last six characters of the key name the floor for the request: a key
                    // ending in 123410 gives "123410". A key shorter than six characters makes
                    // substring throw. The local floor shadows the TextView field inside this
                    // block.
                    String floor = newDatakeys.substring(newDatakeys.length() - 6, newDatakeys.length());
                    presenter.requestPointList(floor, intent.getStringExtra("ID"));
                } else {
                    // Outside a room the current floor's markers are removed, but mapMarkers is
                    // not cleared; replaceFloorMakers clears it on the next request.
                    loadmaputil.getMarkers().removeAll(mapMarkers);
                    floorMapView.getLMap().refreshMapMarkersAsync(loadmaputil.getMarkers());
                }
            }
        }

        @Override
        public void onLoadMapEnd() {
            // Uses the first data entry and swaps the key's last two characters for "00": a key
            // ending in 123410 gives "123400". The key must have at least six characters.
            String dataKey = loadmaputil.getDataInfoList().get(0).dataKeys;
            Intent intent = getIntent();
            String floor = dataKey.substring(dataKey.length() - 6, dataKey.length() - 2) + "00";
            presenter.requestPointList(floor, intent.getStringExtra("ID"));

            List<String> list = new ArrayList<>();
            // Names are added in data list order, so row positions match getDataInfoList indexes
            // in onItemClick.
            for (int i = 0; i < loadmaputil.getDataInfoList().size(); i++) {
                list.add(loadmaputil.getDataInfoList().get(i).name);
            }
            ListItemAdapter adapter = new ListItemAdapter<String>(getApplicationContext(), R.layout.floor_list_item, list) {
                @Override
                protected void convert(ViewHolder holder, String item) {
                    holder.setText(R.id.floor_name, item);
                }
            };
            floorList.setAdapter(adapter);
            // Set last, so floor clicks and data key change handling start only once the adapter
            // is in place.
            isLoadEnd = true;
        }
    };
    /**
     * Passed to the loader as its polygon click handlers; both do nothing when a polygon is
     * tapped.
     */
    private MapPolygon.OnClickListener modelClickListener = new MapPolygon.OnClickListener() {

        @Override
        public void onClick(MapPolygon polygon, float[] screenPoint, float[] worldPoint, double[] lonlat) {

        }
    };
    private MapPolygon.OnClickListener carberthListener = new MapPolygon.OnClickListener() {
        @Override
        public void onClick(MapPolygon polygon, float[] screenPoint, float[] worldPoint, double[] lonlat) {

        }
    };

    @Override
    public void onScale(MapController controller, float scale, boolean isInRoom) {
        // Records whether the map view is inside a room. After loading, entering a room requests
        // points for the floor in nowDataKey's last six characters, and leaving one removes the
        // floor markers, the same branch onDataKeysChangeEnd takes.
        this.isInRoom = isInRoom;
        if (isLoadEnd) {
            if (isInRoom) {
                Intent intent = getIntent();
                String floor = nowDataKey.substring(nowDataKey.length() - 6, nowDataKey.length());
                presenter.requestPointList(floor, intent.getStringExtra("ID"));
            } else {
                loadmaputil.getMarkers().removeAll(mapMarkers);
                floorMapView.getLMap().refreshMapMarkersAsync(loadmaputil.getMarkers());
            }
        }
    }

}
