/*
 * Serializable energy summary with a boolean status, an electricity unit and a water unit, and
 * four HydropowerBeen lists for today, yesterday, the month and the year. Each setter stores the
 * list reference it is given and each getter returns it, so the lists are the caller's own objects
 * and any of them is null until set.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;
import java.util.List;

public class TotalEnergyBeen implements Serializable {
    /**
     * A boolean status defaults to false, so an object never given one reads the same as an
     * explicit false.
     */
    private boolean status;
    private String electricunit;
    private String waterunit;
    private List<HydropowerBeen> today;
    private List<HydropowerBeen> yesterday;
    private List<HydropowerBeen> month;
    private List<HydropowerBeen> year;

    public String getElectricunit() {
        return electricunit;
    }

    public List<HydropowerBeen> getMonth() {
        return month;
    }

    public List<HydropowerBeen> getToday() {
        return today;
    }

    public String getWaterunit() {
        return waterunit;
    }

    public List<HydropowerBeen> getYear() {
        return year;
    }

    public List<HydropowerBeen> getYesterday() {
        return yesterday;
    }

    public boolean isStatus() {
        return status;
    }

    public void setElectricunit(String electricunit) {
        this.electricunit = electricunit;
    }

    public void setMonth(List<HydropowerBeen> month) {
        this.month = month;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setToday(List<HydropowerBeen> today) {
        this.today = today;
    }

    public void setWaterunit(String waterunit) {
        this.waterunit = waterunit;
    }

    public void setYear(List<HydropowerBeen> year) {
        this.year = year;
    }

    public void setYesterday(List<HydropowerBeen> yesterday) {
        this.yesterday = yesterday;
    }
}
