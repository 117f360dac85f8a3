/*
 * View contract host that receives lists of monitor point beans, either to replace floor markers
 * or to set the points.
 */
package com.zalmevex.school.thematic.map.viewInterface;

import com.github.telbelix.contract.ViewContract;
import com.zalmevex.school.thematic.map.bean.MonitorPointBean;

import java.util.List;

public interface MonitorInterface extends ViewContract.ActivityHost {
    void replaceFloorMakers(List<MonitorPointBean> list);
    void setMonitorPoints(List<MonitorPointBean> list);
}
