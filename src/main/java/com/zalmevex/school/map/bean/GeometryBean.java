/*
 * Describes one map point with eleven string fields: name, address, business hours, content,
 * coordinate, icon, manager, pointid, swfpath, telephone and website. Each field has a plain
 * getter and setter with no logic, so any parsing of hours, phone numbers or coordinates is left
 * to callers.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

public class GeometryBean implements Serializable {

    private String address;
    private String businessHours;
    private String content;
    /**
     * Kept and returned as raw text, whereas MonitorPointBean parses its coordinate into a
     * JSONArray on every read.
     */
    private String coordinate;
    private String icon;
    private String manager;
    private String name;
    /**
     * A String here, while MonitorPointBean holds pointid as a long, so matching ids across the
     * two needs a conversion.
     */
    private String pointid;
    private String swfpath;
    private String telephone;
    private String website;

    public String getAddress() {
        return address;
    }

    public String getBusinessHours() {
        return businessHours;
    }

    public String getContent() {
        return content;
    }

    public String getCoordinate() {
        return coordinate;
    }

    public String getIcon() {
        return icon;
    }

    public String getManager() {
        return manager;
    }

    public String getName() {
        return name;
    }

    public String getPointid() {
        return pointid;
    }

    public String getSwfpath() {
        return swfpath;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getWebsite() {
        return website;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBusinessHours(String businessHours) {
        this.businessHours = businessHours;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCoordinate(String coordinate) {
        this.coordinate = coordinate;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPointid(String pointid) {
        this.pointid = pointid;
    }

    public void setSwfpath(String swfpath) {
        this.swfpath = swfpath;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setWebsite(String website) {
        this.website = website;
    }
}
