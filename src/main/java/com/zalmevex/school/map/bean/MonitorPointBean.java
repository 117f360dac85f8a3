/*
 * Holds a map point's name, icon, long pointid and a coordinate string that is turned into a
 * JSONArray each time it is read.
 */
package com.zalmevex.school.map.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;

public class MonitorPointBean implements Serializable {

    // 坐标以JSON数组字符串保存
    private String coordinate;
    private String icon;
    private String name;
    private long pointid;

    /**
     * Parses the stored text with fastjson on every call, so each call returns a new JSONArray,
     * and edits to it leave the stored string unchanged. Text that is not a JSON array makes
     * fastjson throw.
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
