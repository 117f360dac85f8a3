/*
 * Runs MixLocation end to end under Robolectric. setUp grants location permission, turns on the
 * Bluetooth adapter held by BeaconSearch, empties the Wi-Fi scan list, gives MixLocation a fresh
 * phone-location service, and subscribes this test to EventBus. Results and error lists arrive
 * through the two @Subscribe methods into a shared synchronized list. await runs a test-supplied
 * device step, sleeps, advances the main looper, and returns the first event of the wanted type.
 * Tests feed beacon scans, Wi-Fi scans, or a last known GPS fix and check the posted key, the
 * position, and GeoUtil's copy. tearDown waits for WifiFileManager threads so late answers stay in
 * their own test.
 */
package com.zalmevex.mixlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.service.LocationService;
import com.github.lorsavan.utils.GeoUtil;
import com.zalmevex.bluetooth.ibeacon.BeaconLocation;
import com.zalmevex.bluetooth.ibeacon.BeaconSearch;
import com.zalmevex.bluetooth.ibeacon.LocationFileHelper;
import com.zalmevex.bluetooth.ibeacon.iBeaconClass;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.wifilocation.WifiFileManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Locate me, as the map screens use it: MixLocation started, results and errors waited
 * for on EventBus and in GeoUtil; fingerprints from the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class MixLocationTest {
    /**
     * EventBus delivery writes this list and await reads it under the list's own lock, hence the
     * synchronized wrapper.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    private BluetoothAdapter adapter;
    private WifiManager wifi;
    private LocationService phone;

    @Subscribe
    public void getLocation(MixLocation.MixLocationResult result) {
        events.add(result);
    }

    @Subscribe
    public void errorLocation(ArrayList<Integer> errors) {
        events.add(errors);
    }

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MixLocationBridge.init(app);
        // Robolectric makes a new Application for each test, while the location singletons live
        // for the process: reach the radio and the phone-location service that they hold.
        adapter = ReflectionHelpers.getStaticField(BeaconSearch.class, "mBluetoothAdapter");
        // The adapter comes from BeaconSearch's static field, so this state change reaches the
        // adapter its scanner uses.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // An empty scan list, so no access point takes part unless a test sets its own.
        shadowOf(wifi).setScanResults(new ArrayList<android.net.wifi.ScanResult>());
        MixLocation mix = MixLocation.getInstance();
        // A fresh LocationService on this test's Application, with MixLocation's own option,
        // replaces the one the singleton held.
        phone = new LocationService(app);
        phone.setLocationOption(mix.getBaiduLocationOption());
        mix.setBaiduLocation(phone);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws InterruptedException {
        MixLocation.getInstance().stopMixLocation();
        // a fingerprint download started here answers here, not in the next test's locating
        long end = System.currentTimeMillis() + 30000;
        // The loop scans every live thread's stack for a WifiFileManager frame and ends when none
        // remains or after 30 s.
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> Arrays.stream(thread.getStackTrace())
                        .anyMatch(frame -> frame.getClassName().equals(WifiFileManager.class.getName())))) {
            Thread.sleep(10);
        }
        // Runs callbacks those threads posted before unregistering, so they reach this test rather
        // than the next one.
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void beaconsOfASurveyedPointGiveItsFloorAndPosition() throws Exception {
        MixLocation.getInstance().startMixLocation();
        final List<ScanResult> beacons = new ArrayList<>();
        // Each pair is a minor and the level it is heard at; all four beacons share major 10001.
        int[][] heard = {{1, -70}, {2, -56}, {3, -72}, {4, -84}};
        for (int[] b : heard) {
            beacons.add(beacon(10001, b[0], b[1]));
        }
        MixLocation.MixLocationResult result = awaitResult(new Runnable() {
            @Override
            public void run() {
                // Each await step replays the same four sightings to every registered scan
                // callback.
                for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                    for (ScanResult beacon : beacons) {
                        callback.onScanResult(ScanSettingsAll.TYPE, beacon);
                    }
                }
            }
        });
        assertEquals("ALL,1000,100010", result.key);
        assertEquals(114.00020, result.longitude, 1e-5);
        assertEquals(33.01000, result.latitude, 1e-5);
        // GeoUtil holds the same key and longitude as the posted result.
        assertEquals("ALL,1000,100010", GeoUtil.key);
        assertEquals(114.00020, GeoUtil.getLatlon()[0], 1e-5);
    }

    @Test
    public void wifiScansOfASurveyedPointGiveItsFloorAndPosition() throws Exception {
        MixLocation.getInstance().startMixLocation();
        final int[] step = {0};
        MixLocation.MixLocationResult result = awaitResult(new Runnable() {
            @Override
            public void run() {
                // a fresh scan each step, its levels moving by 4 dB as real scans do
                int drift = (step[0]++ % 2) * 4;
                shadowOf(wifi).setScanResults(java.util.Arrays.asList(ap("a4:56:02:12:00:01", -66 - drift),
                        ap("a4:56:02:12:00:02", -44 - drift), ap("a4:56:02:12:00:03", -68 - drift)));
            }
        });
        assertEquals("ALL,1000,100011", result.key);
        assertEquals(114.00020, result.longitude, 1e-6);
        assertEquals(33.01000, result.latitude, 1e-6);
        assertEquals(33.01000, GeoUtil.getLatlon()[1], 1e-6);
    }

    @Test
    public void aDevicePositionAloneGivesThePhoneLocation() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(33.01050);
        fix.setLongitude(114.00030);
        fix.setAccuracy(25);
        fix.setBearing(90);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MixLocation.getInstance().startMixLocation();
        // NOTHING feeds no device input, so the last known GPS fix is the only source.
        MixLocation.MixLocationResult result = awaitResult(NOTHING);
        assertNull(result.key);
        // back from the SDK's GCJ-02 to WGS-84: within a couple of metres
        assertEquals(114.00030, result.longitude, 3e-5);
        assertEquals(33.01050, result.latitude, 3e-5);
        // GeoUtil holds exactly the posted longitude, hence a tolerance of zero.
        assertEquals(result.longitude, GeoUtil.getLatlon()[0], 0);
        // The fix's accuracy and bearing come through as range and angle.
        assertEquals(25, result.range);
        assertEquals(90, result.angle, 0);
    }

    @Test
    public void aStopRightAfterTheStartLeavesThePhoneLocationOff() throws Exception {
        MixLocation.getInstance().startMixLocation();
        MixLocation.getInstance().stopMixLocation();
        final List<BDLocation> reports = new ArrayList<>();
        phone.registerListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                reports.add(location);
            }
        });
        // Five seconds of looper time after the stop; the listener must receive no report in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, reports.size());
    }

    @Test
    public void aBeaconHeardTwiceInOneScanIsAveragedOverItsTwoSightings() throws Exception {
        // Synchronized because the listener may add from another thread while the check below
        // iterates under the same lock.
        final List<iBeaconClass.iBeacon> used = Collections.synchronizedList(new ArrayList<iBeaconClass.iBeacon>());
        BeaconLocation.BeaconLocationCallback listener = new BeaconLocation.BeaconLocationCallback() {
            @Override
            public void onGetBeaconLocationResult(BeaconLocation.BeaconLocationResult result, List<iBeaconClass.iBeacon> beacons) {
                used.addAll(beacons);
            }

            @Override
            public void onGetBeaconLocationError(int type) {
            }

            @Override
            public void onGetBeaconLocationMapKey(String mapName) {
            }
        };
        BeaconLocation.getInstance().addListener(listener);
        try {
            MixLocation.getInstance().startMixLocation();
            // beacon 2 is heard at -56 and, under a second address, at -60
            final List<ScanResult> beacons = new ArrayList<>();
            int[][] heard = {{1, -70}, {2, -56}, {3, -72}, {4, -84}};
            for (int[] b : heard) {
                beacons.add(beacon(10001, b[0], b[1]));
            }
            // The same scan record, so the same major and minor, heard from another address at
            // -60; averaging the two sightings gives (-56 + -60) / 2 = -58.
            beacons.add(new ScanResult(adapter.getRemoteDevice("AA:BB:CC:22:00:02"), beacons.get(1).getScanRecord(), -60, 0));
            awaitResult(new Runnable() {
                @Override
                public void run() {
                    for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                        for (ScanResult beacon : beacons) {
                            callback.onScanResult(ScanSettingsAll.TYPE, beacon);
                        }
                    }
                }
            });
            // Every reported sighting of minor 2 must carry -58, and at least one must have been
            // reported.
            int sightings = 0;
            synchronized (used) {
                for (iBeaconClass.iBeacon beacon : used) {
                    if (beacon.minor == 2) {
                        assertEquals(-58, beacon.rssi);
                        sightings++;
                    }
                }
            }
            assertTrue(sightings > 0);
        } finally {
            BeaconLocation.getInstance().removeListener(listener);
        }
    }

    @Test
    public void aFailedIndexDownloadReachesTheListenersAsItsListedCode() throws Exception {
        final List<Integer> errors = Collections.synchronizedList(new ArrayList<Integer>());
        BeaconLocation.BeaconLocationCallback listener = new BeaconLocation.BeaconLocationCallback() {
            @Override
            public void onGetBeaconLocationResult(BeaconLocation.BeaconLocationResult result, List<iBeaconClass.iBeacon> beacons) {
            }

            @Override
            public void onGetBeaconLocationError(int type) {
                errors.add(type);
            }

            @Override
            public void onGetBeaconLocationMapKey(String mapName) {
            }
        };
        String url = LocationFileHelper.getDefaultUrl();
        // A port closed right after binding makes the index download fail to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        LocationFileHelper.setDefaultUrl("http://127.0.0.1:" + closed.getLocalPort() + "/");
        new File(LocationFileHelper.getBeaconIndexFileDefaultPath()).delete();
        BeaconLocation.getInstance().addListener(listener);
        try {
            BeaconLocation.getInstance().startRealLocation();
            // Up to 400 steps of 10 ms real time and 100 ms of looper time, stopping at the first
            // error.
            for (int i = 0; i < 400 && errors.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // -10: the index could not be downloaded
            assertEquals(Integer.valueOf(-10), errors.get(0));
        } finally {
            // Stops locating and restores the URL and listener so later tests reach the normal
            // server.
            BeaconLocation.getInstance().stopLocation();
            BeaconLocation.getInstance().removeListener(listener);
            LocationFileHelper.setDefaultUrl(url);
        }
    }

    @Test
    public void afterItsThreadsAreEndedLocatingWorksAgain() throws Exception {
        // The threads are ended first; the beacon test must then still get its result from a fresh
        // start.
        MixLocation.getInstance().killMixLocationThread();
        beaconsOfASurveyedPointGiveItsFloorAndPosition();
    }

    @Test
    public void withNothingToLocateWithTheErrorListIsPosted() throws Exception {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        wifi.setWifiEnabled(false);
        MixLocation.getInstance().startMixLocation();
        ArrayList<?> errors = await(ArrayList.class, NOTHING);
        // Bluetooth off, Wi-Fi not open, Baidu: nothing to locate with, AP: no device MAC or not known
        assertEquals(-4, errors.get(0));
        assertEquals(0, errors.get(1));
        assertEquals(62, errors.get(2));
        assertTrue((Integer) errors.get(3) < 0);
        // Every event seen must be an error list, meaning no location result was posted.
        for (Object event : events) {
            assertTrue(event instanceof ArrayList);
        }
    }

    private static final Runnable NOTHING = new Runnable() {
        @Override
        public void run() {
        }
    };

    private static android.net.wifi.ScanResult ap(String bssid, int level) {
        android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
        result.BSSID = bssid;
        result.SSID = "campus";
        result.level = level;
        // timestamp is in microseconds, so the wall-clock milliseconds are multiplied by 1000.
        result.timestamp = System.currentTimeMillis() * 1000;
        return result;
    }

    private static final class ScanSettingsAll {
        /**
         * The callback type passed with every fed scan result.
         */
        static final int TYPE = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
    }

    /** An iBeacon advertisement (Apple prefix 02 15, a UUID, major, minor, tx -59) heard at rssi. */
    private ScanResult beacon(int major, int minor, int rssi) {
        // 30 bytes: a flags structure (02 01 06), then a manufacturer structure of length 0x1a
        // holding the prefix, 16 UUID bytes, major, minor and the tx byte.
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) (0xe2 + i);
        }
        // Major and minor are written high byte first: major 10001 is 0x2711, giving 0x27 then
        // 0x11.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) 0xc5;
        // The address comes from major's low byte and minor's two bytes, so minors 1 and 2 of
        // major 10001 get AA:BB:CC:11:00:01 and AA:BB:CC:11:00:02.
        String mac = String.format("AA:BB:CC:%02X:%02X:%02X", major & 0xff, minor >> 8, minor & 0xff);
        return new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), rssi, 0);
    }

    private MixLocation.MixLocationResult awaitResult(Runnable devices) throws InterruptedException {
        return await(MixLocation.MixLocationResult.class, devices);
    }

    /** Runs the devices' part each step and lets threads and timers run until an event of type is posted. */
    private <T> T await(Class<T> type, Runnable devices) throws InterruptedException {
        // 400 steps at least, and 30 s of real time, so that a loaded machine's worker threads keep up
        long end = System.currentTimeMillis() + 30000;
        // The loop continues while either condition holds, so without a match it ends only after
        // both 400 steps and 30 s have passed; a matching event returns at once.
        for (int i = 0; i < 400 || System.currentTimeMillis() < end; i++) {
            devices.run();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Holding the list's lock keeps EventBus from adding to it during the iteration.
            synchronized (events) {
                for (Object event : events) {
                    if (type.isInstance(event)) {
                        return type.cast(event);
                    }
                }
            }
        }
        fail("no " + type.getSimpleName() + "; events: " + events);
        // fail throws, so this return only satisfies the method's type.
        return null;
    }
}
