/*
 * View contract host for a mark list that receives the full mark list, a list of child beans as
 * search results, or a signal that nothing matched.
 */
package com.zalmevex.school.thematic.map.viewInterface;

import com.github.telbelix.contract.ViewContract;
import com.zalmevex.school.thematic.map.bean.MonitorMarkBean;
import com.zalmevex.school.thematic.map.bean.MonitorMarkChildBean;

import java.util.List;

public interface MonitorMarkListInterface extends ViewContract.ActivityHost {
    void setMarkList(List<MonitorMarkBean> monitorMarkBeans);
    void setSearchResult(List<MonitorMarkChildBean> list);
    void noResult();
}
