/*
 * Serializable row of a TotalBeen list holding a datetime, a value and a totalPrice. All three are
 * strings passed through unchanged, so any numeric or date parsing happens in the caller.
 */
package com.zalmevex.school.thematic.map.bean;

import java.io.Serializable;

public class TotalChildrenBeen implements Serializable {

    private String datetime;
    private String totalPrice;
    private String value;

    public String getDatetime() {
        return datetime;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public String getValue() {
        return value;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
