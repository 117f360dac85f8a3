package com.zalmevex.mapview.views;

import com.zalmevex.mapview.util.datautil.MapDataUtil20;

import java.util.ArrayList;

/**
 * Fetches the map data of the keys for the floor view, answering to the listener.
 */
public interface FloorMapViewCallGetData2 {
    /**
     * Takes a list of keys, where FloorMapViewCallGetData takes one string.
     */
    void callGetData(MapDataUtil20.OnRecvDataLitener listener, ArrayList<String> dataKeys);
}
