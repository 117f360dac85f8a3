/*
 * Runs RJLocation against HTTP servers. The device's Wi-Fi MAC is set through Robolectric shadows,
 * RJLocation is started, and the main looper is advanced in steps while real network threads run.
 * One case checks the location the replacement server returns for that MAC. The other counts
 * requests reaching a bare ServerSocket, showing that a stop and start during a pending request
 * leaves one polling loop. tearDown stops the location and clears RJLocation's static mac field.
 */
package com.zalmevex.rjlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zalmevex.bluetooth.ibeacon.LocationFileHelper;
import com.zalmevex.mixlocation.MixLocationBridge;
import com.zalmevex.stubs.server.ReplacementServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;

/** The AP location: the server places a device by its MAC. */
@RunWith(RobolectricTestRunner.class)
public class RJLocationTest {
    /**
     * Kept in a field so tearDown can stop whichever instance a case started.
     */
    private RJLocation location;

    @Test
    public void theServerPlacesAKnownDeviceOnItsFloor() throws Exception {
        ReplacementServer.start();
        Application app = RuntimeEnvironment.getApplication();
        MixLocationBridge.init(app);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("0C:1D:2E:3F:4A:5B");
        // RJLocation reads the MAC from this shadowed connection info.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        final RJLocation.RjLocationResult[] got = new RJLocation.RjLocationResult[1];
        location = new RJLocation(app);
        location.addListener(new RJLocation.RjLocationListener() {
            @Override
            public void onGetApLocationResult(RJLocation.RjLocationResult res) {
                got[0] = res;
            }

            @Override
            public void onGetApLocationError(int errorno, String description) {
            }
        });
        location.startRJLocation();
        // Up to 200 rounds, each with 10 ms of real sleep for the network thread and 100 ms of
        // looper time for queued callbacks. That is about 2 s of real time at most before the
        // assertion.
        for (int i = 0; i < 200 && got[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(got[0]);
        assertEquals("ALL,1000,100011", got[0].key);
        assertEquals(114.0001, got[0].longitude, 0);
        assertEquals(33.0102, got[0].latitude, 0);
    }

    @Test
    public void aRestartWhileARequestRunsKeepsOnePollingLoop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MixLocationBridge.init(app);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("0C:1D:2E:3F:4A:5B");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The default URL is saved here and restored in finally, because it is set process-wide
        // and other cases rely on it.
        String url = LocationFileHelper.getDefaultUrl();
        // Port 0 takes any free port. accept waits at most 5 s, so a request that never comes
        // fails the case instead of hanging it.
        ServerSocket server = new ServerSocket(0);
        server.setSoTimeout(5000);
        LocationFileHelper.setDefaultUrl("http://127.0.0.1:" + server.getLocalPort() + "/");
        try {
            location = new RJLocation(app);
            location.startRJLocation();
            // 600 ms of looper time passes the 500 ms start delay, so the first request goes out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // the first request waits for its answer while the location is stopped and started
            Socket request = server.accept();
            location.stopRJLocation();
            location.startRJLocation();
            // A 404 with an empty body ends the pending request with an error answer.
            request.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
            request.close();
            // Real time for the request's thread to handle the answer and schedule its next step.
            Thread.sleep(300);
            // one loop: its next request comes after the 8 s span, none at the restart's 500 ms
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // One more second of accepting; any connection now could only come from a second loop.
            server.setSoTimeout(1000);
            try {
                // Timing out here is the passing outcome.
                server.accept().close();
                fail("a second polling loop sent a request");
            } catch (SocketTimeoutException expected) {
            }
        } finally {
            LocationFileHelper.setDefaultUrl(url);
            server.close();
        }
    }

    @After
    public void tearDown() {
        if (location != null) {
            // Stops polling so no loop outlives the case.
            location.stopRJLocation();
        }
        // the MAC is cached for the process: let later tests find their own
        ReflectionHelpers.setStaticField(RJLocation.class, "mac", null);
    }
}
