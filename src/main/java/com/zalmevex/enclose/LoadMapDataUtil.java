/*
 * Loads floor map data, turns each floor's binary records into drawable polygons, 3D models, texts
 * and image markers, and decides which of them the map shows. FloorMapView2 drives it through
 * callbacks: onRecvList starts a load, asyncRecvData parses units with refreshMapUnitAsync and
 * shows the first one at once, onRecvData and onRecvEnd finish, and onChangeDataKeys switches
 * floors among the parsed units kept in floorUnits. Each parsed unit is a list whose fixed
 * positions hold berths, road names, markers, start view, layered polygons, models, zone names and
 * model names, and refleshData reads those positions back. showMap must run before data arrives,
 * because onRecvList writes into the park it stores.
 */
package com.zalmevex.enclose;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.Toast;

import com.zalmevex.enclose.entity.CarBerthData;
import com.zalmevex.mapview.MapView;
import com.zalmevex.mapview.cobject.MapController;
import com.zalmevex.mapview.cobject.MapData;
import com.zalmevex.mapview.cobject.MapMarker;
import com.zalmevex.mapview.cobject.MapModel;
import com.zalmevex.mapview.cobject.MapPolygon;
import com.zalmevex.mapview.cobject.MapText;
import com.zalmevex.mapview.data.CarParkDataList;
import com.zalmevex.mapview.util.datautil.MapDataUtil20;
import com.zalmevex.mapview.util.utils.ImageUtil;
import com.zalmevex.mapview.util.utils.StringUtil;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.mapview.views.FloorMapView2;
import com.zalmevex.mapview.views.FloorMapViewCallGetData2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 地图数据加载和显示
 */
public class LoadMapDataUtil implements MapDataUtil20.OnRecvDataLitener, FloorMapView2.OnChangeDataKeysListener {
    /**
     * Placeholder for markers whose image cannot be obtained; it is static and created on first
     * use in getBitmap, so it is sized with the density of the first map that needed it.
     */
    private static Bitmap unkonwBitmap;
    @SuppressLint("UseSparseArrays")
    private static HashMap<String, Bitmap> markerImages = new HashMap<String, Bitmap>();
    /**
     * Directory name handed to MapDataUtil20.getFilePath to build the local path where map data is
     * cached.
     */
    public static String mapFilePath = "bobomap";
    private MapView.LMap lMap;
    private Context context;

    private FloorMapView2 floorMapView;
    public MapPolygon.OnClickListener modelClickListener;
    private MapPolygon.OnClickListener carbertchClickListener;
    /**
     * Parsed floor units keyed by DataInfo.dataKeys; it is set at the end of asyncRecvData, and
     * floor switches are ignored while it is null.
     */
    private HashMap<String, Object> floorUnits;
    private ArrayList<MapDataUtil20.DataInfo> allDataInfo;
    /**
     * Markers of the floor on display; refreshMarkers hands the map a copy of it.
     */
    private ArrayList<MapMarker> currentMarkers;
    private boolean isShowMarker = false;
    private Object searchResourse;
    /**
     * When false, asyncRecvData parses and stores only the first unit.
     */
    private boolean isAllLoadMapData = true;
    private String currentDataKeys;
    /**
     * Root keys last passed to showMap; a repeat request with equal keys skips reloading.
     */
    private String currentRootDataKeys;
    private CarParkDataList.SinglePark currentPark;
    private LoadMapDataListener listener;
    /**
     * Map scale at which refleshData switches between the model view and the flat polygon view.
     */
    public final int CHANGE_SCALE = 50;

