/*
 * Loads map data for a FloorMapView2, turns each floor's raw records into drawable polygons,
 * models, texts and markers, and switches which floor and which detail level is shown. The
 * constructors register this object as the view's data receiver and floor-change listener and
 * install the fetch callback. MapDataUtil20 then calls asyncRecvData, which runs
 * refreshMapUnitAsync for each floor and stores the result, an eight-slot list, in floorUnits
 * under its dataKeys. refleshData unpacks one such list into the shared drawing fields and
 * installs a scale listener that swaps detail around CHANGE_SCALE. showMap, onChangeDataKeys and
 * getGPS drive later switches, and progress is reported through LoadMapDataListener.
 */
package com.zalmevex.school.map.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.Toast;

import com.github.lorsavan.utils.GeoUtil;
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
import com.zalmevex.mixlocation.MixLocation;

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
import java.util.List;

/**
 * Acts as both the receiver of fetched floor data and the handler for floor switches requested by
 * the view.
 */
public class LoadMapDataUtil implements MapDataUtil20.OnRecvDataLitener, FloorMapView2.OnChangeDataKeysListener {
    /**
     * Static, so decoded marker bitmaps are shared by every instance and kept across reloads;
     * keyed by the full image URL built in refreshMapUnitAsync.
     */
    @SuppressLint("UseSparseArrays")
    private static HashMap<String, Bitmap> markerImages = new HashMap<>();
    /**
     * 未知图片的占位图标
     */
    private static Bitmap unkonwBitmap;

    /**
     * 地图数据加载过程的回调接口
     */
    public interface LoadMapDataListener {
        /**
         * Receives a 0 to 100 percentage that restarts at 0 for each floor processed by
         * refreshMapUnitAsync.
         */
        void onProgress(int value);

        void onLoadMapStart();

        /**
         * Called from asyncRecvData right after the first floor has been put on screen, with that
         * floor's suggested scale and centre.
         */
        void onLoadMapFirstEnd(InitInfo initInfo);

        void onLoadMapEnd();

        void onDataKeysChangeStart();

        /**
         * Receives the dataKeys of the floor that was just shown.
         */
        void onDataKeysChangeEnd(String currentDaaKeys);
    }

    /**
     * Initial view for a floor: a scale fitting the named garage polygons (or the whole map bound)
     * into the map, and their centre in world coordinates.
     */
    public class InitInfo {
        public float scale;
        public float[] centerWorld;
    }

    /**
     * Directory name handed to MapDataUtil20.getFilePath as the local store for fetched map data.
     */
    public static String mapFilePath = "bobomap";
    /**
     * Map scale at which the scale listener switches between the overview (models and building
     * names) and the detail view (room names and markers).
     */
    public final int CHANGE_SCALE = 50;
    /**
     * Maps each floor's dataKeys to the eight-slot list built by refreshMapUnitAsync; holds only
     * the first floor when isAllLoadMapData is false.
     */
    public HashMap<String, Object> floorUnits;

    public ArrayList<MapMarker> getbubbleMakers() {
        return bubbleMakers;
    }

    ArrayList<MapPolygon> polygons = new ArrayList<>();
    ArrayList<MapModel> models = new ArrayList<>();
    /**
     * Reused text list: cleared and refilled with either room or building texts plus road texts on
     * every detail switch, then handed to the map.
     */
    ArrayList<MapText> textList = new ArrayList<>();
    ArrayList<MapText> roadTexts = new ArrayList<>();
    ArrayList<MapText> roomTexts = new ArrayList<>();
    ArrayList<MapText> buildTexts = new ArrayList<>();
    private Object searchResourse;
    /**
     * Set by refleshData and the scale listener; refreshMarkers reads it to decide whether floor
     * and bubble markers are added or removed.
     */
    public boolean isShowMarker = false;
    /**
     * When false, asyncRecvData stops after building and showing the first floor.
     */
    private boolean isAllLoadMapData=true;

    public ArrayList<MapMarker> getMarkers() {
        return markers;
    }

