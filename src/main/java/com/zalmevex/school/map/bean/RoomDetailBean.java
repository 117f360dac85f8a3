/*
 * Serializable room details: category, polygon name, manager, tel, utilities and status as
 * strings, plus a numeric polygon id, each with an unchecked getter and setter.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

/**
 * 房间详情
 */
public class RoomDetailBean implements Serializable {

    private String category;
    private String polygonname;
    private String manager;
    private String tel;
    /**
     * The id is a primitive long, so an object never given one reports 0 rather than null, and a
     * caller cannot tell an unset id from a real id of 0.
     */
    private long polygonid;
    private String utilities;
    private String status;

    public String getCategory() {
        return category;
    }

    public String getManager() {
        return manager;
    }

    public long getPolygonid() {
        return polygonid;
    }

    public String getPolygonname() {
        return polygonname;
    }

    public String getStatus() {
        return status;
    }

    public String getTel() {
        return tel;
    }

    public String getUtilities() {
        return utilities;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public void setPolygonid(long polygonid) {
        this.polygonid = polygonid;
    }

    public void setPolygonname(String polygonname) {
        this.polygonname = polygonname;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setUtilities(String utilities) {
        this.utilities = utilities;
    }
}
