package com.zalmevex.bluetooth.ibeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalmevex.mixlocation.MixLocationBridge;
import com.zalmevex.stubs.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fingerprint data (job 31): the index downloaded, a survey uploaded, and the newer index on the
 * server fetched by the auto-update.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintDataTest {
    private final List<String> done = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void aSurveyUploadedToTheServerReachesTheAppThroughTheAutoUpdate() throws Exception {
        ReplacementServer.start();
        MixLocationBridge.init(RuntimeEnvironment.getApplication());
        LocationFileManager files = LocationFileManager.getIntance();
        LocationFileManager.BeaconFileCallback callback = new LocationFileManager.BeaconFileCallback() {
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
            }
        };
        files.addListener(callback);
        try {
            files.asyncDownloadBeaconIndex();
            await("download index 0");

            // a surveyed third floor in the group format: key, label, one point with two beacons
            File survey = new File(LocationFileHelper.getBeaconDataDirDefaultPath(), "survey");
            DataOutputStream out = new DataOutputStream(new FileOutputStream(survey));
            out.writeUTF("ALL,1,13");
            out.writeInt(2);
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

            new AutoUpdateBluetoothLocationData().autoUpdate();
            for (int i = 0; i < 200; i++) {
                step();
                files.syncReadBeaconIndex();
                if (files.mIndexInfo.containsKey("ALL,1,13")) {
                    assertArrayEquals(new int[]{10003 << 16 | 1, 10003 << 16 | 2}, files.mIndexInfo.get("ALL,1,13"));
                    return;
                }
            }
            fail("the auto-update brought no new index; " + done);
        } finally {
            files.removeListener(callback);
        }
    }

    private void await(String event) throws InterruptedException {
        for (int i = 0; i < 200 && !done.contains(event); i++) {
            step();
        }
        if (!done.contains(event)) {
            fail("no " + event + "; " + done);
        }
    }

    private static void step() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
