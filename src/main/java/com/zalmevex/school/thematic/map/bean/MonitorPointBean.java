/*
 * Serializable point record with a name, an icon and a numeric id. Its coordinate is stored as
 * text and parsed on every read.
 */
package com.zalmevex.school.thematic.map.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;

public class MonitorPointBean implements Serializable {
    private String coordinate;
    private String icon;
    private String name;
    private long pointid;

    /**
     * Each call parses the stored string anew with fastjson's JSON.parseArray, so every caller
     * gets a fresh JSONArray. Editing that array never changes the stored text.
     */
    public JSONArray getCoordinate() {
        return JSON.parseArray(coordinate);
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public long getPointid() {
        return pointid;
    }

    public void setCoordinate(String coordinate) {
        this.coordinate = coordinate;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPointid(long pointid) {
        this.pointid = pointid;
    }
}
