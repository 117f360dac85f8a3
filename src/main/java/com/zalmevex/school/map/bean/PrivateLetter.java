/*
 * Serializable page of PrivateLetterContext items with a status string and a hasnext string;
 * hasnext is kept as text rather than a boolean, so a caller testing for another page must
 * interpret the string itself.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;
import java.util.List;

public class PrivateLetter implements Serializable {
    private List<PrivateLetterContext> data;
    private String hasnext;
    private String status;

    public List<PrivateLetterContext> getData() {
        return data;
    }

    public String getHasnext() {
        return hasnext;
    }

    public String getStatus() {
        return status;
    }

    public void setData(List<PrivateLetterContext> data) {
        this.data = data;
    }

    public void setHasnext(String hasnext) {
        this.hasnext = hasnext;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
