/*
 * Activity-host view contract that receives DynamicActivitiesListBean lists through two separate
 * callbacks and a no-argument refresh-stop signal.
 */
package com.zalmevex.school.map.viewInterface;

import com.github.telbelix.contract.ViewContract;
import com.zalmevex.school.map.bean.DynamicActivitiesListBean;

import java.util.List;

public interface ActivitiesInterface extends ViewContract.ActivityHost {
    void initDynamicList(List<DynamicActivitiesListBean> list);
    void addDynamicList(List<DynamicActivitiesListBean> list);
    void stopRefresh();
}
