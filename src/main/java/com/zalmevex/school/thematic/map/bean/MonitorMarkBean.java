/*
 * Serializable group record that MonitorMarkAdapter shows as one expandable row. It holds an id, a
 * name and the MonitorMarkChildBean entries listed under it.
 */
package com.zalmevex.school.thematic.map.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MonitorMarkBean implements Serializable {
    /**
     * Starting with an empty list means getChild returns a usable list unless setChild stores
     * null, so the adapter's size and get calls work on a fresh bean.
     */
    private List<MonitorMarkChildBean> child = new ArrayList<>();
    private long id;
    private String name;

    public List<MonitorMarkChildBean> getChild() {
        return this.child;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setChild(List<MonitorMarkChildBean> child) {
        this.child = child;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

}
