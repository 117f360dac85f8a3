/*
 * One search hit that can be a point, a polygon or a department, holding id, name, type, content,
 * coordinate, parent name and an OrganizationBean reference, and serializable with Java
 * serialization.
 */
package com.zalmevex.school.map.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SearchResultBean implements Serializable {
    /**
     * fastjson maps the JSON key gid onto this field, so the incoming key and the Java name
     * differ; renaming the field does not change the key it reads.
     */
    @JSONField(name = "gid")
    private String id;
    private String name;
    //类型   Dept 代表部门  Point 代表点  polygon 代表面
    private String type;
    private String content;
    //点坐标
    private String coordinate;
    private OrganizationBean organizationBean;
    private String parentName;

    public String getContent() {
        return content;
    }

    public String getCoordinate() {
        return coordinate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public OrganizationBean getOrganizationBean() {
        return organizationBean;
    }

    public String getParentName() {
        return parentName;
    }

    public String getType() {
        return type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCoordinate(String coordinate) {
        this.coordinate = coordinate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganizationBean(OrganizationBean organizationBean) {
        this.organizationBean = organizationBean;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public void setType(String type) {
        this.type = type;
    }

    @android.support.annotation.StringDef(value = {SearchResultBean.POINT, SearchResultBean.POLYGON, SearchResultBean.DEPT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    public static final String POINT = "Point";
    public static final String POLYGON = "Polygon";
    public static final String DEPT = "Dept";
}
