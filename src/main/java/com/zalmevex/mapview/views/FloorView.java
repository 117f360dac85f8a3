/*
 * Floor switcher laid over a map: a row listing floors sits at the top and a button below it
 * toggles the row and shows the current floor's name. Picking a floor passes that floor's data
 * keys to the registered data callback along with the inner receive listener. That listener hands
 * progress, messages and results to an optional outside listener, or else drives the map's
 * progress display and builds polygons, models and texts itself. When a floor list arrives it
 * picks the entry to select first, either from a given default key or by the lowest floor number.
 * FloorItem holds labels and lines per key, which are pushed to the map after each load when
 * enabled.
 */
package com.zalmevex.mapview.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zalmevex.mapview.MapView;
import com.zalmevex.mapview.cobject.MapController;
import com.zalmevex.mapview.cobject.MapData;
import com.zalmevex.mapview.cobject.MapLabel;
import com.zalmevex.mapview.cobject.MapLine;
import com.zalmevex.mapview.cobject.MapModel;
import com.zalmevex.mapview.cobject.MapPolygon;
import com.zalmevex.mapview.cobject.MapText;
import com.zalmevex.mapview.util.datautil.MapDataUtil;
import com.zalmevex.mapview.util.utils.DrawableUtil;
import com.zalmevex.mapview.util.utils.ImageUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 多楼层地图控件
 */
public class FloorView extends RelativeLayout {

    /**
     * Only the two-argument constructor sets this; the single-argument constructor leaves it and
     * all child views unset, since it never runs init.
     */
    private MapView.LMap lMap;
    private Button floorChangeButton;
    private FloorListView floorListView;
    /**
     * Set in onRecvData to the most recently loaded floor's info; null until the first load
     * completes.
     */
    private MapDataUtil.DataInfo currentDataInfo;
    private FloorMapViewCallGetData callGetDataListener;
    /**
     * Optional outside listener; when set, it takes over progress, message, data and end handling
     * from the built-in map updates.
     */
    MapDataUtil.OnRecvDataLitener customerMapDataReciveListener;
    @SuppressLint("UseSparseArrays")
    private ArrayList<MapDataUtil.DataInfo> infos = new ArrayList<MapDataUtil.DataInfo>();
    /**
     * True only between showMap and the next floor selection, so the single-floor auto-hide check
     * runs once per showMap.
     */
    private boolean first = false;
    /**
     * When non-null, the list entry whose keys match this, ignoring case, is selected first; when
     * null, the lowest floor is selected.
     */
    private String defaultDataKeys = null;
    private boolean useFloorItems = false;
    FloorItem floorItems;
    /**
     * Map center applied once the floor's data arrives; showMap and the one-argument showDataKeys
     * reset it to null.
     */
    double[] startLonlat;
    MapDataUtil.OnRecvDataLitener mapDataRecvListener = new MapDataUtil.OnRecvDataLitener() {

        @Override
        public void asyncProgress(float progress) {
            if (customerMapDataReciveListener != null) {
                customerMapDataReciveListener.asyncProgress(progress);
            } else {
                lMap.setProgressAsync(progress);
            }
        }

        @Override
        public Object asyncRecvData(MapDataUtil.DataInfo dataInfo, MapData data) {
            if (customerMapDataReciveListener != null) {
                return customerMapDataReciveListener.asyncRecvData(dataInfo, data);
            } else {
                refreshMapUnitAsync(data, dataInfo);
                return null;
            }
        }

        @Override
        public void asyncStringMessage(String message) {
            if (customerMapDataReciveListener != null) {
                customerMapDataReciveListener.asyncStringMessage(message);
            } else {
                lMap.setProgressMessageAsync(message);
            }
        }

        @Override
        public void onRecvData(MapDataUtil.DataInfo dataInfo, Object map) {
            // Needs at least two entries, longitude then latitude, or the center is left
            // unchanged.
            if (startLonlat != null && startLonlat.length >= 2) {
                lMap.setMapCenter(startLonlat);
            }
            currentDataInfo = dataInfo;
            float wid = floorChangeButton.getWidth();
            // The button label is redrawn with the floor name, passing the button's current width
            // and a quarter of it, as init does with its own size.
            Bitmap stateBitmap = ImageUtil.createTopTextBitmap(dataInfo.name, Color.BLUE, 0xeeeeeeee, wid, wid / 4);
            floorChangeButton.setBackgroundDrawable(DrawableUtil.createDrawable(stateBitmap, stateBitmap));
            if (useFloorItems) {
                // The full dataKeys string is the FloorItem key, so labels and lines stored for
                // every floor under that key are shown together.
                lMap.refreshMapLabelsAsync(floorItems.getLabels(dataInfo.dataKeys));
                lMap.refreshMapLinesAsync(floorItems.getLines(dataInfo.dataKeys));
            }
            // Unlike the other callbacks, the outside listener here is called in addition to the
            // built-in updates, not instead of them.
            if (customerMapDataReciveListener != null) {
                customerMapDataReciveListener.onRecvData(dataInfo, map);
            }
        }

        @Override
        public void onRecvEnd(String message, int code) {
            if (customerMapDataReciveListener != null) {
                customerMapDataReciveListener.onRecvEnd(message, code);
            } else {
                lMap.showProgressAsync(false);
            }
        }

        @Override
        public void onRecvList(MapDataUtil.DataInfo info, ArrayList<MapDataUtil.DataInfo> infos) {
            FloorView.this.infos = infos;
            // With a single entry and no default, the last branch selects position 0.
            if (defaultDataKeys == null && infos.size() > 1) {
                // pick the floor with the lowest number (third field of the data keys)
                int index = 0;
                try {
                    // Floor is the third comma field, e.g. keys "b,x,3", "b,x,-1", "b,x,2" give
                    // index 1; a key with fewer fields or a non-integer field throws, ending the
                    // scan with the index found so far.
                    int lowestFloor = Integer.valueOf(infos.get(0).dataKeys.split(",")[2]);
                    for (int i = 1; i < infos.size(); i++) {
                        int floor = Integer.valueOf(infos.get(i).dataKeys.split(",")[2]);
                        if (floor < lowestFloor) {
                            lowestFloor = floor;
                            index = i;
                        }
                    }
                } catch (Exception e) {
                }
                floorListView.refreshFloors(infos, index);
            } else if (defaultDataKeys != null) {
                int index = 0;
                // If no entry matches the default keys, the first entry stays selected.
                for (int i = 0; i < infos.size(); i++) {
                    if (defaultDataKeys.equalsIgnoreCase(infos.get(i).dataKeys)) {
                        index = i;
                        break;
                    }
                }
                floorListView.refreshFloors(infos, index);
            } else {
                floorListView.refreshFloors(infos, 0);
            }
            if (customerMapDataReciveListener != null) {
                customerMapDataReciveListener.onRecvList(info, infos);
            }
        }
    };

