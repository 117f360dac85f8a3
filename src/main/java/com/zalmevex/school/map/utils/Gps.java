/*
 * Holds one latitude/longitude pair and an optional string key, and is Serializable so a whole
 * instance can be stored or passed on. toString gives the pair as "lat,lon" with latitude first.
 */
package com.zalmevex.school.map.utils;

import java.io.Serializable;

/**
 * Gps坐标类
 */
public class Gps implements Serializable {
    /**
     * Stays null when the two-argument constructor is used and setKey is never called.
     */
    private String key; //键值对的键
    private double wgLat;
    private double wgLon;

    public Gps(double wgLat, double wgLon) {
        setWgLat(wgLat);
        setWgLon(wgLon);
    }

    public Gps(double wgLat, double wgLon, String key) {
        setWgLat(wgLat);
        setWgLon(wgLon);
        setKey(key);
    }

    public String getKey() {
        return key;
    }


    public double getWgLat() {
        return wgLat;
    }

    public double getWgLon() {
        return wgLon;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setWgLat(double wgLat) {
        this.wgLat = wgLat;
    }

    public void setWgLon(double wgLon) {
        this.wgLon = wgLon;
    }

    @Override
    public String toString() {
        // With wgLat 33.5 and wgLon 114.0 this gives "33.5,114.0".
        return wgLat + "," + wgLon;
    }

}
