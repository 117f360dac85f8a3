/*
 * Exercises the map-data loaders over HTTP: LoadMapDataUtil showing a campus on a FloorMapView2
 * from the replacement server, and the lower-level MapDataUtil and MapDataUtil20 against a local
 * server whose data requests fail. waitFor is the shared pump: it idles the Robolectric main
 * looper and sleeps until a condition holds, so background loading and main-thread callbacks both
 * advance. The failing-download test checks that a local data file still parses afterwards, and
 * the last test checks that MapData.formatData refuses a file with one byte missing but parses the
 * whole file.
 */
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
import com.zalmevex.mapview.util.datautil.MapDataUtil;
import com.zalmevex.mapview.util.datautil.MapDataUtil20;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.mapview.views.FloorMapView2;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.Waits;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoadMapDataUtilTest {

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of about 10 ms each. On timeout it returns without failing and leaves
        // the assertions after it to report.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle runs callbacks posted after the condition was last checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The campus map from the server: its floors listed, the first one's rooms drawn, a tap on a room answered. */
    @Test
    public void loadsTheFloorsAndATapOnARoomReachesTheRoomListener() throws Exception {
        ReplacementServer.start();
        // Points the map URLs at the replacement server through the static rootURL.
        URLUtil.rootURL = "http://127.0.0.1:" + ReplacementServer.PORT + "/";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloorMapView2 floorMapView = new FloorMapView2(activity);
        activity.setContentView(floorMapView);
        final ArrayList<String> shownFloors = new ArrayList<>();
        final ArrayList<CarBerthData> tappedRooms = new ArrayList<>();
        // Only onDataKeysChangeEnd records anything; the floor keys passed to it are the list
        // compared below.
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
                // The tapped polygon's obj is read as CarBerthData, whose name and id are checked
                // below.
                tappedRooms.add((CarBerthData) polygon.obj);
            }
        };
        LoadMapDataUtil util = new LoadMapDataUtil(listener, floorMapView, null, roomListener, true);
        // The second key names the campus and the third names the floor shown first; waitFor
        // returns once a floor key has been reported.
        util.showMap(new CarParkDataList.SinglePark(), "ALL,1000", "ALL,1000,100010");
        waitFor(() -> !shownFloors.isEmpty());

        assertEquals(Arrays.asList("ALL,1000,100010"), shownFloors);
        // The campus lists two floor entries, and the second is named 2F.
        assertEquals(2, util.getDataInfoList().size());
        assertEquals("2F", util.getDataInfoList().get(1).name);
        // ground, two roads, the three buildings' footprints and the four rooms of 1F
        assertEquals(10, util.getPolygons().size());

        // A tap at this longitude and latitude lands on room 101, so exactly one room reaches
        // roomListener.
        Waits.tapMap(floorMapView.getMapView(), 113.9987, 33.00965, 60);   // room 101
        assertEquals(1, tappedRooms.size());
        assertEquals("101教室", tappedRooms.get(0).name);
        assertEquals(10001001L, tappedRooms.get(0).id);

        // clearing the markers keeps the floor's own (the campus's two points) when it is shown again
        util.clearMakers();
        util.onChangeDataKeys("ALL,1000,100011");
        util.onChangeDataKeys("ALL,1000,100010");
        // Two markers after switching to the other floor and back.
        assertEquals(2, util.getMarkers().size());

        // a floor without berths
        Waits.aBareFloorOpensOnItsMiddle(util, floorMapView.getLMap());
    }

    /** The older loader's answers, "key error" per onRecvEnd. */
    private static class Ends implements MapDataUtil.OnRecvDataLitener {
        /**
         * Each entry reads "key error" and is matched against the two expected strings once both
         * requests have ended.
         */
        final ArrayList<String> ends = new ArrayList<>();

        public void onRecvList(MapDataUtil.DataInfo listInfo, ArrayList<MapDataUtil.DataInfo> list) {
        }

        public Object asyncRecvData(MapDataUtil.DataInfo dataInfo, MapData data) {
            return null;
        }

        public void onRecvData(MapDataUtil.DataInfo dataInfo, Object obj) {
        }

        public void asyncStringMessage(String msg) {
        }

        public void asyncProgress(float f) {
        }

        public void onRecvEnd(String listKey, int error) {
            ends.add(listKey + " " + error);
        }
    }

    /**
     * An update whose data download fails keeps the map data already on the device and ends with a
     * network error, in both loaders; the older one also ends a group's update.
     */
    @Test
    public void aFailedDataDownloadKeepsTheLocalDataAndEveryRequestEnds() throws Exception {
        ReplacementServer.start();
        byte[] bytes;
        // The replacement server's copy of the ALL,1000,3D data becomes the local file that the
        // failed update must leave intact.
        try (InputStream in = new URL("http://127.0.0.1:" + ReplacementServer.PORT
                + "/appMap_getMapData?action=getData&managerKey=xiaoyuan&dataKeys=ALL,1000,3D").openStream()) {
            bytes = ReplacementServer.readAll(in);
        }
        File dir = Files.createTempDirectory("map").toFile();
        new File(dir, "data").mkdirs();
        // Stored as data/<key> inside the temporary directory that both loaders are given.
        File local = new File(dir, "data/ALL,1000,3D");
        Files.write(local.toPath(), bytes);
        // a newer version on offer, but its data answers 500
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // The list offers version 9 of the same key, so the loaders go on to request its data.
            byte[] info = "[{\"type\":\"data\",\"name\":\"3D\",\"key\":\"ALL,1000,3D\",\"length\":1,\"version\":9}]".getBytes(StandardCharsets.UTF_8);
            boolean data = ex.getRequestURI().getQuery().contains("getData");
            // A data request gets status 500 with length -1, which means no body; every other
            // request gets the list with its exact length.
            ex.sendResponseHeaders(data ? 500 : 200, data ? -1 : info.length);
            ex.getResponseBody().write(data ? new byte[0] : info);
            ex.close();
        });
        server.start();
        String failing = "http://127.0.0.1:" + server.getAddress().getPort() + "/appMap_getMapData?";
        // -1 marks that no end has arrived yet; onRecvEnd stores the result the wait below looks
        // for.
        final int[] end = {-1};
        MapDataUtil20.asyncGetMapData(new MapDataUtil20.OnRecvDataLitener() {
            public void onRecvList(ArrayList<MapDataUtil20.DataInfo> infos, ArrayList<ArrayList<MapDataUtil20.DataInfo>> lists) {
            }

            public void onRecvData(ArrayList<MapDataUtil20.DataInfo> infos, Object extra) {
            }

            public void onRecvEnd(ArrayList<String> names, int result) {
                end[0] = result;
            }

            public Object asyncRecvData(ArrayList<MapDataUtil20.DataInfo> infos, ArrayList<MapData> datas) {
                return null;
            }

            public void asyncProgress(float f) {
            }

            public void asyncStringMessage(String s) {
            }
        }, dir.getPath(), failing, "xiaoyuan", new ArrayList<>(Arrays.asList("ALL,1000,3D")));
        waitFor(() -> end[0] != -1);
        // The result is tested with a mask, so other bits set alongside the network error do not
        // fail it.
        assertTrue((end[0] & MapDataUtil20.ERROR_NET_ERROR) != 0);
        // formatData still parsing the local file shows the failed download did not overwrite it.
        assertTrue(new MapData().formatData(local.getPath()));

        Ends older = new Ends();
        // The older loader gets two requests: the failing single key, and the campus group from
        // the replacement server.
        MapDataUtil.asyncGetMapData(older, dir.getPath(), failing, "xiaoyuan", "ALL,1000,3D");
        MapDataUtil.asyncGetMapData(older, dir.getPath(), "http://127.0.0.1:" + ReplacementServer.PORT + "/appMap_getMapData?", "xiaoyuan", "ALL,1000");
        // The server stops only after both ends have arrived, since the failing request still
        // needs its answers.
        waitFor(() -> older.ends.size() == 2);
        server.stop(0);
        // containsAll, because the two requests may end in either order.
        assertTrue(older.ends.containsAll(Arrays.asList("ALL,1000,3D " + MapDataUtil.ERROR_NET_ERROR, "ALL,1000 " + MapDataUtil.ERROR_NOERROR)));
        assertTrue(new MapData().formatData(local.getPath()));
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
            // All but the last byte, so formatData has to return false for the truncated file.
            out.write(bytes, 0, bytes.length - 1);
        }
        assertFalse(new MapData().formatData(file.getPath()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        MapData data = new MapData();
        assertTrue(data.formatData(file.getPath()));
        // The whole file parses into three polygons.
        assertEquals(3, data.polygonDatas.size());
    }
}
