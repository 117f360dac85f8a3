/*
 * Robolectric check of CustomViewPager's paging switch. A pager with a two-page adapter is shown
 * in an activity, and one ACTION_DOWN event is offered to it before and after
 * setPagingEnabled(true).
 */
package com.github.lorsavan.libs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CustomViewPager leaves touches to its pages until paging is enabled. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewPagerTest {

    @Test
    public void takesTouchesOnlyOncePagingIsEnabled() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomViewPager pager = new CustomViewPager(activity, null);
        // Two plain TextView pages give the pager something to page between. Each page view is
        // also its own key object, which is what isViewFromObject compares.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(activity);
                container.addView(page);
                return page;
            }
        });
        activity.setContentView(pager);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0);
        // Before paging is enabled, the pager neither takes the touch away from its children nor
        // consumes it itself.
        assertFalse(pager.onInterceptTouchEvent(down));
        assertFalse(pager.onTouchEvent(down));

        pager.setPagingEnabled(true);
        // The same event is now consumed, so the switch alone decides whether touches are handled.
        assertTrue(pager.onTouchEvent(down));
    }
}
