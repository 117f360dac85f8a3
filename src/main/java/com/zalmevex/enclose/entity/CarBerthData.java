package com.zalmevex.enclose.entity;

/**
 * What a building, room or berth of the map is: its name and id in the map data.
 */
public class CarBerthData {
    public String name;
    public long id;

    public CarBerthData(String name, long id) {
        // Stores name and id as given, with no check for null.
        this.name = name;
        this.id = id;
    }
}
