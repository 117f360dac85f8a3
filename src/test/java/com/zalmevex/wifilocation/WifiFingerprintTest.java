/*
 * Tests Wi-Fi fingerprint scoring and matching in WifiCObject and WifiPointManagerGroup on a group
 * built in memory by floor(). It also checks the WifiFileManager download callback when a download
 * fails, and an AutoUpdateWifiLocationData run against a slow local server. Each scan entry is one
 * long that getWifiWithLevel builds from an access-point address and a signal level. Both network
 * tests change static state (the listener, the default URL) and undo it before they return.
 */
package com.zalmevex.wifilocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalmevex.bluetooth.ibeacon.FingerprintDataTest;
import com.zalmevex.bluetooth.ibeacon.LocationFileHelper;
import com.zalmevex.wifilocation.cobject.WifiCObject;
import com.zalmevex.wifilocation.cobject.WifiPointManagerGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Wi-Fi fingerprint rules, and the index download's failures reaching WifiLocation. */
@RunWith(RobolectricTestRunner.class)
public class WifiFingerprintTest {
    /**
     * The three access points that both points in floor() record.
     */
    private static final String A = "a4:56:02:12:00:01";
    private static final String B = "a4:56:02:12:00:02";
    private static final String C = "a4:56:02:12:00:03";

    @Test
    public void aScanMatchesTheNearestPointAndIsScoredByTheSharedAccessPoints() throws IOException {
        long[] scan = {WifiCObject.getWifiWithLevel(A, -66), WifiCObject.getWifiWithLevel(B, -44)};
        // the same scan is no change; one access point more, heard at -70, is 30 dB from unheard (-100)
        assertEquals(0, WifiCObject.calculateSODis(scan, scan.clone()));
        long[] more = {scan[0], scan[1], WifiCObject.getWifiWithLevel(C, -70)};
        // Only C differs: heard at -70 against unheard at -100 is 30 dB, and 30 squared gives 900.
        assertEquals(900, WifiCObject.calculateSODis(scan, more));

        WifiPointManagerGroup group = new WifiPointManagerGroup();
        // Read in the layout that floor() writes.
        group.readFromStream(new ByteArrayInputStream(floor()));
        WifiPointManagerGroup.MatchResult result = group.match(
                new long[]{scan[0], scan[1], WifiCObject.getWifiWithLevel("a4:56:02:99:00:01", -80)});
        // The second point wins, since its A and B levels (-66, -44) equal the scan's, while the
        // first point has -46 and -63; the result carries the group key and that point's
        // coordinates.
        assertEquals("ALL,1000,100011", result.key);
        assertEquals(114.0002, result.longitude, 0);
        assertEquals(33.0100, result.latitude, 0);
        assertEquals(66, result.match);
        // An empty scan matches nothing and gives null.
        assertNull(group.match(new long[0]));
    }

    @Test
    public void aFailedIndexDownloadIsReportedUnderTheIndexFileName() {
        // The context is set before getInstance is used.
        WifiFileManager.setContext(RuntimeEnvironment.getApplication());
        final List<String> reported = new ArrayList<>();
        WifiFileManager.WifiFileCallback callback = new WifiFileManager.WifiFileCallback() {
            @Override
            public void onGetUploadFileResult(String filepath, int errcode) {
            }

            @Override
            public void onGetDownloadFileResult(String filepath, int errcode) {
                // Each failure report is recorded as "path errcode".
                reported.add(filepath + " " + errcode);
            }

            @Override
            public void onCheckLocalFileVersionResult(String filepath, int errcode) {
            }

            @Override
            public void onCheckLocalAllVersionResult(String[] filepath, int errcode) {
            }
        };
        WifiFileManager.getInstance().addListener(callback);
        // No usable source is given for the "index" download, so it fails.
        WifiFileManager.getInstance().downloadFile(null, "?Action=download", "index");
        // The report is delivered through the main looper, so that looper is run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Removed from the singleton so the listener does not reach later tests.
        WifiFileManager.getInstance().removeListener(callback);
        // the name WifiLocation waits for
        assertEquals("[wifigroupInfo -1]", reported.toString());
    }

    @Test
    public void anAutoUpdateWhoseFirstReadIsShortReplacesTheDataFile() throws Exception {
        WifiLocation.setContext(RuntimeEnvironment.getApplication());
        WifiLocation.getInstance();
        // Sets "auto" as the version whose data file the update writes.
        WifiFileManager.getInstance().updateVersion("auto");
        String url = LocationFileHelper.getDefaultUrl();
        HttpServer slow = FingerprintDataTest.slowServer();
        // The default URL is pointed at the slow server and restored in the finally block.
        LocationFileHelper.setDefaultUrl("http://127.0.0.1:" + slow.getAddress().getPort() + "/");
        try {
            new AutoUpdateWifiLocationData().autoUpdate();
            File updated = new File(WifiFileManager.getWifiDataFilePath("auto"));
            // Polls up to 200 times; each round sleeps 10 ms of real time and runs 100 ms of the
            // main looper, until the file reaches the full 2000 bytes despite the short first
            // read.
            for (int i = 0; i < 200 && updated.length() != 2000; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertEquals(2000, updated.length());
        } finally {
            LocationFileHelper.setDefaultUrl(url);
            slow.stop(0);
        }
    }

    /** Two points in the Wi-Fi group file format (as the location server writes it). */
    private static byte[] floor() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: the group key, the point count, then for each point its longitude, latitude, the
        // count of access points, and one long per access point.
        out.writeUTF("ALL,1000,100011");
        out.writeInt(2);
        out.writeDouble(113.9999);
        out.writeDouble(33.0100);
        out.writeInt(3);
        out.writeLong(WifiCObject.getWifiWithLevel(A, -46));
        out.writeLong(WifiCObject.getWifiWithLevel(B, -63));
        out.writeLong(WifiCObject.getWifiWithLevel(C, -77));
        out.writeDouble(114.0002);
        out.writeDouble(33.0100);
        out.writeInt(3);
        out.writeLong(WifiCObject.getWifiWithLevel(A, -66));
        out.writeLong(WifiCObject.getWifiWithLevel(B, -44));
        out.writeLong(WifiCObject.getWifiWithLevel(C, -68));
        return bytes.toByteArray();
    }
}
