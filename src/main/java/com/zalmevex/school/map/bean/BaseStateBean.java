/*
 * Generic response wrapper with string fields for state, status, sign status and id, error text
 * and a paging flag, plus a list of T. Each field has a plain getter and setter and nothing is
 * parsed, so hasNext stays text. Java serialization of an instance succeeds only when the list and
 * each of its elements are serializable themselves.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;
import java.util.List;

public class BaseStateBean<T> implements Serializable {

    private String state;
    private List<T> data;
    private String signstatus, signid, errMsg, status, hasNext;

    public List<T> getData() {
        return data;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getHasNext() {
        return hasNext;
    }

    public String getSignid() {
        return signid;
    }

    public String getSignstatus() {
        return signstatus;
    }

    public String getState() {
        return state;
    }

    public String getStatus() {
        return status;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setHasNext(String hasNext) {
        this.hasNext = hasNext;
    }

    public void setSignid(String signid) {
        this.signid = signid;
    }

    public void setSignstatus(String signstatus) {
        this.signstatus = signstatus;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
