/*
 * View contract host that receives its menu as a list of string arrays.
 */
package com.zalmevex.school.thematic.map.viewInterface;

import com.github.telbelix.contract.ViewContract;

import java.util.List;

public interface MonitorChildMenuInterface extends ViewContract.ActivityHost {
    void setMenu(List<String[]> menu);
}
