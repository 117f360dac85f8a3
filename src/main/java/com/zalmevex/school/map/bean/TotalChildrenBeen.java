/*
 * Serializable row of value, datetime and totalPrice strings.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

public class TotalChildrenBeen implements Serializable {

    private String value;
    private String datetime;

    public String getDatetime() {
        return datetime;
    }

    public String getValue() {
        return value;
    }

    public String getTotalPrice() {
        return totalPrice;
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

    /**
     * Declared after the methods, which Java allows; it still starts null and is reached only
     * through getTotalPrice and setTotalPrice.
     */
    private String totalPrice;
}
