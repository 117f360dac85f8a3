/*
 * Activity-host view contract whose callbacks receive SearchBean history, plain string hot
 * entries, OrganizationBean results, SearchResultBean results and DepartmentBean lists. noneResult
 * takes no argument.
 */
package com.zalmevex.school.map.viewInterface;

import com.github.telbelix.contract.ViewContract;
import com.zalmevex.school.map.bean.DepartmentBean;
import com.zalmevex.school.map.bean.OrganizationBean;
import com.zalmevex.school.map.bean.SearchBean;
import com.zalmevex.school.map.bean.SearchResultBean;

import java.util.List;

public interface MapSearchInterface extends ViewContract.ActivityHost {
    void setHistory(List<SearchBean> list);
    void setHotList(List<String> list);
    void setResult(List<OrganizationBean> list);
    /**
     * Separate from setResult because it takes SearchResultBean, the type
     * InputPositionViewInterface also uses.
     */
    void setSearchReslut(List<SearchResultBean> list);
    void noneResult();
    void showTypeView(List<DepartmentBean> departmentBeans);
}
