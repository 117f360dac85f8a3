/*
 * Serializable response wrapper carrying a status string and a list of MonitorPointBean records.
 * It has plain getters and setters and performs no checks on either field.
 */
package com.zalmevex.school.thematic.map.bean;

import java.io.Serializable;
import java.util.List;

public class ErEnergyIconBeen implements Serializable{

    private String status;
    private List<MonitorPointBean> data;

    public List<MonitorPointBean> getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    public void setData(List<MonitorPointBean> data) {
        this.data = data;
    }

    public void setStatus(String status) {
        this.status = status;
    }


}
