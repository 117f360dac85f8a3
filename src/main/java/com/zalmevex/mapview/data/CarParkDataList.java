package com.zalmevex.mapview.data;

/**
 * The zones (parks) a map shows.
 */
public class CarParkDataList {

    /** One zone: its id and the name its map data gives it. */
    public static class SinglePark {
        /**
         * These fields are public and start as 0 and null until they are filled.
         */
        public int carparkid;
        public String name;
    }
}
