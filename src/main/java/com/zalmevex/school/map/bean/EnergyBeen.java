/*
 * Pairs a floor code with that floor's detail rows. MyDetailedAdapter turns the code into a label
 * and shows one child row per entry in beens.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 用电，用水统计
 */
public class EnergyBeen implements Serializable {
    private String floor;
    private List<DetailedBeen> beens;
    /**
     * Leaves both fields null, so they must be set before the adapter calls getBeens().size().
     */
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
