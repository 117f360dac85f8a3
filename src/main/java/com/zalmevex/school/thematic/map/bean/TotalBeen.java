/*
 * Serializable paged response holding a status, the current and total page values, a unit string
 * and the list of TotalChildrenBeen rows.
 */
package com.zalmevex.school.thematic.map.bean;

import java.io.Serializable;
import java.util.List;

public class TotalBeen implements Serializable {

    /**
     * The page values and status are kept as strings, so callers must parse them to compare or
     * step through pages. No relation between currentPage and totalPage is enforced here.
     */
    private String currentPage;
    private String status;
    private String totalPage;
    private String unit;
    private List<TotalChildrenBeen> data;

    public String getCurrentPage() {
        return currentPage;
    }

    public List<TotalChildrenBeen> getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    public String getTotalPage() {
        return totalPage;
    }

    public String getUnit() {
        return unit;
    }

    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
    }

    public void setData(List<TotalChildrenBeen> data) {
        this.data = data;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTotalPage(String totalPage) {
        this.totalPage = totalPage;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
