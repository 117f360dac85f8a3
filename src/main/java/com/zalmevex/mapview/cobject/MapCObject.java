package com.zalmevex.mapview.cobject;

/**
 * Base of the map engine's objects. Each object is known to the engine by an int handle; the
 * overlays get theirs here, the controller gets its own from the engine.
 */
public abstract class MapCObject {
    /**
     * Handles start at 1 and rise by one; the counter is shared by every subclass, so no two
     * objects of any kind share a handle.
     */
    private static int lastPtr = 0;

    /**
     * Synchronized so objects built on two threads never get the same handle.
     */
    static synchronized int newPtr() {
        return ++lastPtr;
    }
}
