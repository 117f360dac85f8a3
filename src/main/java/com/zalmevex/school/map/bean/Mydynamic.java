/*
 * Wraps one batch of MydynamicChild entries with status and hasnext strings. The list is null
 * until setData is called, and because hasnext is text rather than a boolean, any paging check
 * compares strings.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 我的动态
 */
public class Mydynamic  implements Serializable{

    private String hasnext;
    private String status;

    private List<MydynamicChild> data;


    public String getHasnext() {
        return hasnext;
    }

    public String getStatus() {
        return status;
    }

    public void setHasnext(String hasnext) {
        this.hasnext = hasnext;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setData(List<MydynamicChild> data) {
        this.data = data;
    }

   public List<MydynamicChild> getData() {
        return data;
    }
}
