/*
 * Holds a device's details as eleven strings, among them address, building name, IP, meter status
 * and type, monitor time and rate, each with a plain getter and setter. Nothing is parsed or
 * checked, so callers convert any number or time themselves. Unlike most beans here it is not
 * Serializable, so it cannot be put into an Intent extra as a Serializable.
 */
package com.zalmevex.school.map.bean;

/**
 * 设备详情
 */
public class ErSheBieBeen {

    private String address;
    private String buildName;
    /**
     * The field itself is named getInterval, so its accessors are getGetInterval and
     * setGetInterval, and the bean property name is getInterval.
     */
    private String getInterval;
    private String ip;
    private String meterstatus;
    private String metertype;
    private String metertypeName;
    private String monitorTime;
    private String name;
    private String rate;
    private String status;

    public String getAddress() {
        return address;
    }

    public String getBuildName() {
        return buildName;
    }

    public String getGetInterval() {
        return getInterval;
    }

    public String getIp() {
        return ip;
    }

    public String getMeterstatus() {
        return meterstatus;
    }

    public String getMetertype() {
        return metertype;
    }

    public String getMetertypeName() {
        return metertypeName;
    }

    public String getMonitorTime() {
        return monitorTime;
    }

    public String getName() {
        return name;
    }

    public String getRate() {
        return rate;
    }

    public String getStatus() {
        return status;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBuildName(String buildName) {
        this.buildName = buildName;
    }

    public void setGetInterval(String getInterval) {
        this.getInterval = getInterval;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMeterstatus(String meterstatus) {
        this.meterstatus = meterstatus;
    }

    public void setMetertype(String metertype) {
        this.metertype = metertype;
    }

    public void setMetertypeName(String metertypeName) {
        this.metertypeName = metertypeName;
    }

    public void setMonitorTime(String monitorTime) {
        this.monitorTime = monitorTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
