/*
 * Shows a campus 3D map whose building polygons open an energy-consumption panel when tapped.
 * initView reads intent extras and fragment arguments, then initMapViewWithImageBackground sets up
 * the map view, its tile background and a map-click handler, and starts an async fetch that
 * reports back to this fragment. asyncRecvData turns the first received MapData into clickable
 * polygons through initMap. onRecvEnd then posts INI_IS_SUCCESS so the handler adds fixed markers,
 * and it centers the map on centerPoint. Search results come back through onActivityResult and are
 * shown as a label by setLable.
 */
package com.zalmevex.school.map.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.lorsavan.libs.IconView;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseFragment;
import com.zalmevex.library.touchslide.DensityUtil;
import com.zalmevex.library.touchslide.OnSlideListener;
import com.zalmevex.library.touchslide.TouchSlideView;
import com.zalmevex.mapview.MapBackgroundTexture;
import com.zalmevex.mapview.MapView;
import com.zalmevex.mapview.cobject.MapController;
import com.zalmevex.mapview.cobject.MapData;
import com.zalmevex.mapview.cobject.MapLabel;
import com.zalmevex.mapview.cobject.MapMarker;
import com.zalmevex.mapview.cobject.MapPolygon;
import com.zalmevex.mapview.util.datautil.MapDataUtil20;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.activity.DeliteActivity;
import com.zalmevex.school.map.activity.ErWeiEnergyActivity;
import com.zalmevex.school.map.activity.MapSearchActivity;
import com.zalmevex.school.map.bean.SearchBean;
import com.zalmevex.school.map.utils.Utils;
import com.zalmevex.school.map.utils.ZMapUtil;
import com.zalmevex.school.map.view.LocationButton;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements MapDataUtil20.OnRecvDataLitener so the async map fetch started in
 * initMapViewWithImageBackground calls back into this instance.
 */
public class Data3DMapFragmentEnergy extends BaseFragment implements View.OnClickListener, OnSlideListener, MapDataUtil20.OnRecvDataLitener {

    private TouchSlideView touchSlideView;
    /**
     * Zone id from the "zoneid" argument; it picks the tile URL folder, goes into the map data
     * request and is forwarded to the search activity.
     */
    private String carkParkId;
    private View btnZoomIn;
    private View btnZoomOut;
    private Toolbar toolbar;
    private LocationButton btnLocation;
    private IconView btnSearch;
    private View btnSchool;
    private View btn2D;

    /**
     * Taken from mapView in initView; it stays null if that lookup throws, which is why onDestroy
     * checks it.
     */
    private MapView.LMap lMap;
    /**
     * mapRegion through ratio come from fragment arguments and are copied into the init struct
     * unchanged.
     */
    private double[] mapRegion;
    private double[] mapMoveBound;
    /**
     * Lon/lat the map animates to once the data fetch ends.
     */
    private double[] centerPoint;
    private int[] levelRegion;
    private double maxResolution;
    private float ratio;

    private String map2dId = "";
    private ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
    /**
     * Every polygon built by initMap; it is never cleared here, so each call appends to it and
     * refreshes the whole list.
     */
    private ArrayList<MapPolygon> polygons = new ArrayList<MapPolygon>();
    private Bitmap bmLeft;
    private MapView mapView;
    /**
     * Read once in initView to decide whether the search button is hidden.
     */
    private boolean isShowSearch = true;
    private LinearLayout clearAll;
    private boolean isRefreshMap = false;
    private String filePath;
    private View tu_li;
    /**
     * Forwarded to the 2D activity and to the legend activity; initView replaces the "0" default
     * with the MAP_MID argument, which is null when that key is absent.
     */
    private String mid="0";

    /**
     * Places four markers at fixed lon/lat points, each converted to world coordinates, with
     * bubBitMaps on the first and third and bubBitMap on the second and fourth. mapMarkers is a
     * shared field, so a second call would add four more and refresh all eight.
     */
    private void addMarks() {
        MapMarker marker1 = new MapMarker(ZMapUtil.map2World2f(lMap, new double[]{114.0010468739254090, 33.0086326103919040}), bubBitMaps, ZMapUtil.getRectF2(getActivity()));
        MapMarker marker2 = new MapMarker(ZMapUtil.map2World2f(lMap, new double[]{114.0014968739254090, 33.0086326103929100}), bubBitMap, ZMapUtil.getRectF2(getActivity()));
        MapMarker marker3 = new MapMarker(ZMapUtil.map2World2f(lMap, new double[]{113.99672218345904, 33.009133535021780}), bubBitMaps, ZMapUtil.getRectF2(getActivity()));
        MapMarker marker4 = new MapMarker(ZMapUtil.map2World2f(lMap, new double[]{113.99719218345903, 33.009133535021780}), bubBitMap, ZMapUtil.getRectF2(getActivity()));
        mapMarkers.add(marker1);
        mapMarkers.add(marker2);
        mapMarkers.add(marker3);
        mapMarkers.add(marker4);
        lMap.refreshMapMarkersAsync(mapMarkers);
        lMap.refreshMapAsync();
    }
    /**
     * Markers shown on the map; only addMarks adds to it.
     */
    ArrayList<MapMarker> mapMarkers = new ArrayList<MapMarker>();

