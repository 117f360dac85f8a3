/*
 * Paged list reply for fastjson: page counters, several totals, a status and next-page flag, and
 * one list that five different JSON keys all fill.
 */
package com.github.telbelix.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * 数据列表
 *
 * @param <T> 数据类型
 */
public class PagedResponse<T> {

    private String status;

    private int currentPage;

    private int totalPage;

    private int appointTotal;

    private int signTotal;

    private int defaultTotal;

    /**
     * hasNext is text, not a boolean, so callers compare its string value.
     */
    private String hasNext;

    /**
     * 兼容键值
     */
    private List<T> data;


    public int getAppointTotal() {
        return appointTotal;
    }

    @JSONField(name = "currentPage")
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * The accessor name spells dafaultTotal, so fastjson binds this property to the key
     * dafaultTotal rather than defaultTotal.
     */
    public int getDafaultTotal() {
        return defaultTotal;
    }

    @JSONField(name = "data")
    public List<T> getData() {
        return data;
    }

    /**
     * depts, param, points and result are aliases: each getter returns the same data list, so
     * serializing writes it under all five keys.
     */
    @JSONField(name = "depts")
    public List<T> getDepts() {
        return data;
    }

    public String getHasNext() {
        return hasNext;
    }

    /**
     * page is another name for currentPage, read and written through the same field.
     */
    public int getPage() {
        return currentPage;
    }

    @JSONField(name = "param")
    public List<T> getParam() {
        return data;
    }

    @JSONField(name = "points")
    public List<T> getPoints() {
        return data;
    }

    @JSONField(name = "result")
    public List<T> getResult() {
        return data;
    }

    public int getSignTotal() {
        return signTotal;
    }

    public String getStatus() {
        return status;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setAppointTotal(int appointTotal) {
        this.appointTotal = appointTotal;
    }

    @JSONField(name = "currentPage")
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;

    }

    public void setDafaultTotal(int dafaultTotal) {
        this.defaultTotal = dafaultTotal;
    }

    @JSONField(name = "data")
    public void setData(List<T> data) {
        this.data = data;
    }

    @JSONField(name = "depts")
    public void setDepts(List<T> depts) {
        // Each alias setter overwrites data, so if a reply carries several of these keys the one
        // parsed last wins.
        this.data = depts;
    }

    public void setHasNext(String hasNext) {
        this.hasNext = hasNext;
    }

    public void setPage(int page) {
        this.currentPage = page;
    }

    @JSONField(name = "param")
    public void setParam(List<T> param) {

        this.data = param;
    }

    @JSONField(name = "points")
    public void setPoints(List<T> points) {
        this.data = points;
    }

    @JSONField(name = "result")
    public void setResult(List<T> result) {
        this.data = result;
    }

    public void setSignTotal(int signTotal) {
        this.signTotal = signTotal;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }
}
