/*
 * Serializable menu entry holding a numeric category id, an icon string and a display name. It has
 * plain getters and setters and no validation.
 */
package com.zalmevex.school.thematic.map.bean;

import java.io.Serializable;

public class MonitorMenuBean implements Serializable {
    private long categoryid;
    private String icon;
    private String name;

    public long getCategoryid() {
        return this.categoryid;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getName() {
        return this.name;
    }

    public void setCategoryid(long categoryid) {
        this.categoryid = categoryid;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

}
