/*
 * Serializable route endpoint holding an id, a name, coordinates, a type code and a start flag.
 * Equality and hashing use only the name and the two coordinates. As a result, two beans for the
 * same named place compare equal even when their id, type or start flag differ.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

/**
 * A start or end of a route: its name, where it is, how it was chosen (1 my location, 2 a search pick).
 */
public class LocationBean implements Serializable {

    private String id;
    private String name;
    private double lat;
    private double lon;
    private int type;
    private boolean start;

    public LocationBean() {
    }

    /**
     * This constructor leaves id null and type 0.
     */
    public LocationBean(String name, double lat, double lon, boolean isStart) {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.start = isStart;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    /** The same place: same name at the same position. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocationBean)) {
            return false;
        }
        LocationBean other = (LocationBean) o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==.
        return (name == null ? other.name == null : name.equals(other.name))
                && Double.compare(lat, other.lat) == 0 && Double.compare(lon, other.lon) == 0;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal beans hash alike. A null name
        // contributes 0.
        return (name == null ? 0 : name.hashCode()) * 31 + Double.valueOf(lat).hashCode() * 17 + Double.valueOf(lon).hashCode();
    }
}