    /**
     * Bound to the looper of the thread that creates the fragment. onRecvEnd posts INI_IS_SUCCESS
     * here, so addMarks runs on that thread instead of directly inside the data callback.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INI_IS_SUCCESS:
                    try {
                        addMarks();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REFLUSH_MAP:
                    lMap.refreshMapAsync();
                    break;
            }
        }
    };

    /**
     * Builds one clickable MapPolygon per entry of polygonDatas and tags it with "id/name" in obj
     * for the click handler to parse. It hands the full polygons list to the map after the loop.
     * An exception in one entry is printed and the loop goes on with the next; by then the polygon
     * is already in the list, even if obj was never set.
     */
    private void initMap(MapData mapData) {
        for (int i = 0; i < mapData.polygonDatas.size(); i++) {
            MapData.SingleData data = mapData.polygonDatas.get(i);
            try {

                data.color.order(ByteOrder.nativeOrder());
                MapPolygon polygon = new MapPolygon(data.pointData, lMap.getMapCalculator(), 0, 0);
                polygon.setOnClickListener(new MapPolygon.OnClickListener() {
                    @Override
                    public void onClick(MapPolygon polygon, float[] windowPoint, float[] worldPoint, double[] mapPoint) {
                        // Tapping a building opens the energy panel with its id, name and tapped
                        // map point as arguments.
                        MapEnergyConsumption mapEnergyConsumption=new MapEnergyConsumption();
                        // obj holds "id/name": index 0 is parsed as a long, index 1 is the
                        // building name, empty if no name part was appended.
                        String polygonid = polygon.obj.toString().split("/")[0];
                        Bundle bundle = new Bundle();
                        bundle.putLong("polygonid", Long.parseLong(polygonid));
                        bundle.putString("name", polygon.obj.toString().split("/", -1)[1]);
                        bundle.putDoubleArray("map",mapPoint);
                        mapEnergyConsumption.setArguments(bundle);
                        // Lets the panel size to its content, capped at 200 dp, with the content
                        // itself at 170 dp; the map click handler shrinks it back to 1 px.
                        touchSlideView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        touchSlideView.hideTouchView();
                        touchSlideView.setMaxHeight(DensityUtil.dip2px(getContext(), 200));
                        touchSlideView.setContentViewHeight(DensityUtil.dip2px(getContext(), 170));
                        touchSlideView.setContentView(getActivity(), mapEnergyConsumption);
                    }
                }, Color.argb(150, 0, 240, 20), 0);
                polygons.add(polygon);
                data.other.order(ByteOrder.LITTLE_ENDIAN);
                // The id is the first 8 bytes of other as a little-endian long; e.g. id 42 gives
                // obj "42/", which becomes "42/Library" once the name is appended.
                polygon.obj = data.other.getLong(0) + "/";
                // Copies the whole name buffer by its capacity, then rewinds it to position 0 so
                // any later read starts from the beginning.
                byte nameBytes[] = new byte[data.name.capacity()];
                data.name.get(nameBytes);
                data.name.position(0);
                String name = new String(nameBytes, "utf-8");
                // A name that decodes to the literal text "null" is left off, leaving obj as
                // "id/".
                if (name != null && !name.equals("null")) {
                    polygon.obj = polygon.obj + name;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        lMap.refreshMapPolygonsAsync(polygons);
    }

    /**
     * 地图初始化方法
     */
    private void initMapViewWithImageBackground() {
        // Starts from the controller's defaults and overrides only region, move bound, resolution,
        // ratio and level range.
        MapController.MapInitStruct initStruct = lMap.createDefaultInitStruct();
        initStruct.mapRegion = mapRegion;
        initStruct.mapMoveBound = mapMoveBound;
        initStruct.maxResolution = maxResolution;
        initStruct.ratio = ratio;
        initStruct.levelRegion = levelRegion;
        lMap.initMapView(initStruct);       // 地图初始化
        lMap.setSkewAble(false);            // 禁止地图俯视
        lMap.setRotateAble(false);          // 禁止地图旋转

        lMap.setMapSurfaceHolderCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                lMap.refreshMapAsync();
                lMap.createUndermostTexture(512);
                // 第一次请求图片之前显示的图片内容
                lMap.setMapBackgroundTextureUnknowImage(BitmapFactory.decodeResource(getResources(), R.drawable.loding));
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

        // 设置地图底图
        lMap.setMapBackgroundTexture(new MapBackgroundTexture() {
            @Override
            public String getImageFilePath(int z, int x, int y) {
                // Tiles are cached on external storage under filePath as "z-x-y", while the URL
                // uses the z/x/y path with a .jpg extension.
                return getContext().getExternalFilesDir(filePath).toString() + "/" + z + "-" + x + "-" + y;
            }

            @Override
            public String getImageURL(int z, int x, int y) {
                // For z=3, x=5, y=2 this ends in "data/<zoneid>/mobile/3/5/2.jpg".
                return URLUtil.rootURL + "data/" + carkParkId + "/mobile/" + z + "/" + x + "/" + y + ".jpg";
            }
        });
        lMap.setOnMapClickListener(new MapController.OnClickListener() {
            @Override
            public void onClick(MapController mapController, float[] windowPoint, float[] worldPoint, double[]mapPoint) {
                // Clears any search label and collapses the slide panel to 1 px; requestLayout
                // applies the new height.
                lMap.refreshMapLabelsAsync(null);
                touchSlideView.removeContentView(getActivity());
                touchSlideView.getLayoutParams().height = 1;
                touchSlideView.requestLayout();

            }
        });


        // 开启线程异步获取地图数据
        String chachePath = getContext().getExternalFilesDir(filePath + "Map").getAbsolutePath();
        String baseURL = URLUtil.rootURL + "appMap_getMapData?";
        ArrayList<String> stringArrayList = new ArrayList<String>();
        // A single request entry of the form "ALL,<zoneid>,3D", e.g. "ALL,7,3D" for zone 7.
        stringArrayList.add("ALL" + "," + carkParkId + "," + "3D");
        // Replies arrive on this fragment's OnRecvDataLitener methods, of which asyncRecvData and
        // onRecvEnd do the work.
        MapDataUtil20.asyncGetMapData(this, chachePath, baseURL, "xiaoyuan", stringArrayList);
    }


    public Data3DMapFragmentEnergy() {
    }


    @Override
    public BasePresenter initData() {
        return presenter;
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_3d_map_energy;
    }

    @Override
    public void initView(View view) {


        // Both values come from the hosting activity's intent and are only used when switching to
        // the 2D map.
        map2dId = getIntent().getStringExtra("MAP_2D_ID");
        mapPath = getIntent().getStringExtra("MAP_PATH");
        mapRegion = getArguments().getDoubleArray("mapRegion");
        mapMoveBound = getArguments().getDoubleArray("mapMoveBound");
        maxResolution = getArguments().getDouble("maxResolution");
        ratio = getArguments().getFloat("ratio");
        levelRegion = getArguments().getIntArray("levelRegion");
        centerPoint = getArguments().getDoubleArray("centerPoint");
        carkParkId = getArguments().getString("zoneid");
        filePath = getArguments().getString("filePath");
        mid=getArguments().getString("MAP_MID");

        try {
            mapView = view.findViewById(R.id.main_mmv_map3d);
            lMap = mapView.getLMap();
            // initMapViewWithImageBackground reads carkParkId and filePath, so those arguments
            // have to be read before this call.
            initMapViewWithImageBackground();
        } catch (Exception e) {
            e.printStackTrace();
        }

        bubBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.jszb);
        bubBitMaps  = BitmapFactory.decodeResource(getResources(), R.drawable.zmzb);
        tu_li= view.findViewById(R.id.tu_li);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.left);
        // The listener is on the whole toolbar, not only its navigation icon, and closes the
        // activity.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        btnLocation = view.findViewById(R.id.location);
        btnLocation.hideProgress();
        btnLocation.setOnClickListener(this);
        btnZoomIn = view.findViewById(R.id.zoom_in);
        btnZoomOut = view.findViewById(R.id.zoom_out);
        btn2D=view.findViewById(R.id.button12);
        touchSlideView = view.findViewById(R.id.touchSlideView);
        btn2D.setOnClickListener(this);
        touchSlideView.setOnSlideListener(this);
        btnZoomOut.setOnClickListener(this);
        btnZoomIn.setOnClickListener(this);
        btnSearch = view.findViewById(R.id.search);
        btnSearch.setOnClickListener(this);
        btnSchool = view.findViewById(R.id.school);
        // Image for both buttons of each search label built in setLable.
        bmLeft = Utils.getInstance().stringToBitMap("sanwei_map_left_xiangqing", "drawable", getContext());
        btnSchool.setOnClickListener(this);
        tu_li.setOnClickListener(this);
        if (!isShowSearch) {
            btnSearch.setVisibility(View.GONE);
        }


    }

    /**
     * Dispatches by view id. The search is started with request code 0, and its result is handled
     * in onActivityResult.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button12) {
            startActivity(new Intent(getContext(),ErWeiEnergyActivity.class).putExtra("MAP_PATH", mapPath)
                    .putExtra("MAP_MID", mid)
                    .putExtra("MAP_2D_ID", map2dId));
        } else if (id == R.id.search) {
            startActivityForResult(new Intent(getContext(), MapSearchActivity.class).putExtra("zoneid", "" + carkParkId), 0);
        } else if (id == R.id.zoom_in) {
            lMap.animateZoomOut();
        } else if (id == R.id.zoom_out) {
            lMap.animateZoomIn();
        } else if (id == R.id.tu_li) {
            try {
                // The legend activity is looked up by name at run time, so there is no
                // compile-time link to it. When the class is absent, a short toast is shown
                // instead.
                Class<?> legendActivity = Class.forName("com.zalmevex.school.thematic.map.activity.MonitorLegendActivity");
                Intent intent = new Intent(getContext(), legendActivity);
                intent.putExtra("ID", mid);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                ToastUtil.showShort(getContext(), "专题图模块不存在");
            }
        } else if (id == R.id.location) {
            btnLocation.showProgress();
        }
    }

    private Bitmap bubBitMap;
    private Bitmap bubBitMaps;

    @Override
    public void onRecvData(ArrayList<MapDataUtil20.DataInfo> arrayList, Object object) {

    }

    @Override
    public void asyncProgress(float curProgress) {

    }

    @Override
    public void asyncStringMessage(String message) {

    }

    @Override
    public Object asyncRecvData(ArrayList<MapDataUtil20.DataInfo> infoList, ArrayList<MapData> listData) {
        // Only the first MapData becomes polygons; an empty list leaves the map without any.
        if (listData.size() >= 1) {
            initMap(listData.get(0));
        }
        return null;
    }

    @Override
    public void onRecvList(ArrayList<MapDataUtil20.DataInfo> errorData, ArrayList<ArrayList<MapDataUtil20.DataInfo>> lists) {

    }

    /**
     * errorSet is not inspected, so markers are added and the map moves even when some requests
     * failed. Markers go through handler, while the camera move runs right here.
     */
    @Override
    public void onRecvEnd(ArrayList<String> errorSet, int formatEnd) {
        handler.sendEmptyMessage(INI_IS_SUCCESS);
        lMap.animateToLonlat(centerPoint);              //移动地图到初始位置

    }

    @Override
    public void onSlide(Fragment fragm, int currentItem) {

    }

    @Override
    public void onSlideEnd(Fragment fragm, int currentItem) {
    }

    /**
     * Message codes for handler; only INI_IS_SUCCESS is sent within this class.
     */
    static final int INI_IS_SUCCESS = 1;
    static final int REFLUSH_MAP = 2;


    private ArrayList<MapLabel> labels = new ArrayList<MapLabel>();

    /**
     * For each search result, builds a label whose right button opens DeliteActivity with that
     * result's content, or shows a toast when the content is empty. Since labels is cleared on
     * every pass, only the last result's label stays and the map ends at its location. An empty
     * list changes nothing.
     */
    private void setLable(List<SearchBean> searchBeans) {
        for (int i = 0; i < searchBeans.size(); i++) {
            MapLabel mapLabel = new MapLabel(searchBeans.get(i).getName(), ZMapUtil.map2World2f(lMap, searchBeans.get(i).getLocation()), ZMapUtil.font_size(lMap), Color.BLACK, Color.WHITE);
            // Copied into finals so each label's listener keeps its own result's text.
            final String intro = searchBeans.get(i).getContent();
            final String title = searchBeans.get(i).getName();
            mapLabel.setOnRightButtonClickListener(new MapLabel.OnLabelButtonClickListener() {
                @Override
                public void onClick(MapLabel mapLabel) {
                    if (TextUtils.isEmpty(intro)) {
                        ToastUtil.showShort(getContext(), "暂无详情");
                    } else {
                        startActivity(new Intent(getContext(), DeliteActivity.class).putExtra("title", title).putExtra("id", "0").putExtra("delite", intro));
                    }
                }
            }, bmLeft, bmLeft);
            lMap.animateToLonlat(searchBeans.get(i).getLocation());
            labels.clear();
            labels.add(mapLabel);
            lMap.refreshMapLabelsAsync(labels);
        }
    }
    private String mapPath;

    /**
     * Only takes effect when called before initView runs.
     */
    public void hideSearch() {
        isShowSearch = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the tile texture's loader threads.
        if (lMap != null) {
            lMap.setMapBackgroundTexture(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode: 100 means the search activity returned a list
        // under "SearchBeans".
        switch (resultCode) {
            case 100:
                List<SearchBean> searchBeans = (List<SearchBean>) data.getSerializableExtra("SearchBeans");
                setLable(searchBeans);
                break;
        }
    }
}
