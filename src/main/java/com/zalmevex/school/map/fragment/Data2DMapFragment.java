/*
 * Shows a multi-floor 2D school map in a fragment and hosts the search, navigation, location and
 * detail-panel flows around it. initView reads the server root, map ids and file path from the
 * arguments, then builds the map and starts LoadMapDataUtil. LoadMapDataUtil reports progress,
 * first render and floor changes through loadMapDataListener, which posts to a Handler, sets the
 * load flags and refetches bubble markers. Taps on polygons and bubbles open detail fragments in
 * the bottom TouchSlideView. Search and navigation run in other activities and return through
 * onActivityResult, while location results arrive on EventBus between onResume and onPause.
 */
package com.zalmevex.school.map.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.libs.IconView;
import com.github.lorsavan.utils.GeoUtil;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseFragment;
import com.zalmevex.enclose.entity.CarBerthData;
import com.zalmevex.library.touchslide.DensityUtil;
import com.zalmevex.library.touchslide.OnSlideListener;
import com.zalmevex.library.touchslide.TouchSlideView;
import com.zalmevex.mapview.cobject.MapController;
import com.zalmevex.mapview.cobject.MapLabel;
import com.zalmevex.mapview.cobject.MapMarker;
import com.zalmevex.mapview.cobject.MapPolygon;
import com.zalmevex.mapview.data.CarParkDataList;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.mapview.views.FloorMapView2;
import com.zalmevex.mixlocation.MixLocation;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.activity.Data3DActivity;
import com.zalmevex.school.map.activity.MapSearchActivity;
import com.zalmevex.school.map.activity.NavigationOptionsActivity;
import com.zalmevex.school.map.bean.BaseStateBean;
import com.zalmevex.school.map.bean.LocationBean;
import com.zalmevex.school.map.bean.NavigationBean;
import com.zalmevex.school.map.bean.OrganizationBean;
import com.zalmevex.school.map.bean.RoomBubbleBean;
import com.zalmevex.school.map.bean.SearchBean;
import com.zalmevex.school.map.bean.SearchResultBean;
import com.zalmevex.school.map.bean.ToConfigureBeen;
import com.zalmevex.school.map.utils.LoadMapDataUtil;
import com.zalmevex.school.map.utils.Utils;
import com.zalmevex.school.map.utils.ZMapUtil;
import com.zalmevex.school.map.view.LocationButton;
import com.zalmevex.school.map.view.WaveLoadingView;
import com.zalmevex.school.map.viewInterface.Data2DInterface;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own listener for button clicks, the search field's touches, floor list picks,
 * slide-panel state, map taps and the Data2DInterface floor calls, so most UI input comes through
 * methods of this class.
 */
public class Data2DMapFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, OnSlideListener, MapController.OnClickListener, Data2DInterface {

    /**
     * Argument keys read in initView; all values are read as strings. This one is copied into the
     * static URLUtil.rootURL, so every reader of that field sees this fragment's server root.
     */
    public static final String MAP_URL = "MAP_URL";
    /**
     * Parsed with Integer.parseInt, so the argument must be a decimal integer string or initView
     * throws NumberFormatException.
     */
    public static final String MAP_2D_ID = "MAP_2D_ID";
    /**
     * Parsed like MAP_2D_ID and only forwarded as the "mapId" extra when the 3D button is tapped.
     */
    public static final String MAP_3D_ID = "MAP_3D_ID";
    /**
     * Copied into the static LoadMapDataUtil.mapFilePath before the map loads and again before
     * each navigation launch.
     */
    public static final String MAP_PATH = "MAP_PATH";
    private Toolbar toolbar;
    private TextView titleText;
    private ListView floorListView;
    private EditText editSearch;
    private IconView searchEditDel;
    private TouchSlideView touchSlideView;
    private IconView btnSearchBack;
    private TextView viewFloor;
    private View viewZoomOut;
    private View viewZoomIn;
    private LocationButton btnLocation;
    private View btnNavigation;
    private View btnChangeSchool;
    private View clearView;
    //等待图片
    private WaveLoadingView mWaveLoadingView;

    //地图工具类
    private FloorMapView2 floorMapView;
    private LoadMapDataUtil loadMapUtils;
    /**
     * Set by setFloor to the list position plus one, so picking the first row (position 0) stores
     * 1.
     */
    private int nowFloor = 1;
    //判断地图是否初始化完成
    private boolean isLoadMapFinish = false;
    /**
     * Two load stages: this flag turns true at the first rendered floor and gates the search field
     * and progress updates; isLoadMapFinish turns true at onLoadMapEnd and gates the floor list
     * and location handling.
     */
    private boolean isLoadMapFristFinish = false;

