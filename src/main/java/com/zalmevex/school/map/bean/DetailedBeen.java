/*
 * Serializable holder for one usage line: a name, its value and unit, and a total price, each
 * exposed through plain getters and setters.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

/**
 * One meter's usage on a day (明细数据): name, value with its unit, and price.
 */
public class DetailedBeen implements Serializable {
    private String name;
    /**
     * Numbers are kept as text, so any arithmetic needs parsing first.
     */
    private String value;
    private String unit;
    private String totalPrice;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }
}
