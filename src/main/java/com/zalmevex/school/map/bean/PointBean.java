/*
 * Serializable point record holding a category id, a name, an icon string and a list of
 * GeometryBean entries, plus two color values, all passed through unchecked getters and setters.
 */
package com.zalmevex.school.map.bean;

import com.zalmevex.school.map.R;

import java.io.Serializable;
import java.util.List;

/**
 * 点实体
 */
public class PointBean implements Serializable{
    private String categoryid;
    private String name;
    private String icon;
    private List<GeometryBean> geometry;
    /**
     * Both color fields hold R.color resource ids, not ARGB values, so a setter must be given an
     * id such as R.color.grey7; they start at R.color.touming and R.color.grey7 until a setter
     * replaces them.
     */
    private int backgroudColor = R.color.touming;
    private int textColor = R.color.grey7;

    public int getBackgroudColor() {
        return backgroudColor;
    }

    public String getCategoryid() {
        return categoryid;
    }

    public List<GeometryBean> getGeometry() {
        return geometry;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setBackgroudColor(int backgroudColor) {
        this.backgroudColor = backgroudColor;
    }

    public void setCategoryid(String categoryid) {
        this.categoryid = categoryid;
    }

    public void setGeometry(List<GeometryBean> geometry) {
        this.geometry = geometry;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
