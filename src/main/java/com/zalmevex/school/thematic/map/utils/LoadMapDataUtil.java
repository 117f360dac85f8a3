/*
 * Turns downloaded map data for a set of floors into drawable map objects, then puts them on the
 * map view whenever the floor or the zoom changes. The constructors register this object with
 * FloorMapView2 as its data listener and its floor-change listener, and give the view a fetch
 * callback. When data arrives, asyncRecvData runs refreshMapUnitAsync for each floor and stores
 * each eight-element result list in floorUnits under its dataKeys; it shows the first floor at
 * once. refleshData unpacks a stored list into the shared polygon, model, text and marker fields,
 * and installs a scale listener that switches views at CHANGE_SCALE. Marker images are cached in a
 * static map and in files on disk.
 */
package com.zalmevex.school.thematic.map.utils;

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
import com.zalmevex.school.thematic.map.viewInterface.CallBackInterface;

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
 * 这个类主要处理数据的加载
 * 包含
 * Paint及initStruct的处理
 * String如何绘制
 * 数据如何加载
 * 多层渲染如何处理
 *
 */
public class LoadMapDataUtil implements
        MapDataUtil20.OnRecvDataLitener, FloorMapView2.OnChangeDataKeysListener {
    //存放所有markerImages的缓存!
    @SuppressLint("UseSparseArrays")
    private static HashMap<String, Bitmap> markerImages = new HashMap<String, Bitmap>();
    //未找到图片的占位图
    private static Bitmap unkonwBitmap = null;
    /**
     * Optional receiver of enlarge/narrow calls with the new scale, set through setCallBack; the
     * scale listener checks it for null before each use.
     */
    private CallBackInterface callBackInterface;

    public interface LoadMapDataListener{
        public void onLoadMapStart();
        public void onDataKeysChangeStart();
        public void onDataKeysChangeEnd(String dataKeys);
        /**
         * Receives the centre and scale computed for the first floor, right after that floor has
         * been drawn.
         */
        public void onLoadMapFristEnd(LoadMapDataUtil.InitInfos infos);
        public void onLoadMapEnd();

        /**
         * 进度改变
         * @param progress 0-100
         */
        public void onProgress(int progress);
    }
    /**
     * Receives progress, floor-change and load events; no null check is made before calls, so a
     * listener must be supplied.
     */
    private LoadMapDataListener listener;

    /**
     * Name used by MapDataUtil20.getFilePath to build the local cache path; it is static, so all
     * instances share it.
     */
    public static String mapFilePath = "bobomap";


    /**当前车库**/
    private CarParkDataList.SinglePark currentPark;

    /**
     * Point markers of the floor shown now, taken from index 2 of its result list; refleshData and
     * refreshMarkers add or remove exactly these from markers.
     */
    private ArrayList<MapMarker> currentMarkers= new ArrayList<MapMarker>();
    //这个参数是针对于大部分的情形Marker不一直显示的处理
    public boolean isShowMarker = false;
    //控制是加载整个园区的地图，还是只加载第一层的地图
    private boolean isAllLoadMapData = true;

    /**
     * Stored by onChangeDataKeys only after the requested floor was found in floorUnits.
     */
    private String currentDataKeys;
    /**
     * Root key of the data set loaded last; showMap compares against it, ignoring case, to skip
     * reloading the same data set.
     */
    private String currentRootDataKeys;



    /**存放加载过的数据的HashMap**/
    public HashMap<String, Object> floorUnits;
    /**
     * Returned by getSearchResourse; nothing shown here ever assigns it, so it stays null.
     */
    private Object searchResourse;
    /**
     * Zoom threshold: above 50 the berth view is used, at or below it the model view.
     */
    public final int CHANGE_SCALE = 50;

    private Context context;
    private FloorMapView2 floorMapView;
    private MapView.LMap lMap;
    /**
     * Floor descriptors from the last asyncRecvData, in the same order as the map data;
     * getFloorInfo and stringToFloorInfo search it and fall back to its first entry.
     */
    private ArrayList<MapDataUtil20.DataInfo> allDataInfo;
    private List<MapController.OnScaleListener> onScaleListeners = new ArrayList<MapController.OnScaleListener>();

    public void addScalaListener(MapController.OnScaleListener listener){
        onScaleListeners.add(listener);
    }

    /**
     * Both constructors must run before any data request, because they hook this object into
     * floorMapView; this one also sets the click listener used for model polygons.
     */
    public LoadMapDataUtil(LoadMapDataListener listener,FloorMapView2 floorMapView, MapPolygon.OnClickListener modelClickListener,
                           MapPolygon.OnClickListener carbertchClickListener, boolean isAllLoadMapData) {
        lMap = floorMapView.getLMap();
        context = floorMapView.getContext();
        floorMapView.setOnRecvDataListener(this);
        floorMapView.setOnChangeDataKeysListener(this);
        this.modelClickListener = modelClickListener;
        this.carbertchClickListener = carbertchClickListener;
        this.isAllLoadMapData = isAllLoadMapData;
        this.floorMapView = floorMapView;
        this.listener = listener;
        //设置回调方法
        floorMapView.setCallGetDataListener(new FloorMapViewCallGetData2() {
            @Override
            public void callGetData(MapDataUtil20.OnRecvDataLitener litener, ArrayList<String> dataKeysList) {
                MapDataUtil20.asyncGetMapData(litener,
                        MapDataUtil20.getFilePath(context,mapFilePath),
                        URLUtil.rootURL+"appMap_getMapData?", "xiaoyuan",
                        dataKeysList, "&"+URLUtil.getSkeyParam());
            }
        });
    }

    /**
     * Same wiring as the constructor above, but modelClickListener is left unset, so model
     * polygons get whatever that field holds.
     */
    public LoadMapDataUtil(LoadMapDataListener listener,FloorMapView2 floorMapView,
                           MapPolygon.OnClickListener carbertchClickListener, boolean isAllLoadMapData) {
        lMap = floorMapView.getLMap();
        context = floorMapView.getContext();
        floorMapView.setOnRecvDataListener(this);
        floorMapView.setOnChangeDataKeysListener(this);
        this.carbertchClickListener = carbertchClickListener;
        this.isAllLoadMapData = isAllLoadMapData;
        this.floorMapView = floorMapView;
        this.listener = listener;
        //设置回调方法
        floorMapView.setCallGetDataListener(new FloorMapViewCallGetData2() {
            @Override
            public void callGetData(MapDataUtil20.OnRecvDataLitener litener, ArrayList<String> dataKeysList) {
                MapDataUtil20.asyncGetMapData(litener,
                        MapDataUtil20.getFilePath(context,mapFilePath),
                        URLUtil.rootURL+"appMap_getMapData?", "xiaoyuan",
                        dataKeysList, "&"+URLUtil.getSkeyParam());
            }
        });
    }

    //这个方法主要用来处理模型的点击
    public MapPolygon.OnClickListener modelClickListener;
    //这个方法主要用来处理车位的点击
    public MapPolygon.OnClickListener carbertchClickListener;
    /**
     * Filled by refreshMapUnitAsync: centerWorld is the midpoint of the berth box and scale the
     * fitted zoom.
     */
    public class InitInfos {
        public float[] centerWorld;
        public float scale;
    }

    @SuppressLint("UseSparseArrays")
    private Object refreshMapUnitAsync(MapData mapData, MapDataUtil20.DataInfo dataInfo){
        int maxlv = 8;
        MapController.MapInitStruct mapInitStruct = lMap.createDefaultInitStruct();
        //读取数据 开始初始化地图
        mapInitStruct.mapRegion = mapData.mapRegion;   //注意，地图的显示范围
        mapInitStruct.mapMoveBound = mapData.mapBound; //注意，地图的移动范围
        mapInitStruct.levelRegion = new int[]{1, maxlv}; //注意，地图的缩放级别
        lMap.setSkewRegion(new float[]{0, 45});  //设置地图支持的倾斜比例
        // One resolution unit spans 1/512 of the bound width, to match the 512 texture below; a
        // bound from 0 to 1024 gives 2.
        mapInitStruct.maxResolution = (mapData.mapBound[2] - mapData.mapBound[0]) / 512;
        lMap.initMapView(mapInitStruct); //必须的一行
        lMap.createUndermostTexture(512); //必须的一行
        // The calculator is taken only after initMapView, so it uses the region just set.
        MapController.MapCalculator mapCalculator = lMap.getMapCalculator();//先初始化地图，然后从中得到mapCalculator以备使用

        ArrayList<MapPolygon> carBerths= new ArrayList<MapPolygon>();
        ArrayList<MapModel> models= new ArrayList<MapModel>();
        ArrayList<MapMarker> pointMarkers= new ArrayList<MapMarker>();
        ArrayList<MapText> roadTexts = new ArrayList<MapText>();
        ArrayList<MapText> carBerthTexts = new ArrayList<MapText>();
        ArrayList<MapText> modelTexts = new ArrayList<MapText>();

        Paint textPaint = new Paint();
        Paint roadTextPaint = new Paint();
        textPaint.setColor(0xff5566EE);
        roadTextPaint.setColor(0xffFF77FF);

        textPaint.setTextSize(12 * lMap.getDensity());
        roadTextPaint.setTextSize(15 * lMap.getDensity());

        //车位中心点的范围
        float[] berthBounds = new float[]{9.999999E6f,9.999999E6f,-9.999999E6f,-9.999999E6f};
        // Total number of items over all four loops, used as the progress denominator; with 40
        // items, the tenth processed reports 25. When it is zero, no loop runs and no division
        // happens.
        int countSize = mapData.lineDatas.size()+mapData.polygonDatas.size()+mapData.modelDatas.size()
                + mapData.pointDatas.size();

        float[] mapBoundArr = new float[4];
        lMap.getMapCalculator().transformMapToWorld2f(mapData.mapBound,mapBoundArr);


        int i=0;

        /**
         * 记录画多边形的Hash
         */
        HashMap<Byte, ArrayList<MapPolygon>> layerPolygons = new HashMap<Byte, ArrayList<MapPolygon>>();
        //已处理的数据个数，用于计算进度
        int progressCount = 0;
        for(i=0;i<mapData.modelDatas.size();++i){
            //每循环一次，就更新一次进度条
            ++progressCount;
            listener.onProgress((int) ((float)progressCount/countSize*100));

            MapData.SingleData modelData = mapData.modelDatas.get(i);
            // The colour buffer holds ints in native byte order: offsets 0 and 4 are the two
            // drawing colours, and for berths 8 and 12 are the click colours.
            modelData.color.order(ByteOrder.nativeOrder());
            // Heights of 1 or less are raised to 1.
            MapModel model = new MapModel(modelData.pointData, mapCalculator,
                    modelData.color.getInt(0),
                    modelData.color.getInt(4), modelData.height > 1 ? modelData.height : 1);
            //订制化这个模型的属性
            String name = getByteBufferString(modelData.name, "utf-8");
            // getByteBufferString returns the text "null" when there is no name, so this test
            // filters unnamed items.
            if(!name.equalsIgnoreCase("null")){
                MapText modelText = new MapText(name,model.centerWorld,textPaint);
                modelTexts.add(modelText);
            }
            //转换一下数据，将模型当成多边形来处理
            if(model.isModelValid()){
                models.add(model);
                MapPolygon modelPolygon = new MapPolygon(modelData.pointData,mapCalculator,
                        modelData.color.getInt(0),
                        modelData.color.getInt(4));
                modelPolygon.obj = new CarBerthData(name, modelData.id);
                modelPolygon.setOnClickListener(modelClickListener,
                        modelData.color.getInt(0),
                        modelData.color.getInt(4));

                if(modelPolygon.isPolygonValid()){
                    // Model polygons always go to layer 66, which lies inside the 0x41 to 0x5a
                    // range gathered at the end.
                    Byte layer = 66;
                    if(!layerPolygons.containsKey(layer)){
                        layerPolygons.put(layer,new ArrayList<MapPolygon>());
                    }
                    layerPolygons.get(layer).add(modelPolygon);
                }
            }
        }


        for(i=0;i<mapData.polygonDatas.size();++i){
            //每循环一次，就更新一次进度条
            ++progressCount;
            listener.onProgress((int) ((float)progressCount/countSize*100));

            MapData.SingleData polygonData = mapData.polygonDatas.get(i);

            polygonData.color.order(ByteOrder.nativeOrder());
            MapPolygon polygon = new MapPolygon(polygonData.pointData, mapCalculator,
                    polygonData.color.getInt(0),
                    polygonData.color.getInt(4));

            String name = getByteBufferString(polygonData.name, "utf-8");
            MapText nameText = null;
            if(!name.equalsIgnoreCase("null")){
                nameText = new MapText(name,polygon.centerWorld,textPaint);
            }

            if(polygon.isPolygonValid()){
                // Polygons without a layer byte are skipped completely, including the berth check
                // below.
                if (polygonData.other.capacity()<=0) continue;
                Byte layer = polygonData.other.get(0);
                if(!layerPolygons.containsKey(layer)){
                    layerPolygons.put(layer,new ArrayList<MapPolygon>());
                }
                layerPolygons.get(layer).add(polygon);
                //表示车库中的车位,不为空即可
                if(polygonData.other.capacity()>1 && polygonData.other.get(1) == 99 && nameText!=null){
                    berthBounds[0] = polygon.centerWorld[0] < berthBounds[0] ? polygon.centerWorld[0]:berthBounds[0];
                    berthBounds[1] = polygon.centerWorld[1] < berthBounds[1] ? polygon.centerWorld[1]:berthBounds[1];
                    berthBounds[2] = polygon.centerWorld[0] > berthBounds[2] ? polygon.centerWorld[0]:berthBounds[2];
                    berthBounds[3] = polygon.centerWorld[1] > berthBounds[3] ? polygon.centerWorld[1]:berthBounds[3];
                    carBerths.add(polygon);
                    //订制化多边形的属性
                    polygon.obj = new CarBerthData(name, polygonData.id);
                    nameText.obj = polygon.obj;
                    carBerthTexts.add(nameText);
                    //设置这个车位是否可以被点击
                    polygon.setOnClickListener(carbertchClickListener, polygonData.color.getInt(8),
                            polygonData.color.getInt(12));
                }else if(polygonData.other.capacity()>0 && nameText!=null){
                    carBerthTexts.add(nameText);
                }
            }
        }

        for(i=0;i<mapData.lineDatas.size();++i) {
            ++progressCount;
            listener.onProgress((int) ((float)progressCount/countSize*100));
            //得到这一部分的数据
            MapData.SingleData lineData = mapData.lineDatas.get(i);
            lineData.color.order(ByteOrder.nativeOrder());
            // Lines are built as polygons with fill colour 0 and the given width, so they take
            // part in the same layer ordering.
            MapPolygon polygon = new MapPolygon(lineData.pointData, mapCalculator,
                    lineData.color.getInt(0), 0, lineData.width);

            String name = getByteBufferString(lineData.name, "utf-8");
            //此处可以做一些设置！！ 设置一些道路文字的属性
            if(!name.equalsIgnoreCase("null")){
                MapText roadText = new MapText(name,polygon.centerWorld,roadTextPaint);
                roadTexts.add(roadText);
            }

            //对于拿不到车位文字或者显示是不是以车位显示这个异常，先进行搁置
            if(polygon.isPolygonValid()){
                // Lines without a layer byte are left out of layerPolygons, but their road text
                // above has already been kept.
                if (lineData.other.capacity()<=0) continue;
                Byte layer = lineData.other.get(0);
                if(!layerPolygons.containsKey(layer)){
                    layerPolygons.put(layer,new ArrayList<MapPolygon>());
                }
                layerPolygons.get(layer).add(polygon);
            }
        }



        /**点数据**/
        for(int j=0;j<mapData.pointDatas.size();++j){
            ++progressCount;
            // Any failure while reading one point, such as a short buffer or a bad image, is
            // caught so that only that point is skipped; its progress step has already been
            // counted.
            try {
                listener.onProgress((int) ((float)progressCount/countSize*100));
                MapData.SingleData data = mapData.pointDatas.get(j);
                // The relative getInt and get calls move the buffer position forward, so the type,
                // the image length and the image bytes must be read in this order.
                data.other.order(ByteOrder.nativeOrder());
                //得到这个点所拥有的数据
                    //获取到点的类型(根据类型来选择显示的样式)
                    int pointType = data.other.getInt();
                    //获取图片的地址
                    int imageLen = data.other.getInt();
                    byte[] imageByte = new byte[imageLen];
                    data.other.get(imageByte);
                    String imageName = null;
                    try {
                        imageName = URLUtil.rootURL + new String(imageByte,
                                "utf-8");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //读取默认的Bitmap（如果读取不到图片，则显示出默认的）

                    Bitmap bitmap = getBitmap(imageName);
                    float[] pointWorld = new float[2];  //需向数组对象传入计算结果的一定要保证数组长度足够
                    //表示这个点进行初步的转换与数据获取

                    double[] lonlat = new double[2];
                    // Coordinates are two native-order doubles at byte offsets 0 and 8, first
                    // longitude, then latitude, and they are converted to world coordinates.
                    data.pointData.order(ByteOrder.nativeOrder());
                    lonlat[0] = data.pointData.getDouble(0);
                    lonlat[1] = data.pointData.getDouble(8);

                    //更改成世界坐标系
                    mapCalculator.transformMapToWorld2f(lonlat, pointWorld);
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                //根据点的样式来添加到指定的集合中
                if(pointType > 2){
                    pointMarkers.add(new MapMarker(pointWorld,bitmap,
                            new RectF(-w/2,-h/2,w/2,h/2)));
                }else{
                    pointMarkers.add(new MapMarker(pointWorld,bitmap,
                            new RectF(-w/2,-h/2*2,w/2,0)));
                }

                String name = getByteBufferString(data.name, "utf-8");
                //此处可以做一些设置！！ 设置一些点文字的属性
                if(!name.equalsIgnoreCase("null")){
                    //注意此处不用判断:文字是否在地图的范围内，这具体交给相应的类去处理
                    MapText pointText = new MapText(name,pointWorld,w/2,textPaint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The zoom is chosen so that the berth box fills the map bound. For example, a bound 1000
        // wide over berths 200 wide gives 5. The smaller axis ratio is then taken and scaled by
        // 1.5. A floor without berths takes the map bound as its box.
        if (berthBounds[0] > berthBounds[2]) {
            // Without berths, the centre becomes the middle of the whole map bound and the ratio
            // becomes 1, so the scale becomes 1.5.
            berthBounds = mapBoundArr;
        }
        float ratioX = ((mapBoundArr[2]-mapBoundArr[0])/
                (berthBounds[2]-berthBounds[0]));
        float ratioY = ((mapBoundArr[3]-mapBoundArr[1])/
                (berthBounds[3]-berthBounds[1]));

        InitInfos initInfos = new InitInfos();
        initInfos.scale = ratioX < ratioY ? ratioX:ratioY;
        initInfos.scale = (float)(initInfos.scale * 1.5);
        initInfos.centerWorld =
                new float[]{
                (berthBounds[0]+berthBounds[2])/2,(berthBounds[1]+berthBounds[3])/2};
        // Layer bytes from 0x41 to 0x5a are appended in ascending order, so lower layers come
        // earlier in the list; polygons with a layer byte outside this range are not returned.
        ArrayList<MapPolygon> polygons = new ArrayList<MapPolygon>();
        for (byte layer = 0x41;layer<=0x5a;++layer){
            if(layerPolygons.containsKey(layer)){
                polygons.addAll(layerPolygons.get(layer));
            }
        }
        // The index order of this list is read by position in refleshData and asyncRecvData, so it
        // must not change.
        ArrayList<Object> arrList = new ArrayList<Object>();
        arrList.add(carBerths);
        arrList.add(roadTexts);
        arrList.add(pointMarkers);
        arrList.add(initInfos);
        arrList.add(polygons);
        arrList.add(models);
        arrList.add(carBerthTexts);
        arrList.add(modelTexts);
        return arrList;
    }

    /**从图片的url获取bitmap**/

    private Bitmap getBitmap(String url){

        // The placeholder is created on first use, because it needs lMap's density.
        if(unkonwBitmap == null){
             unkonwBitmap = ImageUtil.createRectTextBitmap("?", 0xff0000ff,
                    0xaaff8888, 40*lMap.getDensity(), 20*lMap.getDensity());
        }
        //未找到图片指定的BitMap
        Bitmap bitMap = unkonwBitmap;
        if(markerImages.containsKey(url)){
            bitMap = markerImages.get(url);
        }else{
            // The local file path is derived from the URL, so the same URL always maps to the same
            // file, and the next call finds a finished download.
            File file = new File(StringUtil.getImageURLLocalFile(context,url));
            if(file.exists()){
                try {
                    bitMap = BitmapFactory.decodeFile(file.toString());
                    // A file that cannot be decoded is deleted, so the next call downloads it
                    // again, and the placeholder is used.
                    if(bitMap == null){
                        file.delete();
                        return unkonwBitmap;
                    }
                    bitMap = ImageUtil.resizeBitmap(bitMap, bitMap.getWidth() *
                            lMap.getDensity(),bitMap.getHeight() * lMap.getDensity());
                    markerImages.put(url, bitMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    URL imageUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    // Connect and read timeouts of 6 s and 8 s stop a slow server from holding up
                    // the loading.
                    conn.setConnectTimeout(6000);//设置超时
                    conn.setReadTimeout(8000);

                    InputStream is = conn.getInputStream();
                    OutputStream os = new FileOutputStream(file);
                    byte buffer[] = new byte[1024];
                    int len=0;
                    // Copies in 1 KB chunks until read reports end of stream.
                    while( (len=is.read(buffer)) > 0 ){
                        os.write(buffer,0,len);
                    }
                    is.close();
                    os.close();
                    bitMap = BitmapFactory.decodeFile(file.toString());
                    if(bitMap == null){
                        return unkonwBitmap;
                    }
                    bitMap = ImageUtil.resizeBitmap(bitMap, bitMap.getWidth() *
                            lMap.getDensity(), bitMap.getHeight() * lMap.getDensity());
                    markerImages.put(url, bitMap);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An interrupted download leaves no partial file behind.
                    file.delete();
                }
            }
        }
        return bitMap;
    }


    private ArrayList<MapMarker> bubbleMakers = new ArrayList<MapMarker>();
    /**
     * The floor's layered polygons, models and text groups, replaced by each refleshData; the
     * scale listener reads them when the zoom crosses the threshold.
     */
    ArrayList<MapPolygon> polygons = new ArrayList<MapPolygon>();
    ArrayList<MapModel> models = new ArrayList<MapModel>();
    /**
     * Texts now handed to the map: road texts plus either the berth texts or the model texts,
     * depending on the zoom.
     */
    ArrayList<MapText>  textList = new ArrayList<MapText>();
    ArrayList<MapText>  roomTexts = new ArrayList<MapText>();
    ArrayList<MapText>  buildTexts = new ArrayList<MapText>();
    ArrayList<MapText> roadTexts = new ArrayList<MapText>();
    /**
     * Markers now handed to the map: the current floor's point markers and the bubble markers,
     * when markers are shown.
     */
    public ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
    /**
     * Takes a result list from refreshMapUnitAsync, moves its parts into the fields, and applies
     * the view for the current zoom. It does not call refreshMarkers for that first view, so
     * callers follow it with refreshMarkers.
     */
    public void refleshData(Object object){

        // The old floor's markers are removed before currentMarkers is replaced, otherwise they
        // would stay on the map after a floor change.
        if(markers.containsAll(currentMarkers)){
            markers.removeAll(currentMarkers);
        }
        roadTexts = (ArrayList<MapText>) ((ArrayList<Object>)object).get(1);
        currentMarkers= (ArrayList<MapMarker>) ((ArrayList<Object>)object).get(2);
        //取出多边形
        polygons = (ArrayList<MapPolygon>) ((ArrayList<Object>)object).get(4);
        models = (ArrayList<MapModel>) ((ArrayList<Object>)object).get(5);
        roomTexts =(ArrayList<MapText>) ((ArrayList<Object>)object).get(6);
        buildTexts=(ArrayList<MapText>) ((ArrayList<Object>)object).get(7);

        // The listener sees all fields as they are when the zoom changes, so a later refleshData
        // also changes what it shows.
        lMap.setOnScaleListener(new MapController.OnScaleListener() {
            @Override
            public void onScale(MapController controller, float scale, boolean isUp) {
                for(MapController.OnScaleListener listener : onScaleListeners){
                    //给其他监听器回调
                    listener.onScale(controller,scale,isUp);
                }
                // Zooming in above 50 hides the 3D models and shows the berth texts and markers;
                // zooming out brings back the models and their texts and hides the markers.
                if(isUp){
                    //放大状态
                    if(callBackInterface != null){
                        callBackInterface.enlarge(""+scale);
                    }
                    textList.clear();
                    lMap.refreshMapModelsAsync(null);
                    textList.addAll(roomTexts);
                    isShowMarker = true;
                }else{
                    //缩小状态
                    if(callBackInterface != null){
                        callBackInterface.narrow(""+scale);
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
        },new float[]{CHANGE_SCALE});


        //刷新一次数据
        if(lMap.getMapScale() > CHANGE_SCALE){
            textList.clear();
            lMap.refreshMapModelsAsync(null);
            isShowMarker = true;
            textList.addAll(roomTexts);
        }else{
            textList.clear();
            lMap.refreshMapModelsAsync(models);
            textList.addAll(buildTexts);
            isShowMarker = false;
        }
        textList.addAll(roadTexts);
        lMap.refreshMapPolygonsAsync(polygons);
        lMap.refreshMapTextsAsync(textList);
    }

    //首次加载刷新整个地图第一层的数据
    public void refreshFristMap(Object object){
        if(object != null){
            refleshData(object);
            refreshMarkers();
        }
    }

    /**
     * Resets markers to just the current floor's markers, which drops the bubble markers; the map
     * is not refreshed until refreshMarkers runs.
     */
    public void clearMakers(){
        markers.clear();
        markers.addAll(currentMarkers);
    }
    /**
     * Adds or removes the bubble and current markers depending on isShowMarker, then pushes the
     * whole list to the map.
     */
    public void refreshMarkers(){
        if(isShowMarker && currentMarkers!=null){
            markers.addAll(bubbleMakers);
            markers.addAll(currentMarkers);
        }else{
            markers.removeAll(bubbleMakers);
            markers.removeAll(currentMarkers);
        }
        lMap.refreshMapMarkersAsync(markers);
    }

    public Object getSearchResourse(){
        return searchResourse;
    }

    public HashMap<String, Object> getFloorUnits() {
        return floorUnits;
    }

    public ArrayList<MapDataUtil20.DataInfo> getDataInfoList() {
        return allDataInfo;
    }
    
    /**
     * Linear search by exact dataKeys; if none matches, or dataKey is null and the comparison
     * throws, the first floor is returned.
     */
    public MapDataUtil20.DataInfo getFloorInfo(String dataKey){
        try {
            for (int i = 0; i < allDataInfo.size(); ++i) {
                if (dataKey.equals(allDataInfo.get(i).dataKeys)) {
                    return allDataInfo.get(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allDataInfo.get(0);
    }

    /**
     * Only inputs longer than 6 characters are matched: their first six characters are compared
     * with the third comma-separated field of each entry's dataKeys. An entry with fewer fields
     * throws, which ends the search, and the first floor is returned.
     */
    public MapDataUtil20.DataInfo stringToFloorInfo(String numFloor){
        try {
            if(numFloor.length() > 6){
                for (int i = 0; i < allDataInfo.size(); ++i) {
                    //取出对应的前6位数字
                    String keyFloor = allDataInfo.get(i).dataKeys.split(",")[2];
                    String floorPrefix = numFloor.substring(0,6);
                    if (floorPrefix.equals(keyFloor)) {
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
     * Reads the buffer's whole capacity from position 0 and puts the position back to 0, so it can
     * be read again later. A null or empty buffer, or an unsupported charset, gives the text
     * "null" through the concatenation.
     */
    private String getByteBufferString(ByteBuffer buffer, String charset) {
        String name = null;
        if (buffer !=null && buffer.capacity() > 0) {
            byte[] byteArray = new byte[buffer.capacity()];
            buffer.position(0);
            buffer.get(byteArray);
            buffer.position(0);
            try {
                name = new String(byteArray, charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return "" + name;
    }

    //缓存加载整个地图数据
    @Override
    public Object asyncRecvData(ArrayList<MapDataUtil20.DataInfo> allDataInfo, ArrayList<MapData> allMapData) {
        this.allDataInfo = allDataInfo;
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        //存放物体的Map
        HashMap<MapDataUtil20.DataInfo, ArrayList<MapMarker>> makerMaps =
                new HashMap<MapDataUtil20.DataInfo, ArrayList<MapMarker>>();
        for(int i =0;i < allDataInfo.size();++i){
            Object objectI = refreshMapUnitAsync(allMapData.get(i),allDataInfo.get(i));
            ArrayList<MapMarker> markerMapI =
                    (ArrayList<MapMarker>)((ArrayList<Object>)objectI).get(1);
            makerMaps.put(allDataInfo.get(i), markerMapI);
            hashMap.put(allDataInfo.get(i).dataKeys, objectI);
            // The first floor is displayed right away and its InitInfos is passed on, so the
            // caller can centre the view before the other floors are built.
            if(i == 0){
                //如果是第0层的数据
                refreshFristMap(hashMap.get(allDataInfo.get(i).dataKeys));
                InitInfos initInfos =
                        (InitInfos)((ArrayList<Object>)objectI).get(3);
                listener.onLoadMapFristEnd(initInfos);
                //如果全部加载数据就继续
                if(isAllLoadMapData){
                }else{
                    //如果只是加载第一层数据
                    break;
                }
            }
        }
        lMap.showProgressAsync(false);
        ArrayList<Object> parkDataList =new ArrayList<Object>();
        parkDataList.add(hashMap);
        // floorUnits is assigned only after the loop, so onChangeDataKeys has no effect until all
        // requested floors are built.
        this.floorUnits = hashMap;
        return parkDataList;
    }
    @Override
    public void asyncStringMessage(String message) {
        lMap.setProgressMessageAsync(message);
    }

    @Override
    public void asyncProgress(float progress) {
        lMap.setProgressAsync(progress);
    }

    @Override
    public void onRecvData(ArrayList<MapDataUtil20.DataInfo> dataInfo, Object extra) {
        ArrayList<Object> objects = (ArrayList<Object>)floorUnits.get(dataInfo.get(0).dataKeys);
        // Announces the end of loading to the listener; the received data was already stored by
        // asyncRecvData.
        listener.onLoadMapEnd();
    }

    @Override
    public void onRecvEnd(ArrayList<String> names, int recvResult) {
        // The message is shown only when both ERROR_NO_LOCAL_MESSAGE and ERROR_NO_NET_MESSAGE are set.
        if(((recvResult&MapDataUtil20.ERROR_NO_LOCAL_MESSAGE)!=0)&&((recvResult&MapDataUtil20.ERROR_NO_NET_MESSAGE)!=0)) {
            Toast.makeText(context, "未读取到数据", Toast.LENGTH_SHORT).show();
        }
        // The progress display is hidden whatever the result.
        lMap.showProgressAsync(false);
    }

    @Override
    public void onRecvList(ArrayList<MapDataUtil20.DataInfo> infoInfos, ArrayList<ArrayList<MapDataUtil20.DataInfo>> listInfos) {
        listener.onLoadMapStart();
        // currentPark is assigned only in showMap, so showMap must run before the list arrives.
        currentPark.name = infoInfos.get(0).name;
    }

    /**
     * Reloads only when the root key differs, ignoring case, from the last one; a first call
     * always loads, since the stored key starts as null. For the same root, the end of loading is
     * announced again, and a non-null dataKey switches floors within the data already loaded.
     */
    public void showMap(CarParkDataList.SinglePark park, String rootDataKey, String dataKey){
        if(rootDataKey.equalsIgnoreCase(currentRootDataKeys)){
            listener.onLoadMapEnd();
            if(dataKey != null){
                onChangeDataKeys(dataKey);
            }
        }else{
            currentRootDataKeys = rootDataKey;
            currentPark = park;
            floorMapView.showMap(rootDataKey,dataKey);
        }
    }

    @Override
    public void onChangeDataKeys(String dataKey) {
        if(floorUnits != null){
            Object object = floorUnits.get(dataKey);
            if(object != null){
                listener.onDataKeysChangeStart();
                currentDataKeys = dataKey;
                refleshData(object);
                refreshMarkers();
                listener.onDataKeysChangeEnd(dataKey);
            }
        }
    }

    /**
     * Returns the live list, so markers added to it appear at the next refreshMarkers while
     * markers are shown.
     */
    public ArrayList<MapMarker> getbubbleMakers() {
        return bubbleMakers;
    }

    public ArrayList<MapMarker> getMarkers() {
        return markers;
    }
    public void setCallBack(CallBackInterface callBack) {
        this.callBackInterface = callBack;
    }
}
