package com.zalmevex.yb.nyxy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevex.mapview.MapView;
import com.zalmevex.mapview.cobject.MapData;
import com.zalmevex.mapview.util.datautil.MapDataUtil20;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helpers: wait for network answers (they land on the main looper), tap the map, read the
 * app's toasts and check where a map loader opens a bare floor.
 */
public final class Waits {

    private Waits() {
    }

    /** Runs the main looper until {@code condition} holds; fails after ten seconds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Brings {@code lon, lat} to the map's centre at {@code scale} and taps it there, as a finger would. */
    public static void tapMap(MapView mapView, double lon, double lat, float scale) {
        mapView.getLMap().setMapScale(scale);
        mapView.getLMap().setMapCenter(new double[]{lon, lat});
        shadowOf(Looper.getMainLooper()).idle();
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands {@code loader}, any of the map loaders, a floor of the campus bound with nothing on it,
     * as a data download would, and checks that the map opens on the bound's middle at scale 1.5.
     */
    public static void aBareFloorOpensOnItsMiddle(MapDataUtil20.OnRecvDataLitener loader, MapView.LMap lMap) {
        MapData bare = new MapData();
        bare.mapRegion = bare.mapBound = new double[]{113.9975, 33.0085, 114.0025, 33.0115};
        MapDataUtil20.DataInfo info = new MapDataUtil20.DataInfo();
        info.dataKeys = "ALL,1000,100012";
        HashMap<?, ?> units = (HashMap<?, ?>) ((ArrayList<?>) loader.asyncRecvData(
                new ArrayList<>(Arrays.asList(info)), new ArrayList<>(Arrays.asList(bare)))).get(0);
        Object init = ((ArrayList<?>) units.get(info.dataKeys)).get(3);
        float[] bound = new float[4];
        lMap.getMapCalculator().transformMapToWorld2f(bare.mapBound, bound);
        assertEquals(1.5, ReflectionHelpers.<Float>getField(init, "scale"), 1e-3);
        float[] center = ReflectionHelpers.getField(init, "centerWorld");
        assertEquals((bound[0] + bound[2]) / 2, center[0], 1e-3);
        assertEquals((bound[1] + bound[3]) / 2, center[1], 1e-3);
    }

    /** The text of the latest toast (ToastUtil's own layouts), or null. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        TextView text = toast.getView().findViewById(R.id.toast_text);
        return text.getText().toString();
    }
}
