package com.zalmevex.yb.nyxy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevex.mapview.MapView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

/** Test helpers: wait for network answers (they land on the main looper), tap the map and read the app's toasts. */
public final class Waits {

    private Waits() {
    }

    /** Runs the main looper until {@code condition} holds; fails after ten seconds. */
    public static void until(BooleanSupplier condition) {
        // The deadline is wall time, not looper time, so it holds however far idleFor moves the
        // looper's clock.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling first means the looper runs at least once, even when the condition already
            // holds.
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
                // An interrupt ends the wait as a test failure rather than a checked exception.
                throw new AssertionError(e);
            }
        }
    }

    /** Brings {@code lon, lat} to the map's centre at {@code scale} and taps it there, as a finger would. */
    public static void tapMap(MapView mapView, double lon, double lat, float scale) {
        mapView.getLMap().setMapScale(scale);
        mapView.getLMap().setMapCenter(new double[]{lon, lat});
        // Runs the work that the scale and centre changes queued on the main looper before the
        // touch arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // View-relative centre, e.g. a 1080x1920 view is tapped at 540, 960.
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        // Down and up share time 0, so the tap has no duration and no movement.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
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
        // A custom toast view without R.id.toast_text makes text null and the next line throw.
        TextView text = toast.getView().findViewById(R.id.toast_text);
        return text.getText().toString();
    }
}
