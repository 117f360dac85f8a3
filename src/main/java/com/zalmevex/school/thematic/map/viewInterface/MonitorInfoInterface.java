/*
 * View contract host that receives a title string and a map from field names to values.
 */
package com.zalmevex.school.thematic.map.viewInterface;

import com.github.telbelix.contract.ViewContract;

import java.util.Map;

public interface MonitorInfoInterface extends ViewContract.ActivityHost {
    void setMonitorTitle(String title);
    void setInfo(Map<String, String> fields);
}
