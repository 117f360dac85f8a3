/*
 * Holds an electricity value and a water value as two strings, returned exactly as set with no
 * unit and no numeric parsing. Both stay null until set.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

/**
 * 用电、用水数值
 */
public class HydropowerBeen implements Serializable {
    private  String electricValue,waterValue;

    public String getElectricValue() {

        return electricValue;
    }

    public String getWaterValue() {
        return waterValue;
    }

    public void setElectricValue(String electricValue) {
        this.electricValue = electricValue;
    }

    public void setWaterValue(String waterValue) {
        this.waterValue = waterValue;
    }
}
