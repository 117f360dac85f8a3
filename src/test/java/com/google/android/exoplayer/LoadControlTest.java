package com.google.android.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.Allocator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The load control lets a participant load while little is buffered and stops it when enough is. */
@RunWith(RobolectricTestRunner.class)
public class LoadControlTest {

    private int allocated;
    /**
     * Stays -1 until trim is called, so the last assertion proves trimAllocator reached the
     * allocator.
     */
    private int trimmedTo = -1;

    private final Allocator allocator = new Allocator() {
        @Override
        public void trim(int targetSize) {
            trimmedTo = targetSize;
        }

        @Override
        public int getTotalBytesAllocated() {
            // This is what the control sees as memory in use; each step sets it before calling
            // update.
            return allocated;
        }
    };

    @Test
    public void loadsBelowTheLowMarksKeepsLoadingBetweenAndStopsAboveTheHighMarks() {
        final List<Boolean> events = new ArrayList<>();
        DefaultLoadControl control = new DefaultLoadControl(allocator, new Handler(Looper.getMainLooper()), new DefaultLoadControl.EventListener() {
            @Override
            public void onLoadingChanged(boolean loading) {
                events.add(loading);
            }
        });
        Object player = new Object();
        // 1000 is the player's buffer size. The percentages below are of it (100 of 1000 is 10%),
        // and trimAllocator trims to it.
        control.register(player, 1000);

        // 5 s buffered (< 15 s) and 10% of the memory in use: load up to the next position
        allocated = 100;
        // Buffered positions are in microseconds: 5_000_000 is 5 s.
        assertTrue(control.update(player, 0, 5_000_000, false));
        // 20 s buffered and half the memory: between the marks, loading stays on
        allocated = 500;
        assertTrue(control.update(player, 0, 20_000_000, true));
        // 40 s buffered (> 30 s) and 90% in use: loading stops
        allocated = 900;
        assertFalse(control.update(player, 0, 40_000_000, false));
        // Listener calls are posted to the main looper; idling it runs them before the events are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Only two changes, because the second update kept loading on and sent no event.
        assertEquals(2, events.size());
        assertTrue(events.get(0));
        assertFalse(events.get(1));

        // between the marks after a stop, loading does not start again
        allocated = 500;
        assertFalse(control.update(player, 0, 20_000_000, false));

        control.trimAllocator();
        assertEquals(1000, trimmedTo);
    }
}
