/*
 * Serializable pairing of a floor label with a chose flag. setChose lets callers toggle the flag
 * in place. The no-argument constructor leaves the label null and the flag false.
 */
package com.zalmevex.school.thematic.map.bean;

import java.io.Serializable;

public class FloorBeen implements Serializable{
    private String floor;
    private boolean chose;

    public FloorBeen() {
    }

    public FloorBeen(String floor, boolean chose) {
        this.floor = floor;
        this.chose = chose;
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
