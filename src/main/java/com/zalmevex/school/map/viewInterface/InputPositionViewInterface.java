/*
 * Activity-host view contract taking a LocationBean history list, a SearchResultBean result list
 * and a single LocationBean. History and location share one bean type.
 */
package com.zalmevex.school.map.viewInterface;

import com.github.telbelix.contract.ViewContract;
import com.zalmevex.school.map.bean.LocationBean;
import com.zalmevex.school.map.bean.SearchResultBean;

import java.util.List;

public interface InputPositionViewInterface extends ViewContract.ActivityHost {
    void setHistory(List<LocationBean> list);
    void setSearchResult(List<SearchResultBean> list);
    void setLocation(LocationBean bean);
}
