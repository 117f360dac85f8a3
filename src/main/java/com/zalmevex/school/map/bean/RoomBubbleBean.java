package com.zalmevex.school.map.bean;

import java.io.Serializable;

/**
 * A room's bubble on the 2D map: where it stands, the room's name and its polygon id.
 */
public class RoomBubbleBean implements Serializable {

    /**
     * Coordinates are strings as received; parse them before placing the bubble.
     */
    private String lon;
    private String lat;
    private String name;
    /**
     * Kept as text; compare it as a string.
     */
    private String polygonid;

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPolygonid() {
        return polygonid;
    }

    public void setPolygonid(String polygonid) {
        this.polygonid = polygonid;
    }
}