    /**
     * 构造方法
     */
    public LoadMapDataUtil(LoadMapDataListener listener, FloorMapView2 floorMapView, MapPolygon.OnClickListener modelClickListener,
                           MapPolygon.OnClickListener carbertchClickListener, boolean isAllLoadMapData) {
        // The instance registers itself on floorMapView for data and floor-change callbacks, so
        // the view calls back into it once showMap asks it to load.
        lMap = floorMapView.getLMap();
        context = floorMapView.getContext();
        floorMapView.setOnRecvDataListener(this);
        floorMapView.setOnChangeDataKeysListener(this);
        this.modelClickListener = modelClickListener;
        this.carbertchClickListener = carbertchClickListener;
        this.isAllLoadMapData = isAllLoadMapData;
        this.floorMapView = floorMapView;
        this.listener = listener;
        floorMapView.setCallGetDataListener(new FloorMapViewCallGetData2() {
            @Override
            public void callGetData(MapDataUtil20.OnRecvDataLitener listener, ArrayList<String> dataKeysList) {
                // Every data request from the view goes to asyncGetMapData with the local cache
                // path, the appMap_getMapData endpoint under URLUtil.rootURL, a fixed manager key,
                // and the skey parameter prefixed with "&" so it can be appended to the query.
                String localPath = MapDataUtil20.getFilePath(context, mapFilePath);
                String url = URLUtil.rootURL + "appMap_getMapData?";
                String managerKey = "xiaoyuan";
                String skey = "&" + URLUtil.getSkeyParam();
                MapDataUtil20.asyncGetMapData(listener, localPath, url, managerKey, dataKeysList, skey);
            }
        });
    }