    public FloorView(Context context) {
        super(context);
    }

    public FloorView(Context context, MapView.LMap lMap) {
        super(context);
        this.lMap = lMap;
        init();
    }

    /**
     * Copies the whole capacity from position 0, ignoring limit, then resets position to 0 so the
     * buffer can be read again.
     */
    private String getByteBufferString(ByteBuffer buffer, String decode) {
        String string = null;
        if (null != buffer && buffer.capacity() > 0) {
            byte[] bytes = new byte[buffer.capacity()];
            buffer.position(0);
            buffer.get(bytes);
            buffer.position(0);
            try {
                string = new String(bytes, decode);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Appending "" turns a null result (null or empty buffer, unsupported charset) into the
        // text "null", which callers test for.
        return string + "";
    }

    /**
     * Does nothing until a data callback has been registered.
     */
    private void getData(String dataKeys) {
        if (callGetDataListener != null) {
            callGetDataListener.callGetData(mapDataRecvListener, dataKeys);
        }
    }

    private void init() {
        floorItems = new FloorItem();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) (50 * dm.density));
        listParams.alignWithParent = true;
        listParams.leftMargin = 0;
        listParams.topMargin = 0;
        floorListView = new FloorListView(getContext());
        // The id lets the button's BELOW rule refer to the list.
        floorListView.setId(10);
        floorListView.setLayoutParams(listParams);
        floorListView.setOnFloorChangeListener(new FloorListView.OnFloorChangeListener() {

            @Override
            public void onFloorChange(int position) {
                lMap.showProgressAsync(true);
                // The position indexes infos, so it must come from the list last given to
                // onRecvList.
                MapDataUtil.DataInfo dataInfo = infos.get(position);
                getData(dataInfo.dataKeys);
                if (first) {
                    // A list with one floor or none has nothing to switch to, so it is hidden
                    // after the first load request.
                    if (floorListView.infos.size() <= 1) {
                        disapear();
                    }
                    first = false;
                }
            }
        });
        addView(floorListView);
        // The button is 80dp wide and half that tall.
        int wid = (int) (80 * dm.density);
        Bitmap stateBitmap = ImageUtil.createTopTextBitmap("...", Color.BLUE, 0xeeeeeeee, wid, wid / 4);
        floorChangeButton = new Button(getContext());
        floorChangeButton.setBackgroundDrawable(DrawableUtil.createDrawable(stateBitmap, stateBitmap));
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(wid, wid / 2);
        buttonParams.addRule(RelativeLayout.BELOW, floorListView.getId());
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        floorChangeButton.setLayoutParams(buttonParams);
        setGravity(Gravity.CENTER_HORIZONTAL);
        addView(floorChangeButton);
        floorChangeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View buttonView) {
                // GONE means the list is hidden, so a tap shows it; otherwise a tap hides it.
                if (floorListView.getVisibility() == View.GONE) {
                    show();
                } else {
                    disapear();
                }
            }
        });
    }

    @SuppressLint("UseSparseArrays")
    private void refreshMapUnitAsync(MapData data, MapDataUtil.DataInfo info) {
        // Re-initializes the map with this floor's region and move bounds, a fixed level range 1
        // to 7 and skew -45 to 0, before any geometry is built.
        MapController.MapInitStruct initStruct = lMap.createDefaultInitStruct();
        initStruct.mapRegion = data.mapRegion;
        initStruct.mapMoveBound = data.mapBound;
        initStruct.levelRegion = new int[]{1, 7};
        lMap.setSkewRegion(new float[]{-45, 0});
        lMap.showProgressAsync(true);
        lMap.initMapView(initStruct);
        MapController.MapCalculator mapCalculator = lMap.getMapCalculator();
        Paint pdefault = new Paint();
        Paint pline = new Paint();
        pdefault.setColor(0xff5566ee);
        pline.setColor(0xffff77ff);
        pdefault.setTextSize(12 * lMap.getDensity());
        pline.setTextSize(15 * lMap.getDensity());
        // Each item adds one step to the progress ratio, e.g. 3 done of 10 gives 0.3; with no
        // items the loops never run, so nothing divides by zero.
        int total = data.lineDatas.size() + data.polygonDatas.size() + data.modelDatas.size() + data.pointDatas.size();
        int index = 0;
        ArrayList<MapPolygon> polygons = new ArrayList<MapPolygon>();
        ArrayList<MapModel> models = new ArrayList<MapModel>();
        ArrayList<MapText> mapTexts = new ArrayList<MapText>();
        HashMap<Byte, ArrayList<MapPolygon>> maps = new HashMap<Byte, ArrayList<MapPolygon>>();
        for (int p = 0; p < data.polygonDatas.size(); p++) {
            index += 1;
            lMap.setProgressAsync(index * 1f / total);
            MapData.SingleData singleData = data.polygonDatas.get(p);
            // Byte order must be set before the absolute reads: the int at offset 0 and the int at
            // offset 4 are the two colors passed to the polygon.
            singleData.color.order(ByteOrder.nativeOrder());
            MapPolygon polygon = new MapPolygon(singleData.pointData, mapCalculator, //
                    singleData.color.getInt(0), //
                    singleData.color.getInt(4));
            String pname = getByteBufferString(singleData.name, "utf-8");
            // Skips missing names, which arrive here as the text "null".
            if (null != pname && !pname.equalsIgnoreCase("null")) {
                mapTexts.add(new MapText(pname, polygon.centerWorld, pdefault));
            }
            // The first byte of other is a layer key; layered polygons are held back so they are
            // appended after unlayered ones, in layer order.
            if (null != singleData.other && singleData.other.capacity() > 0) {
                Byte layer = singleData.other.get(0);
                if (!maps.containsKey(layer)) {
                    maps.put(layer, new ArrayList<MapPolygon>());
                }
                maps.get(layer).add(polygon);
            } else {
                polygons.add(polygon);
            }
        }
        for (int p = 0; p < data.modelDatas.size(); p++) {
            index += 1;
            lMap.setProgressAsync(index * 1f / total);
            MapData.SingleData singleData = data.modelDatas.get(p);
            singleData.color.order(ByteOrder.nativeOrder());
            int color = singleData.color.getInt(0);
            int side = singleData.color.getInt(4);
            MapModel model = new MapModel(//
                    singleData.pointData, mapCalculator, color, side, //
                    singleData.height > 1 ? singleData.height : 1);
            models.add(model);
        }
        for (int p = 0; p < data.lineDatas.size(); p++) {
            index += 1;
            lMap.setProgressAsync(index * 1f / total);
            MapData.SingleData singleData = data.lineDatas.get(p);
            singleData.color.order(ByteOrder.nativeOrder());
            // A line is drawn as a polygon with a second color of 0 and the entry's width.
            MapPolygon polygon = new MapPolygon(singleData.pointData, mapCalculator, //
                    singleData.color.getInt(0), 0, singleData.width);
            // Unlike polygons, a line without a layer byte is put in no list; only its name text
            // is kept.
            if (null != singleData.other && singleData.other.capacity() > 0) {
                Byte layer = singleData.other.get(0);
                if (!maps.containsKey(layer)) {
                    maps.put(layer, new ArrayList<MapPolygon>());
                }
                maps.get(layer).add(polygon);
            }
            String pname = getByteBufferString(singleData.name, "utf-8");
            if (null != pname && !pname.equalsIgnoreCase("null")) {
                mapTexts.add(new MapText(pname, polygon.centerWorld, pline));
            }
        }
        for (int p = 0; p < data.pointDatas.size(); p++) {
            index += 1;
            lMap.setProgressAsync(index * 1f / total);
            MapData.SingleData singleData = data.pointDatas.get(p);
            // Point entries need a non-null other buffer, since its byte order is set here.
            singleData.other.order(ByteOrder.nativeOrder());
            float[] world = new float[2];
            double lonlat[] = new double[2];
            singleData.pointData.order(ByteOrder.nativeOrder());
            // Longitude and latitude are native-order doubles at byte offsets 0 and 8, converted
            // to world coordinates to anchor the name text.
            lonlat[0] = singleData.pointData.getDouble(0);
            lonlat[1] = singleData.pointData.getDouble(8);
            mapCalculator.transformMapToWorld2f(lonlat, world);
            String pname = getByteBufferString(singleData.name, "utf-8");
            if (null != pname && !pname.equalsIgnoreCase("null")) {
                mapTexts.add(new MapText(pname, world, pdefault));
            }
        }
        // grouped polygons are appended in layer order 'A'..'Z'
        for (byte b = 'A'; b <= 'Z'; b++) {
            // Only layer bytes 'A' through 'Z' are appended, e.g. layers 'C' and 'A' give all 'A'
            // polygons, then all 'C'; polygons under any other byte are not passed on.
            if (maps.containsKey(b)) {
                polygons.addAll(maps.get(b));
            }
        }
        // All results are pushed only after every loop finishes, so the map gets each list whole.
        lMap.refreshMapPolygonsAsync(polygons);
        lMap.refreshMapModelsAsync(models);
        lMap.refreshMapTextsAsync(mapTexts);
        lMap.showProgressAsync(false);
    }

    void disapear() {
        // Slides the list and button up by the list's height over 100 ms; the list becomes GONE
        // only when the animation ends, while the button stays visible.
        TranslateAnimation slideUp = new TranslateAnimation(0, 0, 0, -floorListView.getHeight());
        slideUp.setDuration(100L);
        floorListView.startAnimation(slideUp);
        floorChangeButton.startAnimation(slideUp);
        slideUp.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                floorListView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 返回当前层数据信息
     */
    MapDataUtil.DataInfo getCurrentDataInfo() {
        return currentDataInfo;
    }

    /**
     * 楼层选择列表是否显示
     */
    boolean isVisible() {
        // True only for VISIBLE, so both INVISIBLE and GONE count as hidden.
        return floorListView.getVisibility() == View.VISIBLE;
    }

    /**
     * 注册地图数据获取回调
     */
    void setCallGetDataListener(FloorMapViewCallGetData callGetDataListener) {
        this.callGetDataListener = callGetDataListener;
    }

    /**
     * 设置地图数据回调
     */
    void setRecvDatListener(MapDataUtil.OnRecvDataLitener listener) {
        this.customerMapDataReciveListener = listener;
    }

    /**
     * 设置是否在地图上面显示楼层标签以及线段
     */
    void setUseFloorItems(boolean use) {
        useFloorItems = use;
    }

    void show() {
        // The list is made visible before the slide so it is drawn while moving down from above.
        floorListView.setVisibility(View.VISIBLE);
        TranslateAnimation slideDown = new TranslateAnimation(0, 0, -floorListView.getHeight(), 0);
        slideDown.setDuration(100L);
        floorListView.startAnimation(slideDown);
        floorChangeButton.startAnimation(slideDown);
    }

    /**
     * 设置当前显示哪一层楼
     */
    boolean showDataKeys(String dataKeys) {
        // Clears any earlier start center so a previous position is not reapplied to this floor.
        startLonlat = null;
        return floorListView.showDataKeys(dataKeys);
    }

    boolean showDataKeys(String dataKeys, double[] startLonlat) {
        // This center is applied in onRecvData once the chosen floor's data arrives.
        this.startLonlat = startLonlat;
        return floorListView.showDataKeys(dataKeys);
    }

    /**
     * 根据数据项获取数据并显示
     */
    void showMap(String dataKeys, String defaultDataKeys) {
        // Sets up how the floor list picks its first entry and arms the one-time auto-hide before
        // requesting the data.
        this.defaultDataKeys = defaultDataKeys;
        this.first = true;
        startLonlat = null;
        getData(dataKeys);
    }

    /**
     * Two-level store: key, then floor, then a list of labels or lines; adding creates each level
     * on demand.
     */
    class FloorItem {
        HashMap<String, HashMap<String, ArrayList<MapLabel>>> labels = new HashMap<String, HashMap<String, ArrayList<MapLabel>>>();
        HashMap<String, HashMap<String, ArrayList<MapLine>>> lines = new HashMap<String, HashMap<String, ArrayList<MapLine>>>();

        void addLabel(String bid, String floor, MapLabel label) {
            // Any null argument is ignored without storing anything.
            if (label == null || bid == null || floor == null) {
                return;
            }
            if (!labels.containsKey(bid)) {
                labels.put(bid, new HashMap<String, ArrayList<MapLabel>>());
            }
            if (!labels.get(bid).containsKey(floor)) {
                labels.get(bid).put(floor, new ArrayList<MapLabel>());
            }
            // Duplicates are kept; the same label added twice appears twice.
            labels.get(bid).get(floor).add(label);
        }

        void addLine(String bid, String floor, MapLine line) {
            if (line == null || bid == null || floor == null) {
                return;
            }
            if (!lines.containsKey(bid)) {
                lines.put(bid, new HashMap<String, ArrayList<MapLine>>());
            }
            if (!lines.get(bid).containsKey(floor)) {
                lines.get(bid).put(floor, new ArrayList<MapLine>());
            }
            lines.get(bid).get(floor).add(line);
        }

        void clearLabels() {
            labels.clear();
        }

        /**
         * Removes every floor stored under the key at once.
         */
        void clearLabels(String bid) {
            if (labels.containsKey(bid)) {
                labels.remove(bid);
            }
        }

        /**
         * Removes one floor's list but keeps the key's map, even if it becomes empty.
         */
        void clearLabels(String bid, String floor) {
            if (labels.containsKey(bid)) {
                if (labels.get(bid).containsKey(floor)) {
                    labels.get(bid).remove(floor);
                }
            }
        }

        void clearLines() {
            lines.clear();
        }

        void clearLines(String bid) {
            if (lines.containsKey(bid)) {
                lines.remove(bid);
            }
        }

        void clearLines(String bid, String floor) {
            if (lines.containsKey(bid)) {
                if (lines.get(bid).containsKey(floor)) {
                    lines.get(bid).remove(floor);
                }
            }
        }

        /**
         * Merges every floor under the key into a new list, empty for an unknown key; floor order
         * follows HashMap iteration and is not fixed.
         */
        ArrayList<MapLabel> getLabels(String bid) {
            ArrayList<MapLabel> result = new ArrayList<MapLabel>();
            if (labels.containsKey(bid)) {
                HashMap<String, ArrayList<MapLabel>> floors = labels.get(bid);
                for (String floor : floors.keySet()) {
                    result.addAll(floors.get(floor));
                }
            }
            return result;
        }

        /**
         * Works like getLabels, over the stored lines.
         */
        ArrayList<MapLine> getLines(String bid) {
            ArrayList<MapLine> result = new ArrayList<MapLine>();
            if (lines.containsKey(bid)) {
                HashMap<String, ArrayList<MapLine>> floors = lines.get(bid);
                for (String floor : floors.keySet()) {
                    result.addAll(floors.get(floor));
                }
            }
            return result;
        }
    }
}
