/*
 * Serializable child record listed under a MonitorMarkBean group. MonitorMarkAdapter reads only
 * its name. The coordinate, floorid, icon, ip, nvr and pointid values are stored and returned
 * unchanged.
 */
package com.zalmevex.school.thematic.map.bean;

import java.io.Serializable;

public class MonitorMarkChildBean implements Serializable {
    /**
     * The coordinate is kept as raw text here, unlike MonitorPointBean, whose getter parses its
     * coordinate into a JSON array.
     */
    private String coordinate;
    private String floorid;
    private String icon;
    private String ip;
    private String name;
    private String nvr;
    private long pointid;

    public String getCoordinate() {
        return this.coordinate;
    }

    public String getFloorid() {
        return this.floorid;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getIp() {
        return this.ip;
    }

    public String getName() {
        return this.name;
    }

    public String getNvr() {
        return this.nvr;
    }

    public long getPointid() {
        return this.pointid;
    }

    public void setCoordinate(String coordinate) {
        this.coordinate = coordinate;
    }

    public void setFloorid(String floorid) {
        this.floorid = floorid;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNvr(String nvr) {
        this.nvr = nvr;
    }

    public void setPointid(long pointid) {
        this.pointid = pointid;
    }

}