    /**
     * 从缓存、本地文件或网络获取标注图片，获取不到时返回"?"占位图
     */
    private Bitmap getBitmap(String imgUrl) {
        // The placeholder is a "?" box of 40 by 20 scaled by density, e.g. 80 by 40 pixels at
        // density 2.
        if (unkonwBitmap == null) {
            unkonwBitmap = ImageUtil.createRectTextBitmap("?", 0xff0000ff, 0xaaff8888, lMap.getDensity() * 40, lMap.getDensity() * 20);
        }
        Bitmap bitmap = unkonwBitmap;
        // Lookup order: memory cache, then the local file named by
        // StringUtil.getImageURLLocalFile, then a download into that file; a cached entry is
        // returned without touching disk or network.
        if (markerImages.containsKey(imgUrl)) {
            bitmap = markerImages.get(imgUrl);
        } else {
            File file = new File(StringUtil.getImageURLLocalFile(context, imgUrl));
            if (file.exists()) {
                try {
                    bitmap = BitmapFactory.decodeFile(file.toString());
                    // Decoded images are scaled to a quarter of their pixel size times the screen
                    // density. A file that cannot be decoded is deleted, so the next call
                    // downloads it again, and the placeholder is used.
                    if (bitmap == null) {
                        file.delete();
                        return unkonwBitmap;
                    }
                    // For example, a 200 by 100 image at density 2 becomes 100 by 50.
                    bitmap = ImageUtil.resizeBitmap(bitmap, bitmap.getWidth() / 4f * lMap.getDensity(), bitmap.getHeight() / 4f * lMap.getDensity());
                    markerImages.put(imgUrl, bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    URL url = new URL(imgUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    // A server that does not connect within 6 s or stalls for 8 s ends in the
                    // catch below; bitmap has not been reassigned yet, so the placeholder is
                    // returned.
                    con.setConnectTimeout(6000);
                    con.setReadTimeout(8000);
                    // 获得输入流
                    InputStream is = con.getInputStream();
                    // The download goes straight into the local cache file; an interrupted
                    // transfer deletes it below, so the next call downloads it again.
                    OutputStream os = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int ch = 0;
                    // Copies in 1 KB chunks until read reports no more bytes.
                    while ((ch = is.read(buffer)) > 0) {
                        os.write(buffer, 0, ch);
                    }
                    is.close();
                    os.close();
                    bitmap = BitmapFactory.decodeFile(file.toString());
                    if (bitmap != null) {
                        bitmap = ImageUtil.resizeBitmap(bitmap, bitmap.getWidth() / 4f * lMap.getDensity(), bitmap.getHeight() / 4f * lMap.getDensity());
                        markerImages.put(imgUrl, bitmap);
                    } else {
                        // A downloaded file that does not decode stays on disk, so the next lookup
                        // takes the local-file branch, which deletes it.
                        bitmap = unkonwBitmap;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    file.delete();
                }
            }

        }
        return bitmap;
    }

    /**
     * 获取name string
     *
     * @param charsetName 编码
     */
    private String getByteBufferString(ByteBuffer nameBuffer, String charsetName) {
        // Copies the whole buffer capacity from offset 0, ignoring the current position and limit,
        // then resets the position to 0. Because of "" + name, a null or empty buffer or an
        // unknown charset yields the string "null"; callers compare against "null" to detect a
        // missing name, which also drops a name that reads "null" in any letter case.
        String name = null;
        if (nameBuffer != null && nameBuffer.capacity() > 0) {
            byte[] nameByte = new byte[nameBuffer.capacity()];
            nameBuffer.position(0);
            nameBuffer.get(nameByte);
            nameBuffer.position(0);
            try {
                name = new String(nameByte, charsetName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return "" + name;
    }

    /**
     * 初始化地图视图，并把一个地图单元的数据解析为图形对象列表
     */
    @SuppressLint("UseSparseArrays")
    private Object refreshMapUnitAsync(MapData data, MapDataUtil20.DataInfo info) {
        // The shared view is initialised with this unit's region and bounds before parsing, so the
        // world transforms done below by mapCalculator use this unit; parsing several units
        // reinitialises the same lMap each time.
        MapController.MapInitStruct initStruct = lMap.createDefaultInitStruct();
        initStruct.mapRegion = data.mapRegion;
        initStruct.mapMoveBound = data.mapBound;

        //缩放等级范围
        initStruct.levelRegion = new int[]{1, 8};
        //地图倾斜角度范围
        lMap.setSkewRegion(new float[]{-45, 0});
        // For example, a bound 2048 units wide gives a maxResolution of 4.
        initStruct.maxResolution = (data.mapBound[2] - data.mapBound[0]) / 512;

        lMap.initMapView(initStruct);
        //地图的背景纹理
        lMap.createUndermostTexture(512);
        final MapController.MapCalculator mapCalculator = lMap.getMapCalculator();
        //按图层分组的多边形
        HashMap<Byte, ArrayList<MapPolygon>> polygonMap = new HashMap<Byte, ArrayList<MapPolygon>>();
        ArrayList<MapPolygon> carber = new ArrayList<MapPolygon>();
        ArrayList<MapText> roads = new ArrayList<MapText>();
        ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
        ArrayList<MapText> nums = new ArrayList<>();
        ArrayList<MapModel> models = new ArrayList<>();
        ArrayList<MapText> modelTexts = new ArrayList<MapText>();


        //创建字体画笔
        Paint textPaint = new Paint();
        Paint linePaint = new Paint();
        textPaint.setColor(0xff5566ee);//创建地图中文字的样式
        linePaint.setColor(0xffff77ff);//创建地图中文字的样式
        textPaint.setTextSize(12 * lMap.getDensity());
        linePaint.setTextSize(15 * lMap.getDensity());
        //数据总条数，用于计算进度
        int maxCount = data.lineDatas.size()
                + data.polygonDatas.size()
                + data.modelDatas.size()
                + data.pointDatas.size();
        int count = 0;

        //初始化地图中的四个点坐标
        float markerLeft = 9999999, markerTop = 9999999, markerRight = -9999999, markerBottom = -9999999;
        //定义世界坐标矩阵[左，上，右，下]
        float[] world = new float[4];
        // world holds the map bound in world coordinates as [left, top, right, bottom].
        lMap.getMapCalculator().transformMapToWorld2f(data.mapBound, world);

        for (int i = 0; i < data.modelDatas.size(); i++) {
            count++;
            listener.onProgress((int) (1f * count / maxCount * 100));
            MapData.SingleData singleData = data.modelDatas.get(i);
            // The color buffer is read in native byte order: the int at offset 0 is the fill colour
            // and the int at offset 4 is the side colour. The buffer must therefore hold at
            // least 8 bytes.
            singleData.color.order(ByteOrder.nativeOrder());
            int color = singleData.color.getInt(0);
            int sideColor = singleData.color.getInt(4);
            // Heights of 1 or less are passed as 1.
            MapModel mapModel = new MapModel(singleData.pointData, mapCalculator, color, sideColor, singleData.height > 1 ? singleData.height : 1);
            //获取全图房间名称
            String name = getByteBufferString(singleData.name, "utf-8");
            if (!name.equalsIgnoreCase("null"))
                modelTexts.add(new MapText(name, mapModel.centerWorld, textPaint));
            if (mapModel.isModelValid()) {
                models.add(mapModel);
                // A valid model also gets a flat polygon with the same outline and colours, tagged
                // with its name and id, wired to modelClickListener and put in layer 65, the
                // lowest key the merge below takes.
                MapPolygon polygon = new MapPolygon(singleData.pointData, mapCalculator, singleData.color.getInt(0), singleData.color.getInt(4));
                polygon.obj = new CarBerthData(name, singleData.id);
                //模型点击
                polygon.setOnClickListener(modelClickListener, singleData.color.getInt(0), singleData.color.getInt(4));
                if (polygon.isPolygonValid()) {
                    Byte key = 65;
                    if (!polygonMap.containsKey(key)) {
                        polygonMap.put(key, new ArrayList<MapPolygon>());
                    }
                    polygonMap.get(key).add(polygon);
                }
            }
        }

        //区域数据
        for (int i = 0; i < data.polygonDatas.size(); i++) {
            count++;
            listener.onProgress((int) (1f * count / maxCount * 100));
            // A zone's layer comes from the first byte of other; a zone with an invalid outline or
            // an empty other is dropped together with its name.
            MapData.SingleData sigleZone = data.polygonDatas.get(i);
            sigleZone.color.order(ByteOrder.nativeOrder());
            MapPolygon polygon = new MapPolygon(sigleZone.pointData, mapCalculator, sigleZone.color.getInt(0), sigleZone.color.getInt(4));
            String name = getByteBufferString(sigleZone.name, "utf-8");
            MapText polygonName = null;
            if (!name.equalsIgnoreCase("null"))
                polygonName = new MapText(name, polygon.centerWorld, textPaint);
            if (polygon.isPolygonValid() && sigleZone.other.capacity() > 0) {
                Byte key = sigleZone.other.get(0);
                if (!polygonMap.containsKey(key)) {
                    polygonMap.put(key, new ArrayList<MapPolygon>());
                }
                polygonMap.get(key).add(polygon);
                // A named zone whose second byte is 99 is handled as a berth: its centre widens
                // the start-view bounds, it joins carber, its text shares its CarBerthData, and
                // its click colours come from offsets 8 and 12, so this colour buffer must hold at
                // least 16 bytes.
                if (sigleZone.other.capacity() > 1 && sigleZone.other.get(1) == 99 && polygonName != null) {
                    markerLeft = polygon.centerWorld[0] < markerLeft ? polygon.centerWorld[0] : markerLeft;
                    markerTop = polygon.centerWorld[1] < markerTop ? polygon.centerWorld[1] : markerTop;
                    markerRight = polygon.centerWorld[0] > markerRight ? polygon.centerWorld[0] : markerRight;
                    markerBottom = polygon.centerWorld[1] > markerBottom ? polygon.centerWorld[1] : markerBottom;
                    carber.add(polygon);
                    polygon.obj = new CarBerthData(name, sigleZone.id);
                    polygonName.obj = polygon.obj;
                    nums.add(polygonName);
                    polygon.setOnClickListener(carbertchClickListener, sigleZone.color.getInt(8), sigleZone.color.getInt(12));
                } else {
                    if (polygonName != null)
                        nums.add(polygonName);
                }
            }
        }
        for (int i = 0; i < data.lineDatas.size(); i++) {
            count++;
            listener.onProgress((int) (1f * count / maxCount * 100));
            MapData.SingleData lineData = data.lineDatas.get(i);
            lineData.color.order(ByteOrder.nativeOrder());
            // Lines become width-based polygons with a side colour of 0; a road name is kept even
            // when its line is dropped.
            MapPolygon polygon = new MapPolygon(lineData.pointData, mapCalculator, lineData.color.getInt(0), 0, lineData.width);
            String road = getByteBufferString(lineData.name, "utf-8");
            if (!road.equalsIgnoreCase("null"))
                roads.add(new MapText(road, polygon.centerWorld, linePaint));
            if (polygon.isPolygonValid() && lineData.other.capacity() > 0) {
                Byte key = lineData.other.get(0);
                if (!polygonMap.containsKey(key)) {
                    polygonMap.put(key, new ArrayList<MapPolygon>());
                }
                polygonMap.get(key).add(polygon);
            }
        }

        for (int i = 0; i < data.pointDatas.size(); i++) {
            count++;
            try {
                lMap.setProgressAsync(1f * count / maxCount);
                listener.onProgress((int) (1f * count / maxCount * 100));
                // other is read with relative gets from its current position: an int point type,
                // an int length n, then n bytes of UTF-8 image URL. pointData holds x and y as
                // doubles at offsets 0 and 8. Any exception skips just this marker.
                MapData.SingleData marker = data.pointDatas.get(i);
                marker.other.order(ByteOrder.nativeOrder());
                int pointtype = marker.other.getInt();
                byte[] imageUrlBytes = new byte[marker.other.getInt()];
                marker.other.get(imageUrlBytes);
                String imageUrl = null;
                try {
                    imageUrl = new String(imageUrlBytes, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Bitmap bmp = getBitmap(imageUrl);
                float[] xy = new float[2];
                double[] point = new double[2];
                marker.pointData.order(ByteOrder.nativeOrder());
                point[0] = marker.pointData.getDouble(0);
                point[1] = marker.pointData.getDouble(8);
                mapCalculator.transformMapToWorld2f(point, xy);
                // Integer division happens before the float conversion; an 80 by 40 bitmap gives
                // 20 and 10, so the marker rectangle is 40 by 20, half the bitmap size.
                float imageWidth = bmp.getWidth() / 4;
                float imageHeight = bmp.getHeight() / 4;
                MapMarker mapMarker = null;
                // With the 80 by 40 example, type 3 gives (-20,-10,20,10) centred on the point,
                // while type 2 gives (-20,-20,20,0), which puts the point at the middle of the
                // image's bottom edge.
                if (pointtype > 2) {//以图片中心为锚点
                    mapMarker = new MapMarker(xy, bmp, new RectF(-imageWidth, -imageHeight, imageWidth, imageHeight));
                } else {//以图片底边为锚点
                    mapMarker = new MapMarker(xy, bmp, new RectF(-imageWidth, -imageHeight * 2, imageWidth, 0));
                }
                markers.add(mapMarker);
                String markerName = getByteBufferString(marker.name, "utf-8");
                if (!markerName.equalsIgnoreCase("null")) {
                    MapText pt = new MapText(markerName, xy, imageWidth, textPaint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //根据车位范围计算初始缩放比例和中心点; a floor without berths takes the map bound
        if (markerLeft > markerRight) {
            markerLeft = world[0];
            markerTop = world[1];
            markerRight = world[2];
            markerBottom = world[3];
        }
        // The start view fits the berths' span and zooms in by 1.5.
        float scaleMax = 1.5f;
        // Example: a world 1000 by 800 with berth centres spanning 200 by 400 gives ratios 5 and
        // 2, so scale is 2 times 1.5 = 3, centred on the middle of the berth span.
        float widthRatio = (world[2] - world[0]) / (markerRight - markerLeft);
        float heightRatio = (world[3] - world[1]) / (markerBottom - markerTop);
        InitInfos initInfos = new InitInfos();
        initInfos.scale = widthRatio < heightRatio ? widthRatio : heightRatio;
        initInfos.scale *= scaleMax;
        initInfos.centerWorld = new float[]{(markerLeft + markerRight) / 2, (markerTop + markerBottom) / 2};
        byte layer = 65;
        ArrayList<MapPolygon> mapPolygons = new ArrayList<>();
        // Layers are appended from 65 up to 90, which sets their draw order; polygons whose key
        // lies outside that range are not included.
        while (layer <= 90) {
            if (polygonMap.containsKey(layer)) {
                mapPolygons.addAll(polygonMap.get(layer));
            }
            layer++;
        }
        // Fixed layout read by index elsewhere: 0 berths, 1 road names, 2 markers, 3 InitInfos, 4
        // merged polygons, 5 models, 6 zone names, 7 model names.
        ArrayList<Object> objects = new ArrayList<Object>();
        objects.add(carber);
        objects.add(roads);
        objects.add(markers);
        objects.add(initInfos);
        objects.add(mapPolygons);
        objects.add(models);
        objects.add(nums);
        objects.add(modelTexts);
        return objects;
    }

    private void refreshMarkers() {
        // A fresh list is handed over so the map does not hold currentMarkers itself; unless
        // isShowMarker is true the list is empty, which removes all markers.
        ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
        if (isShowMarker && currentMarkers != null) {
            markers.addAll(currentMarkers);
        }
        lMap.refreshMapMarkersAsync(markers);
    }

    /**
     * 显示进度提示文字
     *
     * @param msg 进度信息
     */
    @Override
    public void asyncStringMessage(String msg) {
        lMap.setProgressMessageAsync(msg);
    }

    /**
     * 异步解析地图数据
     *
     * @return 包含floorUnits的列表
     */
    @Override
    public Object asyncRecvData(ArrayList<MapDataUtil20.DataInfo> dataInfos, ArrayList<MapData> mapDatas) {

        // dataInfos and mapDatas are parallel lists matched by index.
        this.allDataInfo = dataInfos;
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        HashMap<MapDataUtil20.DataInfo, ArrayList<MapText>> roadsByInfo = new HashMap<MapDataUtil20.DataInfo, ArrayList<MapText>>();
        for (int i = 0; i < dataInfos.size(); i++) {
            Object object = refreshMapUnitAsync(mapDatas.get(i), dataInfos.get(i));
            ArrayList objs = (ArrayList) object;
            ArrayList<MapText> roads = (ArrayList<MapText>) objs.get(1);
            roadsByInfo.put(dataInfos.get(i), roads);
            hashMap.put(dataInfos.get(i).dataKeys, object);
            // The first unit is displayed and its InitInfos reported before any other unit is
            // parsed; with isAllLoadMapData false, parsing stops here.
            if (i == 0) {
                refreshFristMap(hashMap.get(dataInfos.get(i).dataKeys));
                InitInfos initInfos = (InitInfos) objs.get(3);
                listener.onLoadMapFristEnd(initInfos);
                if (!isAllLoadMapData) {
                    break;
                }
            }
        }
        lMap.showProgressAsync(false);
        ArrayList<Object> units = new ArrayList<Object>();
        units.add(hashMap);
        // floorUnits is assigned only after the loop, so onChangeDataKeys ignores floor switches
        // until all requested units are parsed.
        this.floorUnits = hashMap;
        return units;
    }

    @Override
    public void asyncProgress(float progress) {
        lMap.setProgressAsync(progress);
    }

    public void clearMakers() {
        // A list of its own: after a floor is shown, markers is that floor's cached list itself.
        markers = new ArrayList<MapMarker>(currentMarkers);
    }

    public ArrayList<MapMarker> getCurrentMarkers() {
        return currentMarkers;
    }

    public ArrayList<MapDataUtil20.DataInfo> getDataInfoList() {
        return allDataInfo;
    }

    public HashMap<String, Object> getFloorUnits() {
        return floorUnits;
    }

    /**
     * Display lists of the floor shown, replaced by refleshData; the scale listener reads these
     * fields when it fires, so it draws whichever floor was set last.
     */
    ArrayList<MapText> roadTexts = new ArrayList<MapText>();
    ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
    ArrayList<MapPolygon> polygons = new ArrayList<MapPolygon>();
    ArrayList<MapModel> models = new ArrayList<MapModel>();
    /**
     * Reused for every refresh and cleared before each fill.
     */
    ArrayList<MapText> textList = new ArrayList<MapText>();
    ArrayList<MapText> roomTexts = new ArrayList<MapText>();
    ArrayList<MapText> buildTexts = new ArrayList<MapText>();
    public ArrayList<MapMarker> getMarkers() {
        return markers;
    }

    public ArrayList<MapPolygon> getPolygons() {
        return polygons;
    }

    public Object getSearchResourse() {
        return searchResourse;
    }

    /**
     * 地图楼层改变,显示已加载的对应key地图
     */
    @Override
    public void onChangeDataKeys(String dataKey) {
        // Nothing happens, and no listener callback fires, unless units are loaded and one exists
        // for dataKey.
        if (floorUnits != null) {
            Object obj = floorUnits.get(dataKey);
            if (obj != null) {
                listener.onDataKeysChangeStart();
                currentDataKeys = dataKey;
                refleshData(obj);
                listener.onDataKeysChangeEnd(dataKey);
            }
        }
    }

    @Override
    public void onRecvData(ArrayList<MapDataUtil20.DataInfo> dataInfoList, Object extra) {
        // Relies on asyncRecvData having stored floorUnits with an entry for the first key;
        // otherwise the lookup or objs.get throws.
        ArrayList objs = (ArrayList) floorUnits.get(dataInfoList.get(0).dataKeys);
        InitInfos initInfos = (InitInfos) objs.get(3);
        listener.onLoadMapEnd();
    }

    @Override
    public void onRecvEnd(ArrayList<String> dataKeysList, int recvResult) {
        // The "no data" toast appears only when both ERROR_NO_LOCAL_MESSAGE and ERROR_NO_NET_MESSAGE
        // are set in recvResult.
        if ((recvResult & MapDataUtil20.ERROR_NO_LOCAL_MESSAGE) != 0 && (recvResult & MapDataUtil20.ERROR_NO_NET_MESSAGE) != 0) {
            Toast.makeText(context, "未读取到数据", Toast.LENGTH_SHORT).show();
        }
        lMap.showProgressAsync(false);
    }

    /**
     * 收到地图列表，开始加载地图
     */
    @Override
    public void onRecvList(ArrayList<MapDataUtil20.DataInfo> dataInfoList, ArrayList<ArrayList<MapDataUtil20.DataInfo>> listInfos) {
        // currentPark is set by showMap before it starts the load; without that call this line
        // throws.
        listener.onLoadMapStart();
        currentPark.name = dataInfoList.get(0).name;
    }

    public void refleshData(Object obj) {
        // Indexes follow the unit layout built by refreshMapUnitAsync: roomTexts are zone names
        // and buildTexts are model names.
        roadTexts = (ArrayList) ((ArrayList) obj).get(1);
        markers = (ArrayList) ((ArrayList) obj).get(2);
        polygons = (ArrayList) ((ArrayList) obj).get(4);
        models = (ArrayList) ((ArrayList) obj).get(5);
        roomTexts = (ArrayList) ((ArrayList) obj).get(6);
        buildTexts = (ArrayList) ((ArrayList) obj).get(7);

        // Fires when the scale crosses 50: zooming past it hides models and shows zone names;
        // zooming back shows models with their names.
        lMap.setOnScaleListener(new MapController.OnScaleListener() {
            @Override
            public void onScale(MapController controller, float scale, boolean isUp) {
                if (isUp) {
                    textList.clear();
                    lMap.refreshMapModelsAsync(null);
                    lMap.refreshMapPolygonsAsync(polygons);
                    textList.addAll(roomTexts);
                } else {
                    textList.clear();
                    lMap.refreshMapModelsAsync(models);
                    textList.addAll(buildTexts);
                }
                textList.addAll(roadTexts);
                lMap.refreshMapPolygonsAsync(polygons);
                lMap.refreshMapTextsAsync(textList);
                currentMarkers = markers;
            }
        }, new float[]{CHANGE_SCALE});

        // Applies the same choice for the current scale: e.g. at scale 80 zone names show without
        // models, at scale 30 models show with their names.
        if (lMap.getMapScale() > CHANGE_SCALE) {
            textList.clear();
            lMap.refreshMapModelsAsync(null);
            textList.addAll(roomTexts);
        } else {
            textList.clear();
            lMap.refreshMapModelsAsync(models);
            textList.addAll(buildTexts);
        }
        // Road names are shown in both views.
        textList.addAll(roadTexts);
        lMap.refreshMapPolygonsAsync(polygons);
        lMap.refreshMapTextsAsync(textList);
        currentMarkers = markers;
    }

    public void refreshFristMap(Object obj) {
        if (obj != null) {
            // currentMarkers gets the previous list first; refleshData then replaces both markers
            // and currentMarkers with this unit's markers before refreshMarkers draws them.
            currentMarkers = markers;
            refleshData(obj);
            refreshMarkers();
        }
    }

    public void refreshMap(String dataKeys) {
        if (floorUnits != null) {
            Object obj = floorUnits.get(dataKeys);
            if (obj != null) {
                ArrayList objs = (ArrayList) obj;

                // Unlike refleshData, this shows only polygons, models and road names, installs no
                // scale listener and leaves the display fields other than currentMarkers
                // unchanged.
                ArrayList roadtexts = (ArrayList) objs.get(1);
                ArrayList markers = (ArrayList) objs.get(2);
                ArrayList polygons = (ArrayList) objs.get(4);
                ArrayList models = (ArrayList) objs.get(5);
                lMap.refreshMapPolygonsAsync(polygons);
                lMap.refreshMapModelsAsync(models);
                lMap.refreshMapTextsAsync(roadtexts);
                currentMarkers = markers;
                refreshMarkers();
            }
        }
    }

    public void setPolygons(ArrayList<MapPolygon> polygons) {
        // Replaces the list that the scale listener draws the next time it fires.
        this.polygons = polygons;
    }

    /**
     * 显示地图
     *
     * @param dataKey 地图信息
     */
    public void showMap(CarParkDataList.SinglePark park, String rootDataKeys, String dataKey) {
        // On the first call currentRootDataKeys is null and equalsIgnoreCase returns false, so a
        // load starts; new root keys reload through floorMapView, while equal keys reuse the
        // loaded units and only switch floor.
        if (!rootDataKeys.equalsIgnoreCase(currentRootDataKeys)) {
            currentRootDataKeys = rootDataKeys;
            currentPark = park;
            floorMapView.showMap(rootDataKeys, dataKey);
        } else {
            listener.onLoadMapEnd();
            if (dataKey != null)
                onChangeDataKeys(dataKey);
        }
    }

    public MapDataUtil20.DataInfo stringToFloorInfo(String floor) {
        // The first six characters of floor are compared with the third comma-separated field of
        // each dataKeys; e.g. "abcdefg" matches a field "abcdef". Strings of six characters or
        // fewer, and strings with no match, get the first entry, so allDataInfo must be loaded and
        // non-empty.
        if (floor.length() > 6) {
            for (int i = 0; i < allDataInfo.size(); i++) {
                if (floor.substring(0, 6).equals(allDataInfo.get(i).dataKeys.split(",")[2])) {
                    return allDataInfo.get(i);
                }
            }
        }
        return allDataInfo.get(0);
    }

    /**
     * Callback order: onLoadMapStart when the list arrives, onProgress while units are parsed,
     * onLoadMapFristEnd after the first unit, onLoadMapEnd when loading ends, and
     * onDataKeysChangeStart and End around each floor switch.
     */
    public interface LoadMapDataListener {
        public void onLoadMapStart();

        public void onProgress(int progress);

        public void onLoadMapEnd();

        public void onDataKeysChangeStart();

        public void onLoadMapFristEnd(InitInfos initInfos);

        public void onDataKeysChangeEnd(String dataKeys);
    }

    public class CarberthPolygonInfo {
        public MapPolygon polygon;
        public MapDataUtil20.DataInfo dataInfo;
    }

    /**
     * Start view from refreshMapUnitAsync: a scale factor and the world centre, passed to
     * onLoadMapFristEnd for the first unit.
     */
    public class InitInfos {
        public float scale;
        public float[] centerWorld;
    }
}
