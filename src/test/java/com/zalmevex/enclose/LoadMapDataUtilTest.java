package com.zalmevex.enclose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zalmevex.enclose.entity.CarBerthData;
import com.zalmevex.mapview.cobject.MapData;
import com.zalmevex.mapview.cobject.MapPolygon;
import com.zalmevex.mapview.data.CarParkDataList;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.mapview.views.FloorMapView2;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoadMapDataUtilTest {

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The campus map from the server: its floors listed, the first one's rooms drawn, a tap on a room answered. */
    @Test
    public void loadsTheFloorsAndATapOnARoomReachesTheRoomListener() throws Exception {
        ReplacementServer.start();
        URLUtil.rootURL = "http://127.0.0.1:" + ReplacementServer.PORT + "/";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloorMapView2 floorMapView = new FloorMapView2(activity);
        activity.setContentView(floorMapView);
        final ArrayList<String> shownFloors = new ArrayList<>();
        final ArrayList<CarBerthData> tappedRooms = new ArrayList<>();
        LoadMapDataUtil.LoadMapDataListener listener = new LoadMapDataUtil.LoadMapDataListener() {
            public void onLoadMapStart() {
            }

            public void onProgress(int progress) {
            }

            public void onLoadMapEnd() {
            }

            public void onDataKeysChangeStart() {
            }

            public void onLoadMapFristEnd(LoadMapDataUtil.InitInfos initInfos) {
            }

            public void onDataKeysChangeEnd(String dataKeys) {
                shownFloors.add(dataKeys);
            }
        };
        MapPolygon.OnClickListener roomListener = new MapPolygon.OnClickListener() {
            @Override
            public void onClick(MapPolygon polygon, float[] screen, float[] world, double[] lonlat) {
                tappedRooms.add((CarBerthData) polygon.obj);
            }
        };
        LoadMapDataUtil util = new LoadMapDataUtil(listener, floorMapView, null, roomListener, true);
        util.showMap(new CarParkDataList.SinglePark(), "ALL,1000", "ALL,1000,100010");
        waitFor(() -> !shownFloors.isEmpty());

        assertEquals(Arrays.asList("ALL,1000,100010"), shownFloors);
        assertEquals(2, util.getDataInfoList().size());
        assertEquals("2F", util.getDataInfoList().get(1).name);
        // ground, two roads, the three buildings' footprints and the four rooms of 1F
        assertEquals(10, util.getPolygons().size());

        Waits.tapMap(floorMapView.getMapView(), 113.9987, 33.00965, 60);   // room 101
        assertEquals(1, tappedRooms.size());
        assertEquals("101教室", tappedRooms.get(0).name);
        assertEquals(10001001L, tappedRooms.get(0).id);
    }

    @Test
    public void aMapDataFileCutShortIsRefused() throws Exception {
        ReplacementServer.start();
        byte[] bytes;
        try (InputStream in = new URL("http://127.0.0.1:" + ReplacementServer.PORT
                + "/appMap_getMapData?action=getData&managerKey=xiaoyuan&dataKeys=ALL,1000,3D").openStream()) {
            bytes = ReplacementServer.readAll(in);
        }
        File file = File.createTempFile("map", ".data");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes, 0, bytes.length - 1);
        }
        assertFalse(new MapData().formatData(file.getPath()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        MapData data = new MapData();
        assertTrue(data.formatData(file.getPath()));
        assertEquals(3, data.polygonDatas.size());
    }
}