    /**
     * Shared label list; closeMenu and the clear buttons empty it before refreshing the map's
     * labels.
     */
    private ArrayList<MapLabel> labels = new ArrayList<>();

    //是否定位
    private boolean isLocation = false;

    /**
     * Markers added by the last search, kept so the next search can take exactly these out of the
     * util's shared marker list.
     */
    private ArrayList<MapMarker> serchMakerList = new ArrayList<>();

    /**
     * The 2D id serves as carpark id, zone id in request URLs and part of the data keys; the 3D id
     * is only handed to Data3DActivity.
     */
    private int map3dId, map2dId;
    private String filePath;
    /**
     * Decoded once in initMap; bubBitMap is a bubble marker's main image and bubBitMaps is passed
     * as its second bitmap.
     */
    private Bitmap compassBitmap, bubBitMap, bubBitMaps;//指南针
    /**
     * Comma-separated keys of the floor shown last; getMakers uses the third element as the
     * polygon id.
     */
    private String newDataKeys;

    private String roomName;
    private MapLabel roomLabel;
    /**
     * Index 0 holds longitude and index 1 latitude, written by getLocation and passed to the
     * search result panel.
     */
    public double[] locLanlat = new double[2];
    private MapMarker locationMarker;

    @Override
    public int getLayout() {
        return R.layout.fragment_2d_map;
    }

