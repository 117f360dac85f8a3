/*
 * Carries a start LocationBean, an end LocationBean and a car flag. equals and hashCode read only
 * the two locations, so beans that differ only in the flag compare equal and hash alike.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

/**
 * 导航使用传递
 */
public class NavigationBean implements Serializable {

    private LocationBean endLocation;
    private LocationBean startLocation;
    /**
     * Reads false until setCarNagrtive is called.
     */
    private boolean isCarNagrtive=false;

    public LocationBean getEndLocation() {
        return endLocation;
    }

    public LocationBean getStartLocation() {
        return startLocation;
    }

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

    /** The same route: the same start and end. */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false before any cast.
        if (!(o instanceof NavigationBean)) {
            return false;
        }
        NavigationBean other = (NavigationBean) o;
        // Two null locations count as equal; otherwise LocationBean.equals decides.
        return (startLocation == null ? other.startLocation == null : startLocation.equals(other.startLocation))
                && (endLocation == null ? other.endLocation == null : endLocation.equals(other.endLocation));
    }

    @Override
    public int hashCode() {
        // Uses the same null rule as equals, so equal beans share a hash. For example, start hash
        // 1 and end hash 2 give 1*31+2 = 33, and both null give 0.
        return (startLocation == null ? 0 : startLocation.hashCode()) * 31 + (endLocation == null ? 0 : endLocation.hashCode());
    }
}
