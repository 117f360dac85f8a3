/*
 * Carries a department's icon, search icon, parent department name and pid as four strings with
 * plain getters and setters, and nothing is checked or derived. Being Serializable, it can be
 * passed whole in a Bundle or an Intent extra.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

public class DepartmentBean implements Serializable {

    private String icon;
    private String parentDeptname;
    private String pid;
    private String searchIcon;

    public String getIcon() {
        return icon;
    }

    public String getParentDeptname() {
        return parentDeptname;
    }

    public String getPid() {
        return pid;
    }

    public String getSearchIcon() {
        return searchIcon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setParentDeptname(String parentDeptname) {
        this.parentDeptname = parentDeptname;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setSearchIcon(String searchIcon) {
        this.searchIcon = searchIcon;
    }
}