    /**
     * No presenter is created for this view; the base class receives null.
     */
    @Override
    public BasePresenter initData() {
        return null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters: the arguments come first because getSchoolRange needs the static root URL,
     * and initMap must run before loadMap, which hands floorMapView to LoadMapDataUtil.
     */
    @Override
    public void initView(View mView) {
        URLUtil.rootURL = getArguments().getString(MAP_URL);
        // Throws if the argument is absent or not numeric, before any view is bound.
        map3dId = Integer.parseInt(getArguments().getString(MAP_3D_ID));
        map2dId = Integer.parseInt(getArguments().getString(MAP_2D_ID));
        filePath = getArguments().getString(MAP_PATH);

        toolbar = mView.findViewById(R.id.toolbar);
        TextView btnLeft = mView.findViewById(R.id.btn_left);
        titleText = toolbar.findViewById(R.id.toolbarTitle);
        touchSlideView = mView.findViewById(R.id.touchSlideView);
        btnSearchBack = mView.findViewById(R.id.map_search_back);
        viewZoomOut = mView.findViewById(R.id.zoom_out);
        viewZoomIn = mView.findViewById(R.id.zoom_in);
        btnLocation = mView.findViewById(R.id.location);
        btnNavigation = mView.findViewById(R.id.navigation);
        btnChangeSchool = mView.findViewById(R.id.map3d);
        clearView = mView.findViewById(R.id.clear);
        mWaveLoadingView = mView.findViewById(R.id.waveLoading);
        viewFloor = mView.findViewById(R.id.floor);
        touchSlideView.setOnSlideListener(this);
        btnLocation.hideProgress();
        btnLocation.setOnClickListener(this);
        btnNavigation.setOnClickListener(this);
        btnSearchBack.setOnClickListener(this);
        viewZoomIn.setOnClickListener(this);
        viewZoomOut.setOnClickListener(this);
        clearView.setOnClickListener(this);
        btnChangeSchool.setOnClickListener(this);
        viewFloor.setOnClickListener(this);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses the toolbar by zeroing its height; onSlideEnd later tests the measured
                // height against 0 to decide whether to animate it open or closed.
                toolbar.getLayoutParams().height = 0;
                closeMenu();
            }
        });

        titleText.setText("详情");
        floorListView = mView.findViewById(R.id.floor_listview);
        floorListView.setOnItemClickListener(this);
        editSearch = mView.findViewById(R.id.edit_search);
        editSearch.setOnTouchListener(this);

        searchEditDel = mView.findViewById(R.id.map_search_back);
        searchEditDel.setOnClickListener(this);
        // Builds the map view and overlays, starts the asynchronous map load, then requests the
        // school bounds.
        initMap(mView);
        loadMap();
        getSchoolRange();
    }

    /**
     * 获取校园边界范围
     */
    private void getSchoolRange() {
        // The request is sent only when a root URL is set and the 2D id is non-zero; e.g. id 12
        // requests rootURL + "map_getMapConfig?zoneid=12".
        if (!TextUtils.isEmpty(URLUtil.rootURL) && map2dId != 0) {
            String url = URLUtil.rootURL + "map_getMapConfig?zoneid=" + map2dId;
            HttpManager.getInstance().get(url, new StringCallback() {
                @Override
                public void onError(Call call, IOException e) {

                }

                @Override
                public void onSuccess(Call call, String json) {
                    // The response is parsed into a box given by its left-bottom and right-top
                    // lon/lat corners and stored in the Utils singleton, which getLocation later
                    // asks through isInSchool.
                    ToConfigureBeen toConfigureBeen = JSON.parseObject(json, ToConfigureBeen.class);
                    Utils.getInstance().setSchoolRange(toConfigureBeen.getLeftbottomlon(), toConfigureBeen.getLeftbottomlat()
                            , toConfigureBeen.getRighttoplon(), toConfigureBeen.getRighttoplat());
                }
            });

        }

    }

    /**
     * Hides the map's own floor view and zoom controls because this fragment draws its own floor
     * button, floor list and zoom buttons, then turns on the compass and the measure overlay.
     */
    private void initMap(View mView) {
        floorMapView = mView.findViewById(R.id.floorMapView);
        floorMapView.getLMap().setOnMapClickListener(this);
        compassBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zhinanzhen);
        bubBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
        bubBitMaps = BitmapFactory.decodeResource(getResources(), R.drawable.bubbles);
        floorMapView.getFloorView().setVisibility(View.GONE);
        floorMapView.getLMap().showZoomView(false, null, null, null, null);
        floorMapView.getLMap().showCompass(true, compassBitmap, compassBitmap, 15, 65);
        floorMapView.getLMap().showProgressAsync(false);
        floorMapView.getLMap().showMeasure(true, 0, 0);
    }


    /**
     * Grows the floor list from 0 to the gap between the navigation button's bottom and the
     * zoom-out button's top, minus 20dp, over 1 s; e.g. top 900px, bottom 300px, 20dp = 60px at
     * density 3 gives a final height of 540px.
     */
    private void ListShow(ListView mapFloorListView) {
        // 创建属性动画容器 更新距离
        ValueAnimator mValueAnimator = ValueAnimator.ofInt(0, viewZoomOut.getTop() - btnNavigation.getBottom() - DensityUtil.dip2px(getContext(), 20));
        mValueAnimator.setDuration(1000);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the height into the layout params; requestLayout is required
                // because changing the params alone does not re-measure the view.
                Integer distance = (Integer) animation.getAnimatedValue();
                //动态更改对象的 距离顶部属性
                mapFloorListView.getLayoutParams().height = distance;
                //重新绘制
                mapFloorListView.requestLayout();
            }
        });
        mValueAnimator.start();
    }

    /**
     * Restores the idle screen: shrinks the slide panel to 1px, shows again the controls that
     * onSlideEnd hid when the panel opened, and blanks the map labels.
     */
    private void closeMenu() {
        touchSlideView.showTouchView();
        touchSlideView.setContentViewHeight(1);
        touchSlideView.getLayoutParams().height = 1;
        touchSlideView.requestLayout();

        btnLocation.setVisibility(View.VISIBLE);
        viewZoomIn.setVisibility(View.VISIBLE);
        viewZoomOut.setVisibility(View.VISIBLE);
        viewFloor.setVisibility(View.VISIBLE);
        editSearch.setVisibility(View.VISIBLE);

        // Empties the shared list and pushes the empty list to the map, so existing labels
        // disappear.
        labels.clear();
        floorMapView.getLMap().refreshMapLabelsAsync(labels);
    }

    /**
     * Reverse of ListShow: shrinks the list from its full height down to 40dp over 1 s, then hides
     * the list and shows the floor button.
     */
    private void listHide(ListView mapFloorListView) {
        ValueAnimator mValueAnimator = ValueAnimator.ofInt(viewZoomOut.getTop() - btnNavigation.getBottom() - DensityUtil.dip2px(getContext(), 20), DensityUtil.dip2px(getContext(), 40));
        mValueAnimator.setDuration(1000);
        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //动画结束时,设置View的可见
                viewFloor.setVisibility(View.VISIBLE);
                // Hidden only at the end of the animation so the shrinking is visible; the floor
                // button returns at the same moment.
                floorListView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer distance = (Integer) animation.getAnimatedValue();
                mapFloorListView.getLayoutParams().height = distance;
                mapFloorListView.requestLayout();
            }
        });
        mValueAnimator.start();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.map3d) {
            // The 3D id is sent as a string extra named "mapId".
            startActivity(new Intent(getContext(), Data3DActivity.class).putExtra("mapId", "" + map3dId));
        } else if (view.getId() == R.id.clear) {
            // Full reset of search state: labels, the util's markers, the search text, the map's
            // labels, lines and markers, and the slide panel's content, which is then collapsed to
            // 1px.
            labels.clear();
            loadMapUtils.clearMakers();
            editSearch.setText("");
            floorMapView.getLMap().refreshMapLabelsAsync(null);
            floorMapView.getLMap().refreshMapLinesAsync(null);
            floorMapView.getLMap().refreshMapMarkersAsync(null);
            touchSlideView.removeContentView(getActivity());
            touchSlideView.getLayoutParams().height = 1;
            touchSlideView.requestLayout();
            btnSearchBack.setVisibility(View.GONE);
            clearView.setVisibility(View.GONE);
        } else if (view.getId() == R.id.zoom_in) {
            floorMapView.getLMap().animateZoomOut();
        } else if (view.getId() == R.id.zoom_out) {
            floorMapView.getLMap().animateZoomIn();
        } else if (view.getId() == R.id.floor) {
            // The floor list reads getDataInfoList, which is used only after the whole map has
            // loaded; before that a toast is shown instead.
            if (isLoadMapFinish) {
                showAllFloor();
            } else {
                ToastUtil.showShort(getContext(), "地图未初始化完成,请稍后...");
            }
        } else if (view.getId() == R.id.map_search_back) {
            // Performs the same reset as the clear button, then opens the search screen with
            // request code 0; its results come back through onActivityResult with result code 100.
            editSearch.setText("");
            btnSearchBack.setVisibility(View.GONE);
            labels.clear();
            loadMapUtils.clearMakers();
            editSearch.setText("");
            floorMapView.getLMap().refreshMapLabelsAsync(null);
            floorMapView.getLMap().refreshMapLinesAsync(null);
            floorMapView.getLMap().refreshMapMarkersAsync(null);
            clearView.setVisibility(View.GONE);
            touchSlideView.removeContentView(getActivity());
            touchSlideView.getLayoutParams().height = 1;
            touchSlideView.requestLayout();
            startActivityForResult(new Intent(getContext(), MapSearchActivity.class).putExtra("zoneid", "" + map2dId), 0);
        } else if (view.getId() == R.id.navigation) {
            // The static map path is set again before launching, as loadMap set it, since other
            // code may have changed the shared field.
            LoadMapDataUtil.mapFilePath = filePath;
            startActivityForResult(new Intent(getContext(), NavigationOptionsActivity.class).putExtra("zoneid", "" + map2dId), 1);
        } else if (view.getId() == R.id.location) {
            // Marks this result as requested by the user, so getLocation moves the camera or shows
            // the out-of-range toast only for this request; results from the location started in
            // onResume do neither.
            isLocation = true;
            btnLocation.showProgress();
            MixLocation.getInstance().startMixLocation();

        }
    }

    /**
     * Returning true consumes every touch on the search field, so the EditText never runs its own
     * touch handling; lifting the finger opens the search screen once the first floor has loaded.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.edit_search) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (isLoadMapFristFinish) {
                    startActivityForResult(new Intent(getContext(), MapSearchActivity.class).putExtra("zoneid", "" + map2dId), 0);
                } else {
                    ToastUtil.showShort(getContext(), "地图未初始化完成,请稍后...");
                }
            }
        }
        return true;
    }

    private void loadMap() {
        // Passes the map-load listener, the map view, the model and berth click listeners, and a
        // flag to the loader; these listeners drive the rest of the screen's state.
        loadMapUtils = new LoadMapDataUtil(loadMapDataListener, floorMapView, modelClickListener, carberthListener, true);
        CarParkDataList.SinglePark carparkData = new CarParkDataList.SinglePark();
        carparkData.carparkid = map2dId;
        LoadMapDataUtil.mapFilePath = filePath;
        // The key strings are built by concatenation, so for map2dId 7 they are "ALL,7" and
        // "ALL,7,710", where "10" is appended as text to the id's digits.
        loadMapUtils.showMap(carparkData, "ALL," + map2dId, "ALL," + map2dId + "," + map2dId + "10");

    }


    /**
     * A Handler built with only a callback uses the looper of the thread that creates the
     * fragment; loader callbacks post here so view updates run on that thread. what 1 carries
     * progress in arg1, what 2 carries the InitInfo in obj.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Checked at handling time: a progress message already queued when the first
                    // floor finishes is dropped, because the flag is set before the what-2 message
                    // is posted.
                    if (!isLoadMapFristFinish) {
                        mWaveLoadingView.setPercent(msg.arg1);
                    }
                    break;
                case 2:
                    mWaveLoadingView.setVisibility(View.GONE);
                    LoadMapDataUtil.InitInfo initInfo = (LoadMapDataUtil.InitInfo) msg.obj;
                    // On first render the loading view is hidden and the map is set to scale 10
                    // and centered on the world point from InitInfo.
                    floorMapView.getLMap().setMapScale(10);
                    floorMapView.getLMap().setMapCenter(initInfo.centerWorld);
                    break;
            }
            return true;
        }
    });
    /**
     * 地图View监听
     */
    private LoadMapDataUtil.LoadMapDataListener loadMapDataListener = new LoadMapDataUtil.LoadMapDataListener() {

        @Override
        public void onLoadMapStart() {
        }

        @Override
        public void onProgress(int progress) {
            // Stops posting progress once the first floor is shown, so later loads do not touch
            // the hidden wave view.
            if (!isLoadMapFristFinish) {
                handler.sendMessage(handler.obtainMessage(1, progress, 0));
            }
        }

        @Override
        public void onLoadMapFirstEnd(LoadMapDataUtil.InitInfo info) {
            // Set before posting so that the search field and progress checks change state right
            // away, without waiting for the Handler.
            isLoadMapFristFinish = true;
            handler.sendMessage(handler.obtainMessage(2, info));
        }

        @Override
        public void onLoadMapEnd() {
            // Marks the full map as loaded, which enables the floor list and makes getLocation act
            // on results.
            isLoadMapFinish = true;
        }

        @Override
        public void onDataKeysChangeStart() {

        }

        @Override
        public void onDataKeysChangeEnd(String dataKeys) {
            // On each floor switch the floor button shows the new floor's name, the keys are
            // stored, and that floor's room bubbles are requested.
            viewFloor.setText(loadMapUtils.getFloorInfo(dataKeys).name);

            newDataKeys = dataKeys;
            getMakers();
        }
    };

    /**
     * 获取气泡坐标，文字
     */
    public void getMakers() {
        // Uses HttpManager's base URL, not URLUtil.rootURL, and the third comma-separated key as
        // polygon id; e.g. "ALL,7,710" sends polygonid=710. Keys with fewer than three parts throw
        // ArrayIndexOutOfBoundsException.
        String url = HttpManager.getBaseUrl() + "service/localBook!getPopup?polygonid=" + newDataKeys.split(",")[2];
        // The request is skipped when the fragment has no activity, since building markers needs
        // the activity.
        if (getActivity() != null) {
            HttpManager.getInstance().get(url, new StringCallback() {
                @Override
                public void onError(Call call, IOException e) {

                }

                @Override
                public void onSuccess(Call call, String json) {
                    BaseStateBean<RoomBubbleBean> bean = JSON.parseObject(json, new TypeReference<BaseStateBean<RoomBubbleBean>>() {
                    });
                    // The status field is compared as the string "true"; any other value leaves
                    // the current bubbles in place.
                    if (bean.getStatus().equals("true")) {
                        // Previous bubbles are taken out of the shared marker list only when every
                        // one of them is still there; the bubble list is then emptied and refilled
                        // from the response.
                        if (loadMapUtils.getMarkers().containsAll(loadMapUtils.getbubbleMakers())) {
                            loadMapUtils.getMarkers().removeAll(loadMapUtils.getbubbleMakers());
                        }
                        loadMapUtils.getbubbleMakers().clear();
                        for (final RoomBubbleBean roomBubbleBean : bean.getData()) {
                            // The bubble's lon/lat strings are turned into map world coordinates
                            // before the marker is built.
                            final MapMarker bubbleMarker = new MapMarker(ZMapUtil.mapStringtoWord(floorMapView.getLMap(), roomBubbleBean.getLon(), roomBubbleBean.getLat()),
                                    bubBitMap, ZMapUtil.getRectF(getActivity()));
                            bubbleMarker.setOnClickListener(new MapMarker.OnMarkerClickListener() {
                                @Override
                                public void onClick(MapMarker mapMarker) {
                                    titleText.setText(roomBubbleBean.getName());
                                    MapRoomInteractionFragment roomInteractionFragment = new MapRoomInteractionFragment();
                                    Bundle bundle = new Bundle();
                                    // The polygon id arrives as a string and is parsed to long,
                                    // and the "map" array is built latitude first, then longitude.
                                    bundle.putLong("polygonid",Long.parseLong(roomBubbleBean.getPolygonid()));
                                    bundle.putDoubleArray("map", new double[]{Double.parseDouble(roomBubbleBean.getLat()), Double.parseDouble(roomBubbleBean.getLon())});
                                    bundle.putString("name",roomBubbleBean.getName());
                                    roomInteractionFragment.setArguments(bundle);
                                    // Same panel sizing as showPanel: wrap content, capped at the
                                    // map height minus 80dp, opened to 190dp; e.g. a 1800px map at
                                    // density 3 gives a cap of 1560px and a start height of 570px.
                                    touchSlideView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    touchSlideView.setContentView(getActivity(), roomInteractionFragment);
                                    touchSlideView.setMaxHeight(floorMapView.getMeasuredHeight() - DensityUtil.dip2px(getContext(), 80));
                                    touchSlideView.setContentViewHeight(DensityUtil.dip2px(getContext(), 190));
                                }
                            }, bubBitMaps);
                            loadMapUtils.getbubbleMakers().add(bubbleMarker);
                        }
                        // Hands the refilled bubble list to the loader so the map shows the new
                        // floor's bubbles.
                        loadMapUtils.refreshMarkers();
                    }
                }
            });
        }
    }

    /**
     * 车位的监听员
     */
    private MapPolygon.OnClickListener carberthListener = new MapPolygon.OnClickListener() {
        @Override
        public void onClick(MapPolygon mapPolygon, float[] screenCoord, float[] worldCoord, double[] lonLat) {
            // The polygon's attached object is cast to CarBerthData; its id, name, the tapped
            // lon/lat and the current floor button text ("lou") go to the room detail panel.
            CarBerthData room = (CarBerthData) mapPolygon.obj;
            Bundle bundle = new Bundle();
            bundle.putLong("polygonid", room.id);
            bundle.putDoubleArray("map", lonLat);
            bundle.putString("roomName", room.name);
            bundle.putString("lou", viewFloor.getText().toString());
            showPanel(room.name, new MapRoomDetailFragment(), bundle);
        }
    };

    /**
     * 模型点击监听
     */
    private MapPolygon.OnClickListener modelClickListener = new MapPolygon.OnClickListener() {
        @Override
        public void onClick(MapPolygon model, float[] screenCoord, float[] worldCoord, double[] lonLat) {
            // Same cast as for berths, but the building's id, name and tapped lon/lat open the
            // message interaction panel, and no floor text is sent.
            CarBerthData building = (CarBerthData) model.obj;
            Bundle bundle = new Bundle();
            bundle.putLong("polygonid", building.id);
            bundle.putDoubleArray("map", lonLat);
            bundle.putString("name", building.name);
            showPanel(building.name, new MessageInteractionFragment(), bundle);
        }
    };

    /**
     * Opens {@code panel} in the slide view under the title {@code name}, as a bubble opens the room panel.
     */
    private void showPanel(String name, Fragment panel, Bundle arguments) {
        titleText.setText(name);
        panel.setArguments(arguments);
        touchSlideView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        touchSlideView.setContentView(getActivity(), panel);
        // The cap keeps 80dp of map visible above a fully dragged panel; 190dp is the panel's
        // starting height.
        touchSlideView.setMaxHeight(floorMapView.getMeasuredHeight() - DensityUtil.dip2px(getContext(), 80));
        touchSlideView.setContentViewHeight(DensityUtil.dip2px(getContext(), 190));
    }


    /**
     * 设置地图楼号
     *
     * @param floor
     */
    @Override
    public void setFloor(int floor) {
        // Collapses the floor list, then stores the chosen position as a 1-based floor number.
        listHide(floorListView);
        nowFloor = floor + 1;
    }

    /**
     * 显示所有楼层列表
     */
    @Override
    public void showAllFloor() {
        // Swaps the floor button for the list; names are added in getDataInfoList order, so a
        // row's position is the index onItemClick uses to pick that floor's data keys.
        viewFloor.setVisibility(View.GONE);
        floorListView.setVisibility(View.VISIBLE);
        List<String> floors = new ArrayList<>();
        for (int i = 0; i < loadMapUtils.getDataInfoList().size(); i++) {
            floors.add(loadMapUtils.getDataInfoList().get(i).name);
        }

        ListItemAdapter floorAdapter = new ListItemAdapter<String>
                (getContext(), R.layout.floor_list_item, floors) {
            @Override
            protected void convert(ViewHolder holder, final String name) {
                holder.setText(R.id.floor_name, name);
            }
        };
        floorListView.setAdapter(floorAdapter);
        // The list is filled before the grow animation starts, so rows are in place while it
        // expands.
        ListShow(floorListView);
    }

    /*****************************************地图View监听***********************************************************/

    @Override
    public void onClick(MapController mapController, float[] screenCoord, float[] worldCoord, double[] lonLat) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.floor_listview) {
            setFloor(position);
            // 加载新图层
            loadMapUtils.onChangeDataKeys(loadMapUtils.getDataInfoList().get(position).dataKeys);

        }

    }

    /**
     * Runs on the main thread; stores every result, but acts on it only after the full map has
     * loaded. The range test uses GeoUtil.latlon, not the fields of the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getLocation(MixLocation.MixLocationResult data) {
        if (data != null) {
            locLanlat[0] = data.longitude;
            locLanlat[1] = data.latitude;
            if (isLoadMapFinish) {
                if (Utils.getInstance().isInSchool(GeoUtil.latlon)) {
                    if (isLocation) {
                        btnLocation.hideProgress();
                        isLocation = false;
                        // Only a button-requested result moves the camera; any result inside the
                        // school bounds is still passed to the loader through getGPS.
                        floorMapView.getLMap().animateToLonlat(GeoUtil.latlon);
                    }
                    loadMapUtils.getGPS(data);
                } else {
                    if (isLocation) {
                        btnLocation.hideProgress();
                        isLocation = false;
                        // Outside the bounds, only a button-requested result shows the toast;
                        // other results are dropped.
                        ToastUtil.showShort(getContext(), "您当前不在学校范围内");
                    }
                }

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void errorLocation(ArrayList<Integer> error) {
        // Any non-null error list stops the button's progress and ends the pending request.
        if (error != null) {
            btnLocation.hideProgress();
            if (isLocation) {
                isLocation = false;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 100 comes from the search screen: the results panel opens at 80dp, markers are
        // placed, and the first result's name goes into the search field.
        if (resultCode == 100) {
            List<SearchBean> searchBeans = (List<SearchBean>) data.getSerializableExtra("SearchBeans");
            touchSlideView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            touchSlideView.setMaxHeight(floorMapView.getMeasuredHeight() - DensityUtil.dip2px(getContext(), 80));
            SearchResultFragment searchResultFragment = new SearchResultFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("SearchBeans", (Serializable) searchBeans);
            // Sent longitude first, as stored by getLocation.
            bundle.putDoubleArray("bdLocation", locLanlat);
            searchResultFragment.setArguments(bundle);
            touchSlideView.setContentView(getActivity(), searchResultFragment);
            touchSlideView.setContentViewHeight(DensityUtil.dip2px(getContext(), 80));
            setMapMaker(searchBeans);
            // With an empty result list the panel and the clear button still show, but the text
            // and back button stay unchanged.
            if (searchBeans.size() != 0) {
                editSearch.setText(searchBeans.get(0).getName());
                btnSearchBack.setVisibility(View.VISIBLE);
            }
        } else if (resultCode == 102 || resultCode == 103) {
            // "navigate" on an office (102) or a search result (103): plan the route to it
            Serializable picked = data.getSerializableExtra(resultCode == 102 ? "OrganizationBean" : "SearchResultBean");
            String name = resultCode == 102 ? ((OrganizationBean) picked).getName() : ((SearchResultBean) picked).getName();
            // The coordinate string is parsed as a JSON array; index 1 is passed to LocationBean
            // first and index 0 second, so "[113.2,23.1]" gives 23.1 then 113.2.
            JSONArray lonlat = JSON.parseArray(resultCode == 102 ? ((OrganizationBean) picked).getCoordinate() : ((SearchResultBean) picked).getCoordinate());
            NavigationBean navigation = new NavigationBean();
            navigation.setEndLocation(new LocationBean(name, lonlat.getDoubleValue(1), lonlat.getDoubleValue(0), false));
            // The shared map path is set before launching navigation, as in the navigation button
            // handler.
            LoadMapDataUtil.mapFilePath = filePath;
            startActivity(new Intent(getContext(), NavigationOptionsActivity.class).putExtra("NavigationBean", navigation).putExtra("zoneid", "" + map2dId));
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Replaces the previous search markers with one marker per result in the util's shared list;
     * the first result also moves the camera and switches the floor and floor label to that
     * result's floor.
     */
    private void setMapMaker(List<SearchBean> makerList) {
        clearView.setVisibility(View.VISIBLE);
        if (loadMapUtils.getMarkers().containsAll(serchMakerList)) {
            loadMapUtils.getMarkers().removeAll(serchMakerList);
        }
        serchMakerList.clear();
        for (int i = 0; i < makerList.size(); i++) {
            float[] mapFloat = new float[2];
            if (i == 0) {
                floorMapView.getLMap().animateToLonlat(makerList.get(i).getLocation());
                // The result's id is resolved to a floor twice, once for its data keys and once
                // for its name.
                loadMapUtils.onChangeDataKeys(loadMapUtils.stringToFloorInfo(makerList.get(i).getId()).dataKeys);
                viewFloor.setText(loadMapUtils.stringToFloorInfo(makerList.get(i).getId()).name);
            }
            // Each location is converted into world coordinates in a fresh two-element array
            // before the marker is built.
            floorMapView.getLMap().getMapCalculator().transformMapToWorld2f(makerList.get(i).getLocation(), mapFloat);
            // The marker image is looked up by the resource name "bz1" in the drawable folder.
            MapMarker mapMarker = new MapMarker(mapFloat, Utils.getInstance().stringToBitMap("bz1","drawable",getContext())
                    , ZMapUtil.pointRectF(getActivity(), 15, 35, 15, 0));
            serchMakerList.add(mapMarker);
        }
        loadMapUtils.getMarkers().addAll(serchMakerList);
        // The whole shared list is pushed to the map, so bubbles and other markers already in it
        // stay visible alongside the results.
        floorMapView.getLMap().refreshMapMarkersAsync(loadMapUtils.getMarkers());
        floorMapView.getLMap().refreshMapAsync();

    }


    @Override
    public void onSlide(Fragment sender, int what) {

    }

    /**
     * State 1 opens the toolbar and hides the map controls; states 2 and 3 close it and bring them
     * back. The measured-height checks skip a state the toolbar already has.
     */
    @Override
    public void onSlideEnd(Fragment sender, final int what) {
        if (what == 1) {
            if (toolbar.getMeasuredHeight() != 0) {
                return;
            } else {
                // Animates the toolbar height from 0 to 55dp over 500 ms; e.g. at density 3 it
                // ends at 165px.
                ValueAnimator mValueAnimator = ValueAnimator.ofInt(0, DensityUtil.dip2px(getContext(), 55));
                mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        //动态更改对象的 距离顶部属性
                        toolbar.getLayoutParams().height = value;
                        //重新绘制
                        toolbar.requestLayout();
                    }

                });
                mValueAnimator.setDuration(500);
                mValueAnimator.start();
                btnLocation.setVisibility(View.GONE);
                viewZoomIn.setVisibility(View.GONE);
                viewZoomOut.setVisibility(View.GONE);
                viewFloor.setVisibility(View.GONE);
                editSearch.setVisibility(View.GONE);
                // The floor list is hidden here and not shown again by the other branch; the floor
                // button reopens it.
                floorListView.setVisibility(View.GONE);
            }
        } else if (what == 2 || what == 3) {
            if (toolbar.getMeasuredHeight() == 0) {
                return;
            } else {
                // Animates from 55dp down to 0, the height the state-1 branch and the back button
                // check for.
                ValueAnimator mValueAnimator = ValueAnimator.ofInt(DensityUtil.dip2px(getContext(), 55), 0);
                mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        //动态更改对象的 距离顶部属性
                        toolbar.getLayoutParams().height = value;
                        //重新绘制
                        toolbar.requestLayout();
                    }

                });
                mValueAnimator.setDuration(500);
                mValueAnimator.start();
                btnLocation.setVisibility(View.VISIBLE);
                viewZoomIn.setVisibility(View.VISIBLE);
                viewZoomOut.setVisibility(View.VISIBLE);
                viewFloor.setVisibility(View.VISIBLE);
                editSearch.setVisibility(View.VISIBLE);
            }

        }
        // Every slide end, whatever the state, is broadcast on EventBus as a Message tagged
        // "menuStatus" with the state in what, for other subscribers.
        Message message = Message.obtain();
        message.getData().putString("message", "menuStatus");
        message.what = what;
        EventBus.getDefault().post(message);
    }

    @Override
    public void onResume() {
        try {
            // Registered only while resumed, so location events reach this fragment only when it
            // is visible; EventBus throws when a subscriber registers twice, which the catch
            // absorbs. Location starts here, so results arrive without the button.
            EventBus.getDefault().register(this);
            MixLocation.getInstance().startMixLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        try {
            // Mirrors onResume: stops location updates and event delivery while the fragment is
            // not in the foreground.
            EventBus.getDefault().unregister(this);
            MixLocation.getInstance().stopMixLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
