/*
 * Shows one zone's 3D campus map in a fragment, with tiled imagery, clickable building polygons,
 * category markers and search labels. initView reads the zone id and cache folder from the
 * arguments, then fetches the map config; on success initMapViewWithImageBackground sets up the
 * map, tile sources and listeners, and starts the vector data download. That download reports back
 * through the MapDataUtil20 callbacks, where asyncRecvData builds the polygons and onRecvEnd
 * recentres the map. Separately, setCategory turns point categories into markers grouped by name
 * in tagMap, and the left menu list toggles those groups in the shared markers list. Polygon taps
 * and search results both write to mapLabels, so only one label is shown at a time.
 */
package com.zalmevex.school.map.fragment;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.github.lorsavan.http.HttpCacheFeature;
import com.github.lorsavan.http.HttpFeature;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.libs.IconView;
import com.zalmevex.library.touchslide.DensityUtil;
import com.github.lorsavan.utils.ImageLoaderUtil;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseFragment;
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
import com.zalmevex.school.map.activity.DetailActivity;
import com.zalmevex.school.map.activity.MapSearchActivity;
import com.zalmevex.school.map.bean.GeometryBean;
import com.zalmevex.school.map.bean.PointBean;
import com.zalmevex.school.map.bean.SearchBean;
import com.zalmevex.school.map.bean.ToConfigureBeen;
import com.zalmevex.school.map.presenter.Data3dPresenter;
import com.zalmevex.school.map.utils.Utils;
import com.zalmevex.school.map.utils.ZMapUtil;
import com.zalmevex.school.map.viewInterface.Data3dInterface;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class Data3DMapFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        MapDataUtil20.OnRecvDataLitener,

        Data3dInterface {

    /**
     * Hosts the map surface; every map operation in this class goes through the controller lMap
     * taken from it.
     */
    private MapView mapView;
    private MapView.LMap lMap;


    private View btnSchool;
    private IconView btnSearch;
    private View btnZoomIn;
    private View btnZoomOut;

    /**
     * Parsed from the "zoneid" argument and reused in the config URL, tile URLs, the search intent
     * and the map data request code.
     */
    private int mapId;
    private Toolbar toolbar;
    TextView title;
    /**
     * Name of the external-files subfolder that holds cached tiles; the same name plus "Map" holds
     * the downloaded vector data.
     */
    private String filePath;

    Bitmap bitmap;
    /**
     * Set in initMapViewWithImageBackground before the data download starts, so it is filled by
     * the time onRecvEnd animates to it.
     */
    private double[] centerPoint;

    private Data3dPresenter presenter;
    /**
     * The list the REFLUSH_MAP message pushes to the map.
     */
    private ArrayList<MapMarker> showMarkers = new ArrayList<>();   // 显示的marks集合

    /**
     * Union of the marker groups whose categories are currently highlighted in the left menu; it
     * is pushed to the map after every toggle.
     */
    private ArrayList<MapMarker> markers = new ArrayList<>();   // 显示在地图上的marks集合
    /**
     * Filled by initMap and pushed to the map as one batch after a delay.
     */
    private ArrayList<MapPolygon> mapPolygons = new ArrayList<>();


    private LinearLayout leftMenu;
    private ListView leftListView;

    private View zoom_out;
    private View zoom_in;
    private View tagging;
    private Bitmap bmLeft;
    /**
     * Read only once, in initView, so hideSearch must be called before the view is created to hide
     * the search button.
     */
    private boolean isShowSearch = true;
    /**
     * Category name to the markers built for it. It is filled as icons finish loading, so a
     * category picked before its icons arrive adds only the markers loaded so far.
     */
    private Map<String, ArrayList<MapMarker>> tagMap = new HashMap<>();

    @Override
    public int getLayout() {
        return R.layout.fragment_3d_map;
    }

    @Override

    public BasePresenter initData() {
        // setCategory is the Data3dInterface callback that receives the point categories for this
        // zone.
        presenter = new Data3dPresenter(this);
        presenter.requestCategoryAndPoint(mapId + "");
        return presenter;
    }

    /**
     * 从Arguments中获取地图所需参数
     */
    private void setMapConfigure() {
        // Integer.parseInt throws NumberFormatException when "zoneid" is missing or not a whole
        // number, which would abort initView.
        mapId = Integer.parseInt(getArguments().getString("zoneid"));
        filePath = getArguments().getString("filePath");
    }

    public void hideSearch() {
        isShowSearch = false;
    }

    @Override
    public void initView(View viewContent) {
        // Must run first because mapId and filePath feed the URLs and paths built in the steps
        // below.
        setMapConfigure();

        mapView = viewContent.findViewById(R.id.main_mmv_map3d);

        lMap = mapView.getLMap();


        title = viewContent.findViewById(R.id.toolbarTitle);
        toolbar = viewContent.findViewById(R.id.toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        btnZoomIn = viewContent.findViewById(R.id.zoom_in);
        btnZoomOut = viewContent.findViewById(R.id.zoom_out);
        btnSearch = viewContent.findViewById(R.id.search);
        btnSchool = viewContent.findViewById(R.id.school);
        leftMenu = viewContent.findViewById(R.id.left_menu);
        leftListView = viewContent.findViewById(R.id.left_listview);

        zoom_out = viewContent.findViewById(R.id.zoom_out);
        zoom_in = viewContent.findViewById(R.id.zoom_in);
        tagging = viewContent.findViewById(R.id.tagging);
        setListener();
        // Bitmap used for both button states of every label's right button, looked up by drawable
        // name.
        bmLeft = Utils.getInstance().stringToBitMap("sanwei_map_left_xiangqing", "drawable", getContext());
        if (!isShowSearch) {
            btnSearch.setVisibility(View.GONE);
        }
        getMapInit();
    }

    private void getMapInit() {
        getStatusView().showLoadingView();
        // For zone 7 this requests rootURL + "map_getMapConfig?zoneid=7".
        String url = URLUtil.rootURL + "map_getMapConfig?zoneid=" + mapId;
        HttpManager.getInstance().get(url, new StringCallback() {
                    @Override
                    public void onError(Call call, IOException e) {
                        getStatusView().showReloadView();

                    }

                    @Override
                    public void onSuccess(Call call, String data) {
                        // When status is false, only the error view is shown: the map is never
                        // initialised, so no tiles, polygons or recentring follow.
                        ToConfigureBeen toConfigureBeen = JSON.parseObject(data, ToConfigureBeen.class);
                        if (toConfigureBeen.isStatus()) {
                            getStatusView().showNormalView();
                            initMapViewWithImageBackground(toConfigureBeen);
                            title.setText(toConfigureBeen.getName());
                        } else {
                            getStatusView().showErrorView();
                        }
                    }
                }, new HttpFeature[]{HttpCacheFeature.hasCache}
        );
    }

    private void setListener() {
        btnZoomOut.setOnClickListener(this);
        btnZoomIn.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        tagging.setOnClickListener(this);
        leftListView.setOnItemClickListener(this);
        zoom_out.setOnClickListener(this);
        zoom_in.setOnClickListener(this);
        btnSchool.setOnClickListener(this);
    }

    @Override
    public void setCategory(final List<PointBean> list) {

        // Categories with a null geometry list get no markers; each geometry in a category starts
        // its own icon load and yields its own marker.
        for (PointBean bean : list) {
            if (bean.getGeometry() != null) {
                for (GeometryBean geometry : bean.getGeometry()) {
                    setBitmapForUrlToMarker(geometry, bean);
                }
            }
        }

        ListItemAdapter<PointBean> adapter = new ListItemAdapter<PointBean>(getContext(), R.layout.map3d_left_item, list) {
            @Override
            protected void convert(ViewHolder holder, final PointBean bean) {
                holder.setText(R.id.type_name, bean.getName());
                // Colours are stored on the bean as resource ids, so onItemClick only swaps ids
                // and calls notifyDataSetChanged to repaint the row.
                holder.getView().setBackgroundColor(getResources().getColor(bean.getBackgroudColor()));
                holder.setTextColor(R.id.type_name, getResources().getColor(bean.getTextColor()));
                // The "清除" row is the clear action and uses a bundled icon; every other row loads
                // its icon from the server.
                if (bean.getName().equals("清除")) {
                    holder.setImageResource(R.id.image, R.drawable.hhxy_clear);
                } else {
                    ImageLoaderUtil.getInstance().setIamageLoader(getActivity(), (ImageView) holder.getView(R.id.image), URLUtil.rootURL + bean.getIcon());
                }
            }
        };
        leftListView.setAdapter(adapter);

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The school button is registered as a listener but does nothing.
        if (id == R.id.school) {
            return;
        }
        if (id == R.id.search) {
            this.startActivityForResult(new Intent(getContext(), MapSearchActivity.class).putExtra("zoneid", mapId + ""), 0);
        } else if (id == R.id.tagging) {
            // Open or closed is read from the menu's current width: 0 counts as closed, and any
            // other width, including one in mid-animation, starts a hide.
            if (leftMenu.getLayoutParams().width == 0) {
                showLeftMenu();
            } else {
                hideLeftMenu();
            }
        } else if (id == R.id.zoom_in) {
            lMap.animateZoomOut();
        } else if (id == R.id.zoom_out) {
            lMap.animateZoomIn();
        }
    }

    /*
    * 隐藏左侧菜单
    * */
    private void hideLeftMenu() {
        // Animates the width from 150dp in pixels down to 0 over 200 ms; at density 2 that runs
        // from 300 px to 0. Each frame writes the width into the layout params and calls
        // requestLayout so the menu reflows.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(DensityUtil.dip2px(getContext(), 150.0f), 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                leftMenu.getLayoutParams().width = (int) animation.getAnimatedValue();
                leftMenu.requestLayout();
            }
        });
        valueAnimator.setDuration(200);
        valueAnimator.start();
    }

    /*
    * 显示左侧菜单
    * */
    private void showLeftMenu() {
        // Mirror of hideLeftMenu, growing the width from 0 up to 150dp in pixels over 200 ms.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, DensityUtil.dip2px(getContext(), 150.0f));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                leftMenu.getLayoutParams().width = (int) animation.getAnimatedValue();
                leftMenu.requestLayout();
            }
        });
        valueAnimator.setDuration(200);
        valueAnimator.start();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the tile texture's loader threads.
        if (lMap != null) {
            lMap.setMapBackgroundTexture(null);
        }
    }


    static final int INI_IS_SUCCESS = 1;
    /**
     * Message code that pushes showMarkers to the map and then requests a redraw.
     */
    static final int REFLUSH_MAP = 2;

    /**
     * Handler created with the default constructor, so it runs on the looper of the thread that
     * built the fragment; message codes other than REFLUSH_MAP are ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFLUSH_MAP:
                    lMap.refreshMapMarkersAsync(showMarkers);
                    lMap.refreshMapAsync();
                    break;
            }
        }
    };


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items are the same PointBean objects passed to setCategory, so changing
        // their colour ids here changes what convert draws.
        ListItemAdapter<PointBean> adapter = (ListItemAdapter) parent.getAdapter();
        PointBean bean = adapter.getItem(position);
        // Clear removes every marker from the map and resets every row to grey text on a
        // transparent background, then returns before the toggle logic.
        if (bean.getName().equals("清除")) {
            markers.clear();

            lMap.refreshMapMarkersAsync(markers);

            for (int i = 0; i < adapter.getCount(); i++) {
                PointBean item = adapter.getItem(i);
                item.setTextColor(R.color.grey7);
                item.setBackgroudColor(R.color.touming);
            }
            adapter.notifyDataSetChanged();
            return;
        }

        // A transparent background marks a row as unselected. For example, tapping an unselected
        // category with 3 loaded markers adds those 3 to markers and pushes the list; tapping it
        // again removes them.
        if (bean.getBackgroudColor() == R.color.touming) {
            bean.setTextColor(R.color.white);
            bean.setBackgroudColor(R.color.colorPrimaryPress);
            // 获取该点对应的marker
            if (tagMap.get(bean.getName()) != null && tagMap.get(bean.getName()).size() != 0) {
                markers.addAll(tagMap.get(bean.getName()));
                lMap.refreshMapMarkersAsync(markers);
            }
        } else {
            bean.setTextColor(R.color.grey7);
            bean.setBackgroudColor(R.color.touming);
            // 获取该点对应的marker,然后消除
            if (tagMap.get(bean.getName()) != null && tagMap.get(bean.getName()).size() != 0) {
                // removeAll drops every entry equal to one in the group, so markers added twice by
                // repeated selections are all removed.
                markers.removeAll(tagMap.get(bean.getName()));
                lMap.refreshMapMarkersAsync(markers);
            }
        }
        adapter.notifyDataSetChanged();

    }


    //设置url类型的图标
    private void setBitmapForUrlToMarker(final GeometryBean bean, final PointBean pointBean) {

        // Loads the category icon once per geometry; each ready bitmap becomes a new marker that
        // is only stored in tagMap and not shown until its category is selected.
        Glide.with(getActivity()).load(URLUtil.rootURL + pointBean.getIcon())
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        String str = bean.getCoordinate();
                        // A coordinate such as "[120.1,30.2]" loses its brackets and splits into
                        // {120.1, 30.2}; values after the second are ignored, and fewer than two
                        // throw inside this callback, so no marker is made.
                        str = str.replace("[", "").replace("]", "");
                        String[] strings = str.split(",");

                        double[] lonLat = new double[]{Double.parseDouble(strings[0]), Double.parseDouble(strings[1])};
                        // Longitude and latitude are converted to the map's world coordinates
                        // through lMap before the marker is placed.
                        float[] worldPoint = ZMapUtil.map2World2f(lMap, lonLat);
                        MapMarker mapMarker = new MapMarker(worldPoint, resource, ZMapUtil.getRectF(getActivity()));

                        //如果map集合中对应的没有记录，就把这个marker放到集合中
                        if (tagMap.get(pointBean.getName()) == null) {
                            ArrayList<MapMarker> mapMarkers = new ArrayList<MapMarker>();
                            mapMarkers.add(mapMarker);
                            tagMap.put(pointBean.getName(), mapMarkers);
                        } else {
                            tagMap.get(pointBean.getName()).add(mapMarker);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // A failed icon load produces no marker for that geometry.
                        super.onLoadFailed(e, errorDrawable);
                    }
                });
    }


    @Override
    public void asyncStringMessage(String data) {
    }

    @Override
    public Object asyncRecvData(ArrayList<MapDataUtil20.DataInfo> info, ArrayList<MapData> datas) {
        // Only the first MapData is used; an empty list leaves the map without polygons.
        if (datas.size() >= 1) {
            initMap(datas.get(0));
        }
        return null;
    }


    @Override
    public void onRecvData(ArrayList<MapDataUtil20.DataInfo> info, Object dat) {

    }

    @Override
    public void onRecvList(ArrayList<MapDataUtil20.DataInfo> info, ArrayList<ArrayList<MapDataUtil20.DataInfo>> datas) {


    }

    @Override
    public void onRecvEnd(ArrayList<String> err, int finishCount) {
        // Called when the download finishes: it sends INI_IS_SUCCESS and then animates the map to
        // the configured centre.
        handler.sendEmptyMessage(INI_IS_SUCCESS);
        lMap.animateToLonlat(centerPoint);
    }

    @Override
    public void asyncProgress(float percent) {

    }

    private void initMapViewWithImageBackground(ToConfigureBeen toConfigureBeen) {
        // The order is minLon, minLat, maxLon, maxLat, and the same array is given as both the map
        // region and the move bound.
        double[] region = new double[]{

                toConfigureBeen.getLeftbottomlon(),         //minLon
                toConfigureBeen.getLeftbottomlat(),         //minLat
                toConfigureBeen.getRighttoplon(),           //maxLon
                toConfigureBeen.getRighttoplat(),           //maxLat
        };
        double maxResolution = toConfigureBeen.getMaxresolution();   //地图最小分辨率
        int[] minMaxLevel = new int[]{
                toConfigureBeen.getMinzoom(),                    //地图最小级别
                toConfigureBeen.getMaxzoom()                     //地图最大级别
        };
        centerPoint = new double[]{
                toConfigureBeen.getCenterlon(),     //centerLon
                toConfigureBeen.getCenterlat()      //centerLat
        };


        // Starts from the controller's default init struct and overrides only the fields set below
        // before initMapView.
        MapController.MapInitStruct mapInitStruct = lMap.createDefaultInitStruct();
        mapInitStruct.mapRegion = region;
        mapInitStruct.mapMoveBound = region;
        mapInitStruct.maxResolution = maxResolution;
        mapInitStruct.levelRegion = minMaxLevel;
        mapInitStruct.ratio = 0.1f;
        lMap.initMapView(mapInitStruct);

        /*
        * 关闭地图的倾斜和旋转
        * */
        lMap.setSkewAble(false);
        lMap.setRotateAble(false);

        //设置mapView的回调
        lMap.setMapSurfaceHolderCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Each time the surface is created, the map is redrawn, a 512 undermost texture is
                // created and the loading drawable is set as the background texture's unknown
                // image.
                lMap.refreshMapAsync();
                lMap.createUndermostTexture(512);
                lMap.setMapBackgroundTextureUnknowImage(BitmapFactory.decodeResource(getResources(),R.drawable.loding));
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });


        //创建数据瓦片贴图数据
        lMap.setMapBackgroundTexture(new MapBackgroundTexture() {
            @Override
            public String getImageURL(int level, int latIndex, int lonIndex) {
                // For mapId 7, level 3, latIndex 2 and lonIndex 5 this gives rootURL +
                // "data/7/mobile/3/2/5.jpg".
                return URLUtil.rootURL + "data/" + mapId + "/mobile/"
                        + level + "/" + latIndex + "/" + lonIndex + ".jpg";
            }

            @Override
            public String getImageFilePath(int level, int latIndex, int lonIndex) {

                // The same tile is cached as "3-2-5" in the external files folder named by
                // filePath.
                return getContext().getExternalFilesDir(filePath).toString() + "/" + level + "-" + latIndex + "-" + lonIndex;
            }
        });

        //map点击事件
        lMap.setOnMapClickListener(new MapController.OnClickListener() {
            @Override
            public void onClick(MapController controller, float[] scrPos, float[] mapPos, double[] mapLonLat) {
                // A tap on empty map passes null to clear the label; a polygon tap sets its own
                // label through mapLabels.
                lMap.refreshMapLabelsAsync(null);
            }
        });


        //下载实例化
        String mapDataDir = getContext().getExternalFilesDir(filePath + "Map").getAbsolutePath();
        String path = URLUtil.rootURL + "appMap_getMapData?";
        ArrayList<String> pathCode = new ArrayList<String>();
        pathCode.add("ALL," + mapId + ",3D");
        MapDataUtil20.asyncGetMapData(this, mapDataDir, path, "xiaoyuan", pathCode);


    }

    /**
     * Shared by polygon taps and setLabels; both clear it before adding one label, so at most one
     * label shows at a time.
     */
    private ArrayList<MapLabel> mapLabels = new ArrayList<>();

    private void initMap(MapData mapData) {
        for (int i = 0; i < mapData.polygonDatas.size(); i++) {
            final MapData.SingleData data = mapData.polygonDatas.get(i);
            try {
                // Sets the colour buffer to the device's native byte order before the polygon
                // reads it.
                data.color.order(ByteOrder.nativeOrder());

                // The click listener reads polygon.obj only when the polygon is tapped, so it sees
                // the id and name set further down in this loop.
                MapPolygon polygon = new MapPolygon(data.pointData, lMap.getMapCalculator(), 0, 0);
                //设置点击事件
                polygon.setOnClickListener(new MapPolygon.OnClickListener() {
                    @Override
                    public void onClick(final MapPolygon mapPolygon, float[] srcPos, float[] mapPos, double[] mapLonLat) {


                        // obj has the form "id/name"; split with limit -1 keeps a trailing empty
                        // string, so "42/" gives an empty title instead of throwing on index 1.
                        MapLabel mapLabel = new MapLabel(mapPolygon.obj.toString().split("/", -1)[1], mapPos,
                                ZMapUtil.font_size(lMap), Color.rgb(51, 102, 153), Color.WHITE);
                        mapLabel.setOnRightButtonClickListener(new MapLabel.OnLabelButtonClickListener() {
                            @Override
                            public void onClick(MapLabel label) {
                                startActivity(new Intent(getContext(), DetailActivity.class)
                                        .putExtra("title", mapPolygon.obj.toString().split("/", -1)[1])
                                        .putExtra("id", mapPolygon.obj.toString().split("/")[0])
                                        .putExtra("delite", "")
                                );
                            }
                        }, bmLeft, bmLeft);

                        mapLabels.clear();
                        mapLabels.add(mapLabel);
                        lMap.refreshMapLabelsAsync(mapLabels);
                        lMap.refreshMapAsync();
                    }
                }, Color.argb(150, 0, 240, 20), 0);
                // The polygon is added before its id and name are read, so an exception in those
                // steps leaves it in the list with an incomplete obj.
                mapPolygons.add(polygon);

                // The id is the little-endian long at byte offset 0 of the other buffer; for id 42
                // obj starts as "42/".
                data.other.order(ByteOrder.LITTLE_ENDIAN);
                //设置ID
                polygon.obj = data.other.getLong(0) + "/";
                //获取名称
                byte[] nameBytes = new byte[data.name.capacity()];
                data.name.get(nameBytes);
                // Rewinds the name buffer after the bulk read so it can be read again from the
                // start.
                data.name.position(0);
                String name = new String(nameBytes, "utf-8");
                //设置名称
                if (name != null && !name.equals("null")) {
                    polygon.obj = polygon.obj + name;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // All polygons collected above are pushed to the map in one batch, 3000 ms after parsing
        // ends.
        this.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lMap.refreshMapPolygonsAsync(mapPolygons);
            }
        }, 3000);

    }

    private void setLabels(List<SearchBean> beans) {
        // Every bean in turn animates the map to itself and replaces the single label, so after
        // the loop only the last result is labelled and the map moves toward it.
        for (int i = 0; i < beans.size(); i++) {
            final double[] lonLat = new double[]{beans.get(i).getLocation()[0], beans.get(i).getLocation()[1]};
            MapLabel mapLabel = new MapLabel(
                    beans.get(i).getName(),
                    ZMapUtil.map2World2f(lMap, lonLat),
                    ZMapUtil.font_size(lMap), Color.BLACK, Color.WHITE);
            final String intro = beans.get(i).getContent();
            final String title = beans.get(i).getName();
            mapLabel.setOnRightButtonClickListener(new MapLabel.OnLabelButtonClickListener() {
                @Override
                public void onClick(MapLabel label) {
                    // Results with empty content show the "暂无详情" toast instead of opening details;
                    // others open DetailActivity with id "0" and the content passed as "delite".
                    if (TextUtils.isEmpty(intro)) {
                        ToastUtil.showShort(getContext(), "暂无详情");
                    } else {
                        startActivity(new Intent(getContext(), DetailActivity.class)
                                .putExtra("title", title)
                                .putExtra("id", "0")
                                .putExtra("delite", intro)
                        );
                    }
                }
            }, bmLeft, bmLeft);
            lMap.animateToLonlat(lonLat);
            mapLabels.clear();
            mapLabels.add(mapLabel);
            lMap.refreshMapLabelsAsync(mapLabels);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on resultCode rather than requestCode; only 100 reads the "SearchBeans" list,
        // so any other result, including a cancel, never touches data.
        switch (resultCode) {
            case 100:
                setLabels(data.<SearchBean>getParcelableArrayListExtra("SearchBeans"));
                break;
        }
    }

    private void openUrl(String url) {
        // Opens the URL in any activity that handles ACTION_VIEW, started in a new task.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