    private List<MapController.OnScaleListener> onScaleListeners = new ArrayList<>();
    /**
     * The marker list actually handed to the map; can hold bubble markers, the current floor's
     * markers and the location marker at once.
     */
    public ArrayList<MapMarker> markers = new ArrayList<>();
    /**
     * Markers of the floor now shown (slot 2 of its unit list); refleshData removes the previous
     * floor's set from markers before replacing it.
     */
    private ArrayList<MapMarker> currentMarkers = new ArrayList<>();
    private CarParkDataList.SinglePark currentPark;
    private ArrayList<MapMarker> bubbleMakers = new ArrayList<>();
    private MapMarker locationMarker;
    public MapPolygon.OnClickListener modelClickListener;
    public MapPolygon.OnClickListener carbertchClickListener;
    private LoadMapDataListener listener;
    private FloorMapView2 floorMapView;
    private Context context;
    private MapView.LMap lMap;

    /**
     * Reads lMap and context before anything else, because the fetch callback below reads the
     * context field whenever the view asks for data.
     */
    public LoadMapDataUtil(LoadMapDataListener listener,
                           FloorMapView2 floorMapView,
                           MapPolygon.OnClickListener modelClickListener,
                           MapPolygon.OnClickListener carbertchClickListener,
                           boolean isAllLoadMapData
    ) {
        lMap = floorMapView.getLMap();
        context = floorMapView.getContext();
        floorMapView.setOnRecvDataListener(this);
        floorMapView.setOnChangeDataKeysListener(this);
        this.modelClickListener = modelClickListener;
        this.carbertchClickListener = carbertchClickListener;
        this.isAllLoadMapData=isAllLoadMapData;
        this.floorMapView = floorMapView;
        this.listener = listener;
        // The view calls this with the dataKeys it wants; the result comes back to this object
        // through asyncRecvData, asyncProgress and the other receiver callbacks.
        floorMapView.setCallGetDataListener(new FloorMapViewCallGetData2() {
            @Override
            public void callGetData(MapDataUtil20.OnRecvDataLitener litener, ArrayList<String> dataKeys) {
                MapDataUtil20.asyncGetMapData(litener, MapDataUtil20.getFilePath(context, mapFilePath), URLUtil.rootURL + "appMap_getMapData?", "xiaoyuan",
                        dataKeys, "&" + URLUtil.getSkeyParam());
            }
        });
    }

    /**
     * Same wiring as the other constructor but leaves modelClickListener null, so model outlines
     * are given a null click listener in refreshMapUnitAsync.
     */
    public LoadMapDataUtil(LoadMapDataListener listener,
                           FloorMapView2 floorMapView,
                           MapPolygon.OnClickListener carbertchClickListener,
                           boolean isAllLoadMapData
    ) {
        lMap = floorMapView.getLMap();
        context = floorMapView.getContext();
        floorMapView.setOnRecvDataListener(this);
        floorMapView.setOnChangeDataKeysListener(this);
        this.carbertchClickListener = carbertchClickListener;
        this.isAllLoadMapData=isAllLoadMapData;
        this.floorMapView = floorMapView;
        this.listener = listener;
        floorMapView.setCallGetDataListener(new FloorMapViewCallGetData2() {
            @Override
            public void callGetData(MapDataUtil20.OnRecvDataLitener litener, ArrayList<String> dataKeys) {
                MapDataUtil20.asyncGetMapData(litener, MapDataUtil20.getFilePath(context, mapFilePath), URLUtil.rootURL + "appMap_getMapData?", "xiaoyuan",
                        dataKeys, "&" + URLUtil.getSkeyParam());
            }
        });
    }

    /**
     * Listeners added here are called first on each threshold crossing; the list is read when the
     * event fires, so listeners added after refleshData are still reached.
     */
    public void addScalaListener(MapController.OnScaleListener listener) {
        onScaleListeners.add(listener);
    }

