/*
 * Serializable map configuration kept as a flat record: a boolean status and a name, a bounding
 * box given by its left-bottom and right-top longitude and latitude, minimum, maximum and default
 * zoom levels, a maximum resolution, the layer and base layer names and a centre point. Every
 * field has an unchecked getter and setter, so nothing here keeps the zoom levels ordered or the
 * centre inside the box.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

public class ToConfigureBeen implements Serializable {
    /**
     * Unlike the string status in several other beans, this one is a boolean, so a missing value
     * reads as false.
     */
    private boolean status;
    private String  name;
    /**
     * Primitive doubles default to 0.0, so an unset corner or centre reads as the point 0,0 rather
     * than as missing.
     */
    private double leftbottomlon;
    private double leftbottomlat;
    private double righttoplon;
    private double righttoplat;
    /**
     * The three zoom levels default to 0 when never set.
     */
    private int minzoom;
    private int maxzoom;
    private int defaultzoom;
    private double maxresolution;
    private String layername;
    private String baselayername;
    private double centerlon;
    private double centerlat;

    public String getBaselayername() {
        return baselayername;
    }

    public double getCenterlat() {
        return centerlat;
    }

    public double getCenterlon() {
        return centerlon;
    }

    public int getDefaultzoom() {
        return defaultzoom;
    }

    public String getLayername() {
        return layername;
    }

    public double getLeftbottomlat() {
        return leftbottomlat;
    }

    public double getLeftbottomlon() {
        return leftbottomlon;
    }

    public double getMaxresolution() {
        return maxresolution;
    }

    public int getMaxzoom() {
        return maxzoom;
    }

    public int getMinzoom() {
        return minzoom;
    }

    public String getName() {
        return name;
    }

    public double getRighttoplat() {
        return righttoplat;
    }

    public double getRighttoplon() {
        return righttoplon;
    }

    public boolean isStatus() {
        return status;
    }

    public void setBaselayername(String baselayername) {
        this.baselayername = baselayername;
    }

    public void setCenterlat(double centerlat) {
        this.centerlat = centerlat;
    }

    public void setCenterlon(double centerlon) {
        this.centerlon = centerlon;
    }

    public void setDefaultzoom(int defaultzoom) {
        this.defaultzoom = defaultzoom;
    }

    public void setLayername(String layername) {
        this.layername = layername;
    }

    public void setLeftbottomlat(double leftbottomlat) {
        this.leftbottomlat = leftbottomlat;
    }

    public void setLeftbottomlon(double leftbottomlon) {
        this.leftbottomlon = leftbottomlon;
    }

    public void setMaxresolution(double maxresolution) {
        this.maxresolution = maxresolution;
    }

    public void setMaxzoom(int maxzoom) {
        this.maxzoom = maxzoom;
    }

    public void setMinzoom(int minzoom) {
        this.minzoom = minzoom;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRighttoplat(double righttoplat) {
        this.righttoplat = righttoplat;
    }

    public void setRighttoplon(double righttoplon) {
        this.righttoplon = righttoplon;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * Every value except status is wrapped in single quotes, numbers included, so minzoom 3 prints
     * as minzoom='3' and an unset double as '0.0'.
     */
    @Override
    public String toString() {
        return "ToConfigureBeen{" +
                "status=" + status +
                ", name='" + name + '\'' +
                ", leftbottomlon='" + leftbottomlon + '\'' +
                ", leftbottomlat='" + leftbottomlat + '\'' +
                ", righttoplon='" + righttoplon + '\'' +
                ", righttoplat='" + righttoplat + '\'' +
                ", minzoom='" + minzoom + '\'' +
                ", maxzoom='" + maxzoom + '\'' +
                ", defaultzoom='" + defaultzoom + '\'' +
                ", maxresolution='" + maxresolution + '\'' +
                ", layername='" + layername + '\'' +
                ", baselayername='" + baselayername + '\'' +
                ", centerlon='" + centerlon + '\'' +
                ", centerlat='" + centerlat + '\'' +
                '}';
    }
}
