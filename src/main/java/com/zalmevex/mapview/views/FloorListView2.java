/*
 * Turns a list of floor entries into parallel name and key arrays and hands them to the inherited
 * tab strip, keeping the list in infos.
 */
package com.zalmevex.mapview.views;

import android.content.Context;

import com.zalmevex.mapview.util.datautil.MapDataUtil20;

import java.util.ArrayList;

/**
 * The floor tabs of FloorView2.
 */
public class FloorListView2 extends FloorTabs {
    ArrayList<MapDataUtil20.DataInfo> infos = new ArrayList<>();

    public FloorListView2(Context context) {
        super(context);
    }

    /** Shows the floors and selects the one at selectedIndex. */
    public void refreshFloors(ArrayList<MapDataUtil20.DataInfo> infos, int selectedIndex) {
        // Tabs are built in list order, so tab i, keys[i] and infos.get(i) all refer to the same
        // floor. A selectedIndex outside 0 to size-1 highlights nothing.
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
