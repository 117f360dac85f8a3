/*
 * Builds a horizontally scrolling row of text tabs from parallel name and key arrays, highlights
 * one tab by index, and reports each selection to a single listener. setFloors rebuilds the row
 * and stores the keys. select repaints every tab and then calls the listener. showDataKeys maps a
 * key string back to an index through the stored keys, so it only finds floors passed in the
 * latest setFloors call.
 */
package com.zalmevex.mapview.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of floor tabs, one a floor name; the selected one stands out. Selecting a tab, by a tap
 * or by the code, tells the listener its index.
 */
class FloorTabs extends HorizontalScrollView {
    private final LinearLayout tabs;
    /**
     * Parallel to the tab children: keys[i] belongs to the i-th tab. The array is empty until
     * setFloors runs, so showDataKeys returns false before then.
     */
    private String[] keys = new String[0];
    private OnFloorChangeListener listener;

    FloorTabs(Context context) {
        super(context);
        tabs = new LinearLayout(context);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xeeeeeeee);
        addView(tabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnFloorChangeListener(OnFloorChangeListener listener) {
        this.listener = listener;
    }

    void setFloors(String[] names, String[] keys, int selected) {
        this.keys = keys;
        tabs.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < names.length; i++) {
            // Each click handler captures its own copy of the index, so tapping tab i selects i.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(names[i]);
            tab.setGravity(Gravity.CENTER);
            // Sets 16 dp of horizontal padding, converted to pixels. For example, a density of 2
            // gives 32 px on each side.
            tab.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // An out-of-range index, such as -1, leaves every tab unhighlighted and does not notify
        // the listener.
        if (selected >= 0 && selected < names.length) {
            select(selected);
        }
    }

    void select(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            tab.setTextColor(i == position ? Color.WHITE : Color.BLUE);
            tab.setBackgroundColor(i == position ? Color.BLUE : Color.TRANSPARENT);
        }
        // The listener hears every call, including a reselection of the tab that is already
        // selected.
        if (listener != null) {
            listener.onFloorChange(position);
        }
    }

    /** Selects the floor of these data keys; false when no floor has them. */
    public boolean showDataKeys(String dataKeys) {
        for (int i = 0; i < keys.length; i++) {
            // The comparison ignores case. When keys repeat, the first matching tab wins.
            if (keys[i].equalsIgnoreCase(dataKeys)) {
                select(i);
                return true;
            }
        }
        return false;
    }

    public interface OnFloorChangeListener {
        void onFloorChange(int position);
    }
}
