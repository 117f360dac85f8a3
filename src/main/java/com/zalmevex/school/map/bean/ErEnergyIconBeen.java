/*
 * Response holding a status string and a list of MonitorPointBean points. Both are returned as
 * set, and data stays null until setData is called.
 */
package com.zalmevex.school.map.bean;

import java.io.Serializable;
import java.util.List;

public class ErEnergyIconBeen implements Serializable {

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
