/*
 * Holds one floor choice: a floor label and whether it is selected. Serializable, with getters and
 * setters that the energy statistics screen's floor grid uses to read and flip the flag.
 */
package com.zalmevex.school.map.energyconsumption;

import java.io.Serializable;

public class FloorBeen implements Serializable{
    private String floor;
    private boolean chose;

    public FloorBeen() {
    }

    public FloorBeen(String floor,boolean chose) {
        this.floor = floor;
        this.chose=chose;
    }

    public String getFloor() {
        return floor;
    }

    public boolean isChose() {
        return chose;
    }

    public void setChose(boolean chose) {
        this.chose = chose;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }
}