    /**
     * Matches the first six characters of str against the third comma-separated field of each
     * floor's dataKeys, e.g. "abcdef12" matches dataKeys "x,y,abcdef". Shorter strings, no match
     * or a parse error fall back to the first floor.
     */
    public MapDataUtil20.DataInfo stringToFloorInfo(String str) {
        try {
            if (str.length() > 6) {
                for (int i = 0; i < allDataInfo.size(); i++) {
                    if (str.substring(0, 6).equals(allDataInfo.get(i).dataKeys.split(",")[2])) {
                        return allDataInfo.get(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allDataInfo.get(0);
    }

    /**
     * 根据图片地址获取图片
     */
    private Bitmap getBitmap(String imageName) {

        // The "?" placeholder is built once, sized 40 by 20 times the density, and returned
        // whenever an image cannot be read.
        if (unkonwBitmap == null) {
            unkonwBitmap = ImageUtil.createRectTextBitmap("?", Color.BLUE, 0xaaff8888, 40 * lMap.getDensity(),
                    20 * lMap.getDensity());
        }
        Bitmap bitmap = unkonwBitmap;
        if (markerImages.containsKey(imageName)) {   // 将Bitmap缓存 在内存

            bitmap = markerImages.get(imageName);
        } else {
            // Each image URL maps to a local file path; a present file is decoded instead of
            // downloading again.
            String str = StringUtil.getImageURLLocalFile(context, imageName);
            File file = new File(str);
            if (file.exists()) {     //获取本地存在的图片
                try {
                    bitmap = BitmapFactory.decodeFile(file.toString());
                    // Scales by density, e.g. a 20 by 20 image at density 2 becomes 40 by 40,
                    // before caching.
                    bitmap = ImageUtil.resizeBitmap(bitmap, bitmap.getWidth() * lMap.getDensity(),
                            bitmap.getHeight() * lMap.getDensity());
                    markerImages.put(imageName, bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                    return unkonwBitmap;
                }
            } else {    //从网络获取图片并存在本地上
                try {
                    //连接网络
                    URL url = new URL(imageName);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Connect and read time out after 6 and 8 seconds; a timeout lands in the
                    // catch below.
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(8000);
                    InputStream is = conn.getInputStream();
                    // The download is written beside the local file path and moved there once
                    // whole, then decoded from it, so the next call finds only a whole file on disk.
                    File part = new File(str + ".part");
                    OutputStream os = new FileOutputStream(part);
                    byte[] buffer = new byte[1024];
                    int len = -1;
                    // Copies until read returns -1 (end of stream); 0 cannot come from a blocking
                    // stream read with a non-empty buffer.
                    while ((len = is.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                    is.close();
                    os.close();
                    part.renameTo(file);
                    bitmap = BitmapFactory.decodeFile(file.toString());
                    // A file that is not a decodable image gives null, so the placeholder is
                    // returned and nothing is cached.
                    if (bitmap != null) {
                        bitmap = ImageUtil.resizeBitmap(bitmap, bitmap.getWidth() * lMap.getDensity(),
                                bitmap.getHeight() * lMap.getDensity());
                        markerImages.put(imageName, bitmap);
                    } else {
                        return unkonwBitmap;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returns the placeholder unless the exception came after decoding succeeded.
                    return bitmap;
                }

            }

        }
        return bitmap;
    }

    /**
     * Reads the whole capacity from position 0 and resets the position so the buffer can be read
     * again. A null or empty buffer, or an unsupported encoding, leaves s null and yields the text
     * "null", which every caller treats as no name; a record really named "null" is treated the
     * same.
     */
    private String getByteBufferString(ByteBuffer buffer, String encode) {
        String s = null;
        if (buffer != null && buffer.capacity() > 0) {
            byte[] bytes = new byte[buffer.capacity()];
            buffer.position(0);
            buffer.get(bytes);
            buffer.position(0);
            try {
                s = new String(bytes, encode);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return s + "";
    }

    @SuppressLint("UseSparseArrays")
    private Object refreshMapUnitAsync(MapData mapData, MapDataUtil20.DataInfo info) {

        // The map view is re-initialised for every floor processed, so the view ends up holding
        // the settings of the last floor handled.
        MapController.MapInitStruct mInitStruct = lMap.createDefaultInitStruct();        // 申请MapInitStruct
        mInitStruct.mapRegion = mapData.mapRegion;
        mInitStruct.mapMoveBound = mapData.mapBound;

        mInitStruct.levelRegion = new int[]{1, 8};
        lMap.setSkewRegion(new float[]{-90, 0});
        // Width of the map bound over 512, the size of the texture created below; e.g. a bound
        // 1024 units wide gives 2.0.
        mInitStruct.maxResolution = (mapData.mapBound[2] - mapData.mapBound[0]) / 512.0;
        lMap.initMapView(mInitStruct);
        lMap.createUndermostTexture(512);

        MapController.MapCalculator mapCalculator = lMap.getMapCalculator();
        ArrayList<MapPolygon> carBerthPolygons = new ArrayList<>();
        ArrayList<MapModel> modelList = new ArrayList<>();
        ArrayList<MapMarker> markerList = new ArrayList<>();
        ArrayList<MapText> lineTexts = new ArrayList<>();
        ArrayList<MapText> polygonTexts = new ArrayList<>();
        ArrayList<MapText> modelTexts = new ArrayList<>();
        Paint modelTextPaint = new Paint();
        Paint linePaint = new Paint();
        modelTextPaint.setColor(0xff5566ee);
        linePaint.setColor(0xffff77ff);
        modelTextPaint.setTextSize(ZMapUtil.FONT_SIZE * lMap.getDensity());
        linePaint.setTextSize(15 * lMap.getDensity());

        // Sum of all four record kinds, so progress reaches 100 only after the last point record.
        int total = mapData.lineDatas.size()
                + mapData.polygonDatas.size()
                + mapData.modelDatas.size() + mapData.pointDatas.size();

        int completed = 0;
        // These start as inverted extremes so the first garage centre sets both min and max. Only
        // named garage polygons widen the region; with none, the map bound is taken instead.
        float[] mapRegion = {9.999999E6f, 9.999999E6f, -9.999999E6f, -9.999999E6f};
        // Whole map bound in world coordinates; it is the numerator of the fit scale and the
        // fallback region when no garage was found.
        float[] mapRegionLL = new float[4];

        lMap.getMapCalculator().transformMapToWorld2f(mapData.mapBound, mapRegionLL);
        // Groups drawable outlines by a one-byte key; only keys 'A' to 'Z' are later collected, in
        // ascending order.
        HashMap<Byte, ArrayList<MapPolygon>> polyMap = new HashMap<>();
        MapModel model;
        MapPolygon mapPolygon;
        MapData.SingleData sd;
        // Model records give a 3D model, an optional name text and, for valid models, a clickable
        // outline.
        for (int i = 0; i < mapData.modelDatas.size(); i++) {
            completed++;
            // Integer percentage, e.g. 3 of 10 records done gives 30.
            listener.onProgress((int) ((float) completed / (float) total * 100));

            sd = mapData.modelDatas.get(i);
            // Byte order must be set before the absolute getInt reads; colour slots 0 and 4 are
            // two ints packed in the buffer.
            sd.color.order(ByteOrder.nativeOrder());
            int color = sd.color.getInt(0);

            // Heights at or below 1 are raised to 1, e.g. 0.4 becomes 1.
            model = new MapModel(sd.pointData, mapCalculator, color, sd.color.getInt(4), sd.height > 1 ? sd.height : 1);

            String name = getByteBufferString(sd.name, "utf-8");
            // Model names become overview texts shown below CHANGE_SCALE.
            if (!name.equalsIgnoreCase("null")) {
                modelTexts.add(new MapText(name, model.centerWorld, modelTextPaint));
            }

            if (model.isModelValid()) {
                modelList.add(model);
                mapPolygon = new MapPolygon(sd.pointData, mapCalculator,
                        sd.color.getInt(0), sd.color.getInt(4));
                // The click payload carries the name and record id so the click listener can
                // identify the model.
                mapPolygon.obj = new CarBerthData(name, sd.id);
                mapPolygon.setOnClickListener(modelClickListener, sd.color.getInt(0), sd.color.getInt(4));
                if (mapPolygon.isPolygonValid()) {   // 有效的pologon
                    // 66 lies inside the 65 to 90 range collected later, so valid model outlines
                    // are drawn among the other polygons.
                    Byte zOrder = 66;
                    if (!polyMap.containsKey(zOrder)) {
                        polyMap.put(zOrder, new ArrayList<MapPolygon>());
                    }
                    polyMap.get(zOrder).add(mapPolygon);
                }
            }


        }

        // Polygon records: the first byte of other is the draw-order key and an optional second
        // byte marks a garage.
        for (int i = 0; i < mapData.polygonDatas.size(); i++) {
            completed++;
            listener.onProgress((int) ((float) completed / (float) total * 100));

            sd = mapData.polygonDatas.get(i);
            sd.color.order(ByteOrder.nativeOrder());
            mapPolygon = new MapPolygon(sd.pointData, mapCalculator,
                    sd.color.getInt(0), sd.color.getInt(4));
            String name = getByteBufferString(sd.name, "utf-8");

            MapText tname = null;
            if (!name.equalsIgnoreCase("null")) {
                tname = new MapText(name, mapPolygon.centerWorld, modelTextPaint);
            }

            if (mapPolygon.isPolygonValid()) {   // 有效的pologon
                // A valid polygon without other bytes gets no key and is not drawn.
                if (sd.other.capacity() > 0) {
                    Byte zOrder = sd.other.get(0);
                    if (!polyMap.containsKey(zOrder)) {
                        polyMap.put(zOrder, new ArrayList<MapPolygon>());
                    }

                    polyMap.get(zOrder).add(mapPolygon);
                    // Only named garages widen mapRegion, become clickable with colour slots 8 and
                    // 12, and share their payload with their label.
                    if (sd.other.capacity() > 1 && sd.other.get(1) == 0x63) { // 车库
                        if (tname != null) {
                            mapRegion[0] = (mapPolygon.centerWorld[0] < mapRegion[0]) ? mapPolygon.centerWorld[0] : mapRegion[0];
                            mapRegion[1] = (mapPolygon.centerWorld[1] < mapRegion[1]) ? mapPolygon.centerWorld[1] : mapRegion[1];
                            mapRegion[2] = (mapPolygon.centerWorld[0] > mapRegion[2]) ? mapPolygon.centerWorld[0] : mapRegion[2];
                            mapRegion[3] = (mapPolygon.centerWorld[1] > mapRegion[3]) ? mapPolygon.centerWorld[1] : mapRegion[3];
                            carBerthPolygons.add(mapPolygon);
                            mapPolygon.obj = new CarBerthData(name, sd.id);
                            tname.obj = mapPolygon.obj;
                            polygonTexts.add(tname);
                            mapPolygon.setOnClickListener(carbertchClickListener, sd.color.getInt(8), sd.color.getInt(12));
                        }
                    } else {
                        // Named polygons that are not garages still get a label.
                        if (sd.other.capacity() > 0 && tname != null) {
                            polygonTexts.add(tname);
                        }
                    }

                }
            }


        }

        // Line records become width-based polygons with one colour; their names become road texts
        // (slot 1), added to the shown texts at every scale.
        for (int i = 0; i < mapData.lineDatas.size(); i++) {
            completed++;
            listener.onProgress((int) ((float) completed / (float) total * 100));

            sd = mapData.lineDatas.get(i);
            sd.color.order(ByteOrder.nativeOrder());
            mapPolygon = new MapPolygon(sd.pointData, mapCalculator,
                    sd.color.getInt(0), 0, sd.width);
            String name = getByteBufferString(sd.name, "utf-8");

            if (!name.equalsIgnoreCase("null")) {
                lineTexts.add(new MapText(name, mapPolygon.centerWorld, linePaint));
            }

            if (mapPolygon.isPolygonValid()) {   // 有效的pologon
                if (sd.other.capacity() > 0) {
                    Byte zOrder = sd.other.get(0);
                    if (!polyMap.containsKey(zOrder)) {
                        polyMap.put(zOrder, new ArrayList<MapPolygon>());
                    }
                    polyMap.get(zOrder).add(mapPolygon);
                }
            }

        }

        // Each point record is wrapped on its own so a malformed one skips only that marker.
        for (int i = 0; i < mapData.pointDatas.size(); i++) {
            try {
                completed++;
                listener.onProgress((int) ((float) completed / (float) total * 100));

                sd = mapData.pointDatas.get(i);
                sd.other.order(ByteOrder.nativeOrder());
                // other holds an int kind, an int byte length, then that many bytes of image path
                // relative to URLUtil.rootURL.
                int kindID = sd.other.getInt();
                byte[] buf = new byte[sd.other.getInt()];
                sd.other.get(buf);
                MapMarker mapMarker;
                String imageName;
                try {
                    imageName = URLUtil.rootURL + new String(buf, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    imageName = null;
                }
                Bitmap bm = getBitmap(imageName);

                float[] point = new float[2];
                double[] mapPoint = new double[2];

                sd.pointData.order(ByteOrder.nativeOrder());

                // The point is two doubles at byte offsets 0 and 8, converted to world
                // coordinates.
                mapPoint[0] = sd.pointData.getDouble(0);
                mapPoint[1] = sd.pointData.getDouble(8);

                mapCalculator.transformMapToWorld2f(mapPoint, point);
                // Half the bitmap size, e.g. 40 by 30 gives w 20 and h 15.
                float w = bm.getWidth() / 2;
                float h = bm.getHeight() / 2;
                // Kinds above 2 are centred on the point; others sit above it, e.g. rect (-20,
                // -30, 20, 0) puts the bottom edge on the point.
                if (kindID > 2) {
                    mapMarker = new MapMarker(point, bm,
                            new RectF(-w, -h, w, h));
                } else {
                    mapMarker = new MapMarker(point, bm,
                            new RectF(-w, -h * 2, w, 0));
                }
                markerList.add(mapMarker);

                String name = getByteBufferString(sd.name, "utf-8");
                if (!name.equalsIgnoreCase("null")) {
                    MapText mapText1 = new MapText(name, point, w, modelTextPaint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Min above max means no named garage was seen, so the whole map bound is used.
        if (mapRegion[0] > mapRegion[2]) {
            mapRegion = mapRegionLL;
        }
        // The smaller axis ratio fits the region, e.g. bound 1000 by 800 over region 200 by 400
        // gives sx 5, sy 2, scale 2, then 3 after the 1.5 factor below.
        float sx = (mapRegionLL[2] - mapRegionLL[0]) / (mapRegion[2] - mapRegion[0]);
        float sy = (mapRegionLL[3] - mapRegionLL[1]) / (mapRegion[3] - mapRegion[1]);

        InitInfo initInfo = new InitInfo();
        initInfo.scale = (sx < sy) ? sx : sy;
        initInfo.scale *= 1.5;
        initInfo.centerWorld = new float[]{(mapRegion[0] + mapRegion[2]) / 2.0f, (mapRegion[1] + mapRegion[3]) / 2.0f};

        ArrayList<Object> unitObjs = new ArrayList<>();

        ArrayList<MapPolygon> polyList = new ArrayList<>();

        // Walks keys in ascending order so lower letters are earlier in the polygon list.
        for (byte idx = 'A'; idx <= 'Z'; idx++) {
            if (polyMap.containsKey(idx)) {
                polyList.addAll(polyMap.get(idx));
            }
        }

        // Slot order is fixed: 0 garages, 1 line texts, 2 markers, 3 InitInfo, 4 polygons, 5
        // models, 6 polygon texts, 7 model texts. refleshData and asyncRecvData read by these
        // indices, so reordering breaks them.
        unitObjs.add(carBerthPolygons);
        unitObjs.add(lineTexts);
        unitObjs.add(markerList);
        unitObjs.add(initInfo);

        unitObjs.add(polyList);
        unitObjs.add(modelList);
        unitObjs.add(polygonTexts);
        unitObjs.add(modelTexts);

        return unitObjs;
    }

    @Override
    public void asyncProgress(float percent) {
        lMap.setProgressAsync(percent);
    }

    private ArrayList<MapDataUtil20.DataInfo> allDataInfo;

    public ArrayList<MapDataUtil20.DataInfo> getDataInfoList() {
        return allDataInfo;
    }

    @Override
    public Object asyncRecvData(ArrayList<MapDataUtil20.DataInfo> all, ArrayList<MapData> datas) {
        // Kept for stringToFloorInfo, getFloorInfo and getDataInfoList; entries line up by index
        // with datas.
        allDataInfo = all;
        HashMap<String, Object> allMap = new HashMap<>();
        Object unitObjs;
        HashMap<MapDataUtil20.DataInfo, ArrayList<MapText>> roadTextMap=new HashMap<>();
        for (int i = 0; i < all.size(); i++) {
            unitObjs = refreshMapUnitAsync(datas.get(i), all.get(i));
            ArrayList<MapText> roadTexts= (ArrayList<MapText>) ((ArrayList<Object>) unitObjs).get(1);
            roadTextMap.put(all.get(i),roadTexts);
            allMap.put(all.get(i).dataKeys, unitObjs);
            // The first floor is shown and reported as soon as it is built, before the rest are
            // processed.
            if (i == 0) {          //默认加载第一次的
                refreshFristMap(allMap.get(all.get(i).dataKeys));
                InitInfo initInfo = (InitInfo) ((ArrayList<Object>) unitObjs).get(3);
                listener.onLoadMapFirstEnd(initInfo);
                if(!isAllLoadMapData){
                    break;
                }
            }

        }
        // The progress display is hidden once all floors are processed, or after the first when
        // isAllLoadMapData is false.
        lMap.showProgressAsync(false);
        ArrayList<Object> resourse = new ArrayList<>();
        resourse.add(allMap);

        // Published last, so onChangeDataKeys sees no floors until processing has finished.
        this.floorUnits = allMap;

        return resourse;
    }

    @Override
    public void asyncStringMessage(String message) {
        lMap.setProgressMessageAsync(message);
    }

    public void setCallBack(CallBackInterface callBack) {
        this.callBackInterface = callBack;
    }


    private CallBackInterface callBackInterface;

    /**
     * Resets markers to the current floor's markers only, dropping bubble and location markers.
     */
    public void clearMakers() {
        markers.clear();
        markers.addAll(currentMarkers);
    }

    private String currentDataKeys;

    @Override
    public void onChangeDataKeys(String dataKeys) {
        // Floors not built yet, or unknown keys, are ignored and no start or end callback fires.
        if (floorUnits != null) {
            Object object = floorUnits.get(dataKeys);
            if (object != null) {
                listener.onDataKeysChangeStart();
                currentDataKeys = dataKeys;
                // refleshData does not call refreshMarkers; the new floor's markers join markers
                // on the next refreshMarkers call, such as from the scale listener.
                refleshData(object);
                listener.onDataKeysChangeEnd(dataKeys);
            }
        }
    }

    public void refleshData(Object resourse) {
        // Removes the previous floor's markers only when all of them are still present.
        if (markers.containsAll(currentMarkers)) {
            markers.removeAll(currentMarkers);
        }
        roadTexts = (ArrayList<MapText>) ((ArrayList<Object>) resourse).get(1);
        currentMarkers = (ArrayList<MapMarker>) ((ArrayList<Object>) resourse).get(2);
        polygons = (ArrayList<MapPolygon>) ((ArrayList<Object>) resourse).get(4);
        models = (ArrayList<MapModel>) ((ArrayList<Object>) resourse).get(5);
        roomTexts = (ArrayList<MapText>) ((ArrayList<Object>) resourse).get(6);
        buildTexts = (ArrayList<MapText>) ((ArrayList<Object>) resourse).get(7);
        // Replaces any earlier listener with one firing when the scale crosses CHANGE_SCALE;
        // bigger means it moved above it.
        lMap.setOnScaleListener(new MapController.OnScaleListener() {
            @Override
            public void onScale(MapController mapControl, float newScale, boolean bigger) {
                for (MapController.OnScaleListener onScaleListener : onScaleListeners) {
                    onScaleListener.onScale(mapControl, newScale, bigger);
                }
                // Above the threshold models are hidden, room texts shown and markers enabled;
                // below, models and building texts return and markers are removed.
                if (bigger) {
                    if (callBackInterface != null) {
                        callBackInterface.enlarge(newScale + "");
                    }
                    textList.clear();
                    lMap.refreshMapModelsAsync(null);
                    textList.addAll(roomTexts);
                    isShowMarker = true;

                } else {
                    if (callBackInterface != null) {
                        callBackInterface.narrow(newScale + "");
                    }
                    textList.clear();
                    lMap.refreshMapModelsAsync(models);
                    textList.addAll(buildTexts);
                    isShowMarker = false;
                }
                textList.addAll(roadTexts);
                lMap.refreshMapPolygonsAsync(polygons);
                lMap.refreshMapTextsAsync(textList);
                refreshMarkers();
            }
        }, new float[]{CHANGE_SCALE});

        // Applies the same choice now for the current scale, since the listener only fires on a
        // crossing.
        if (lMap.getMapScale() > CHANGE_SCALE) {
            textList.clear();
            lMap.refreshMapModelsAsync(null);
            isShowMarker = true;
            textList.addAll(roomTexts);
        } else {
            textList.clear();
            lMap.refreshMapModelsAsync(models);
            textList.addAll(buildTexts);
            isShowMarker = false;
        }

        textList.addAll(roadTexts);

        lMap.refreshMapPolygonsAsync(polygons);
        lMap.refreshMapTextsAsync(textList);
    }

    /**
     * Used for the first floor, the one path that also pushes markers straight away.
     */
    public void refreshFristMap(Object resourse) {
        if (resourse != null) {
            refleshData(resourse);
            refreshMarkers();
        }
    }

    /**
     * When shown, bubble and floor markers are added to markers; otherwise every copy of them is
     * removed. The whole list then goes to the map.
     */
    public void refreshMarkers() {
        if (isShowMarker && currentMarkers != null) {
            markers.addAll(bubbleMakers);
            markers.addAll(currentMarkers);
        } else {
            markers.removeAll(bubbleMakers);
            markers.removeAll(currentMarkers);
        }
        lMap.refreshMapMarkersAsync(markers);
    }

    @Override
    public void onRecvList(ArrayList<MapDataUtil20.DataInfo> list, ArrayList<ArrayList<MapDataUtil20.DataInfo>> arrayLists) {
        listener.onLoadMapStart();
        // Records the first entry's name on the park last passed to showMap.
        currentPark.name = list.get(0).name;
    }

    @Override
    public void onRecvEnd(ArrayList<String> dataKeys, int nState) {
        // The toast ("no data read") appears only when both bits are set; the progress display is
        // hidden in every case.
        if ((nState & 0x20) != 0 && (nState & 8) != 0) {
            Toast.makeText(context, "未读取到数据", Toast.LENGTH_SHORT).show();
        }
        lMap.showProgressAsync(false);

    }

    public void showMap(CarParkDataList.SinglePark singlePark, String rootDataKeys, String dataKeys) {
        // On the first call currentRootDataKeys is null, and equalsIgnoreCase(null) is false, so
        // the map is loaded; repeat calls with the same root only switch floors.
        if (rootDataKeys.equalsIgnoreCase(currentRootDataKeys)) {

            listener.onLoadMapEnd();
            if (dataKeys != null) {
                onChangeDataKeys(dataKeys);
            }

        } else {
            currentRootDataKeys = rootDataKeys;
            currentPark = singlePark;
            floorMapView.showMap(rootDataKeys, dataKeys);
        }
    }

    private String currentRootDataKeys;

    @Override
    public void onRecvData(ArrayList<MapDataUtil20.DataInfo> dataInfos, Object o) {
        MapDataUtil20.DataInfo mDataInfo = dataInfos.get(0);
        ArrayList<Object> objects = (ArrayList<Object>) floorUnits.get(mDataInfo.dataKeys);

        // Reports the end of loading to the outer listener.
        listener.onLoadMapEnd();
    }

    public Object getSearchResourse() {
        return searchResourse;
    }

    public HashMap<String, Object> getFloorUnits() {
        return floorUnits;
    }

    /**
     * Looks for an exact dataKeys match and otherwise returns the first floor.
     */
    public MapDataUtil20.DataInfo getFloorInfo(String currentDataKeys) {
        try {
            for (int i = 0; i < allDataInfo.size(); i++) {
                if (currentDataKeys.equals(allDataInfo.get(i).dataKeys)) {
                    return allDataInfo.get(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allDataInfo.get(0);
    }

    /**
     * Switches floor first when the location result carries a key, then places the marker at
     * GeoUtil.latlon converted to world coordinates.
     */
    public void getGPS(MixLocation.MixLocationResult mixLocationResult) {
        try {
            float[] gps = new float[2];
            if(mixLocationResult.key!=null){
                onChangeDataKeys(mixLocationResult.key);
            }
            floorMapView.getLMap().getMapCalculator().transformMapToWorld2f(GeoUtil.latlon, gps);
            // The old location marker is removed before adding the new one so at most one from
            // this method stays in markers.
            if(getMarkers().contains(locationMarker)){
                getMarkers().remove(locationMarker);
            }
            locationMarker=new MapMarker(gps, Utils.getInstance().stringToBitMap("gps_location", "drawable", context),
                    ZMapUtil.gPS_RectF(context));
            getMarkers().add(locationMarker);
            floorMapView.getLMap().refreshMapMarkersAsync(getMarkers());
            floorMapView.getLMap().refreshMapAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
