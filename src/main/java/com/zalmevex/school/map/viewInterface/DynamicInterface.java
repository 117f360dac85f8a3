/*
 * Activity-host view contract that adds loading, hide-loading and reload callbacks to the three
 * list and refresh callbacks ActivitiesInterface also declares.
 */
package com.zalmevex.school.map.viewInterface;

import com.github.telbelix.contract.ViewContract;
import com.zalmevex.school.map.bean.DynamicActivitiesListBean;

import java.util.List;

public interface DynamicInterface extends ViewContract.ActivityHost {
    void showLoadingView();
    void hideLoadingView();
    void showReloadView();

    void initDynamicList(List<DynamicActivitiesListBean> list);
    void addDynamicList(List<DynamicActivitiesListBean> list);
    void stopRefresh();
}
