package com.zalmevex.mapview.views;

import com.zalmevex.mapview.util.datautil.MapDataUtil;

/**
 * Fetches the map data of the keys for the floor view, answering to the listener.
 */
public interface FloorMapViewCallGetData {
    /**
     * The keys come as one string, the form the floor tabs match.
     */
    void callGetData(MapDataUtil.OnRecvDataLitener listener, String dataKeys);
}
