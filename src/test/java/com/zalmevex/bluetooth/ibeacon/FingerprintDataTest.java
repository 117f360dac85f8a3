/*
 * Drives the fingerprint file manager against the replacement server and a local slow HTTP server,
 * turning each listener callback into a short string in a shared synchronized list. Each test
 * starts an operation, then await polls that list while step sleeps and advances the Robolectric
 * main looper, so background transfer threads and main-thread callbacks both get to run. The first
 * test writes a survey file, uploads it, and re-reads the index until the auto-update has brought
 * the new key. The second test covers a refused connection, an empty version check, and replies
 * that are split across reads or cut short.
 */
package com.zalmevex.bluetooth.ibeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalmevex.mixlocation.MixLocationBridge;
import com.zalmevex.stubs.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fingerprint data: the index downloaded, a survey uploaded, and the newer index on the
 * server fetched by the auto-update; failed, empty and split replies still answered.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintDataTest {
    /**
     * The manager's callbacks may arrive off the test thread, hence the synchronized wrapper;
     * await and the failure messages read it.
     */
    private final List<String> done = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Each callback becomes a string such as "download index 0" (file name, then error code),
     * which is the exact form await matches.
     */
    private final LocationFileManager.BeaconFileCallback callback = new LocationFileManager.BeaconFileCallback() {
        @Override
        public void onGetUploadFileResult(String filepath, int error_code) {
            done.add("upload " + error_code);
        }

        @Override
        public void onGetDownloadFileResult(String filepath, int error_code) {
            done.add("download " + new File(filepath).getName() + " " + error_code);
        }

        @Override
        public void onCheckLocalFileVersionResult(String filename, int error_code) {
        }

        @Override
        public void onCheckLocalAllVersionResult(String[] downloadFiles, int error_code) {
            // Arrays.toString of an empty array gives "[]", matched below as "check 0 []".
            done.add("check " + error_code + " " + Arrays.toString(downloadFiles));
        }
    };

    @Test
    public void aSurveyUploadedToTheServerReachesTheAppThroughTheAutoUpdate() throws Exception {
        ReplacementServer.start();
        MixLocationBridge.init(RuntimeEnvironment.getApplication());
        LocationFileManager files = LocationFileManager.getIntance();
        // The listener is removed in finally so the manager's later callbacks stop landing in this
        // test's list.
        files.addListener(callback);
        try {
            files.asyncDownloadBeaconIndex();
            // await fails the test unless "download index 0" appears within its 200 steps.
            await("download index 0");

            // a surveyed third floor in the group format: key, label, one point with two beacons
            File survey = new File(LocationFileHelper.getBeaconDataDirDefaultPath(), "survey");
            // The order written is: the key with writeUTF's 2-byte length prefix, the beacon count
            // and ids, the point count, then each point's longitude, latitude, reading count and
            // id/level pairs, all big-endian as DataOutputStream writes them.
            DataOutputStream out = new DataOutputStream(new FileOutputStream(survey));
            out.writeUTF("ALL,1,13");
            out.writeInt(2);
            // A beacon id packs major into the upper 16 bits and minor into the lower: 10003 << 16
            // | 1 is 655556609.
            out.writeInt(10003 << 16 | 1);
            out.writeInt(10003 << 16 | 2);
            out.writeInt(1);
            out.writeDouble(114.0001);
            out.writeDouble(33.0101);
            out.writeInt(2);
            out.writeInt(10003 << 16 | 1);
            out.writeInt(-60);
            out.writeInt(10003 << 16 | 2);
            out.writeInt(-75);
            out.close();
            files.asyncUploadFile(LocationFileHelper.getDefaultUrl(),
                    LocationFileHelper.getUploadBeaconFileParms("ALL,1,13"), survey.getPath());
            await("upload 0");

            // The auto-update runs in the background, so each pass steps the looper and re-reads
            // the index from disk until the uploaded key appears or 200 passes are spent.
            new AutoUpdateBluetoothLocationData().autoUpdate();
            for (int i = 0; i < 200; i++) {
                step();
                files.syncReadBeaconIndex();
                if (files.mIndexInfo.containsKey("ALL,1,13")) {
                    // The new index entry lists the survey's two beacon ids in the order they were
                    // written.
                    assertArrayEquals(new int[]{10003 << 16 | 1, 10003 << 16 | 2}, files.mIndexInfo.get("ALL,1,13"));
                    return;
                }
            }
            fail("the auto-update brought no new index; " + done);
        } finally {
            files.removeListener(callback);
        }
    }

    @Test
    public void failedAndShortRepliesStillReachTheListeners() throws Exception {
        ReplacementServer.start();
        MixLocationBridge.init(RuntimeEnvironment.getApplication());
        LocationFileManager files = LocationFileManager.getIntance();
        files.addListener(callback);
        String url = LocationFileHelper.getDefaultUrl();
        HttpServer slow = slowServer();
        try {
            // a download that failed on the network can be made again
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            files.asyncDownloadFile("http://127.0.0.1:" + closed.getLocalPort() + "/",
                    LocationFileHelper.getDownloadBeaconIndexParms(), LocationFileHelper.getBeaconIndexFileDefaultPath());
            // The failed download reports -7; the next call shows the manager can still download
            // after that failure.
            await("download index -7");
            files.asyncDownloadBeaconIndex();
            await("download index 0");
            // nothing newer on the server: the check still answers
            files.asyncCheckLocalAllVersion();
            await("check 0 []");

            // replies whose first read brings fewer than the 8 length bytes
            LocationFileHelper.setDefaultUrl("http://127.0.0.1:" + slow.getAddress().getPort() + "/");
            files.asyncDownloadBeaconData("slow");
            await("download slow 0");
            // a short reply of a file already here leaves the local file as it was
            sentLength = 1000;
            files.asyncDownloadBeaconData("slow");
            await("download slow -9");
            assertEquals(2000, new File(LocationFileHelper.getBeaconFileDefaultPath("slow")).length());
            sentLength = 2000;
            // The slow server answers the version check with "auto", so the loop waits for that
            // file to reach the full 2000 bytes.
            new AutoUpdateBluetoothLocationData().autoUpdate();
            File updated = new File(LocationFileHelper.getBeaconFileDefaultPath("auto"));
            for (int i = 0; i < 200 && updated.length() != 2000; i++) {
                step();
            }
            assertEquals(2000, updated.length());
        } finally {
            sentLength = 2000;
            LocationFileHelper.setDefaultUrl(url);
            slow.stop(0);
            files.removeListener(callback);
        }
    }

    /** How many of the 2000 announced bytes the slow server sends. */
    private static volatile int sentLength = 2000;

    /**
     * A location server that answers a version check with "auto" and a download with 2000 bytes
     * after their 8 length bytes, the first 4 bytes sent alone.
     */
    public static HttpServer slowServer() throws IOException {
        // Port 0 lets the system choose a free port, which callers read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // A download body is the announced length 2000 as a little-endian long, followed
                // by sentLength zero bytes; the query decides which reply is sent.
                byte[] body = ex.getRequestURI().getQuery().contains("Action=check") ? "auto".getBytes("UTF-8")
                        : ByteBuffer.allocate(8 + sentLength).order(ByteOrder.LITTLE_ENDIAN).putLong(2000).array();
                ex.getRequestBody().readAllBytes();
                // The header gives the real body length, so a short reply is a complete HTTP
                // response whose first 8 bytes still claim 2000.
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                // Writing 4 bytes, flushing, and pausing 100 ms makes the client's first read
                // bring fewer than the 8 length bytes.
                out.write(body, 0, 4);
                out.flush();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(body, 4, body.length - 4);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private void await(String event) throws InterruptedException {
        // That is up to 200 steps, about 2 s of real sleep; on timeout the message lists every
        // event recorded.
        for (int i = 0; i < 200 && !done.contains(event); i++) {
            step();
        }
        if (!done.contains(event)) {
            fail("no " + event + "; " + done);
        }
    }

    private static void step() throws InterruptedException {
        // 10 ms of real time lets background threads work, then the main looper's clock moves 100
        // ms so posted and delayed callbacks run.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
