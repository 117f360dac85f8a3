/*
 * View contract host that receives the list of monitor menu beans to show as type entries.
 */
package com.zalmevex.school.thematic.map.viewInterface;

import com.github.telbelix.contract.ViewContract;
import com.zalmevex.school.thematic.map.bean.MonitorMenuBean;

import java.util.List;

public interface MonitorLegendInterface extends ViewContract.ActivityHost {
    void setTypeList(List<MonitorMenuBean> menuBeans);
}
