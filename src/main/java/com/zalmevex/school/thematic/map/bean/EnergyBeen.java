/*
 * Serializable holder that pairs a floor label with its list of DetailedBeen entries. It is built
 * either empty for setter-based filling or complete through the two-argument constructor.
 */
package com.zalmevex.school.thematic.map.bean;

import java.io.Serializable;
import java.util.List;

public class EnergyBeen implements Serializable{
    private String floor;
    private List<DetailedBeen> beens;

    public EnergyBeen() {
    }

    public EnergyBeen(String floor, List<DetailedBeen> beens) {
        this.floor = floor;
        this.beens = beens;
    }

    public List<DetailedBeen> getBeens() {
        return beens;
    }

    public String getFloor() {
        return floor;
    }

    public void setBeens(List<DetailedBeen> beens) {
        this.beens = beens;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }
}
