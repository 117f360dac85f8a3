/*
 * Serializable pair of an organization id and a name, both strings with plain getters and setters;
 * neither is checked, so either may be null.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;

public class SencondDepartmentBean implements Serializable {
    private String organizationid;
    private String name;

    public String getName() {
        return name;
    }

    public String getOrganizationid() {
        return organizationid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganizationid(String organizationid) {
        this.organizationid = organizationid;
    }
}
