package com.zalmevex.school.map.bean;

import java.io.Serializable;

/**
 * 导航使用传递
 */
public class NavigationBean implements Serializable {

    private LocationBean endLocation;
    private LocationBean startLocation;
    /**
     * Defaults to false, so routing is not by car unless setCarNagrtive(true) is called.
     */
    private boolean isCarNagrtive=false;

    public LocationBean getEndLocation() {
        return endLocation;
    }

    public LocationBean getStartLocation() {
        return startLocation;
    }

    /**
     * Boolean getter named from the field as it stands.
     */
    public boolean isCarNagrtive() {
        return isCarNagrtive;
    }

    public void setCarNagrtive(boolean carNagrtive) {
        isCarNagrtive = carNagrtive;
    }

    public void setEndLocation(LocationBean endLocation) {
        this.endLocation = endLocation;
    }

    public void setStartLocation(LocationBean startLocation) {
        this.startLocation = startLocation;
    }
}
