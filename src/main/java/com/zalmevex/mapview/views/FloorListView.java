/*
 * Feeds a list of floor infos to the inherited tab strip, passing each info's name and data key in
 * list order.
 */
package com.zalmevex.mapview.views;

import android.content.Context;

import com.zalmevex.mapview.util.datautil.MapDataUtil;

import java.util.ArrayList;

/**
 * The floor tabs of FloorView.
 */
public class FloorListView extends FloorTabs {
    /**
     * The infos shown last, in the same order as the tabs.
     */
    ArrayList<MapDataUtil.DataInfo> infos = new ArrayList<>();

    public FloorListView(Context context) {
        super(context);
    }

    /** Shows the floors and selects the one at selectedIndex. */
    public void refreshFloors(ArrayList<MapDataUtil.DataInfo> infos, int selectedIndex) {
        this.infos = infos;
        String[] names = new String[infos.size()];
        String[] keys = new String[infos.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = infos.get(i).name;
            keys[i] = infos.get(i).dataKeys;
        }
        setFloors(names, keys, selectedIndex);
    }
}
