/*
 * Activity-host view contract with one callback that receives a list of NavigationBean history
 * entries.
 */
package com.zalmevex.school.map.viewInterface;

import com.github.telbelix.contract.ViewContract;
import com.zalmevex.school.map.bean.NavigationBean;

import java.util.List;

public interface NavigationInterface extends ViewContract.ActivityHost {
    void setHistory(List<NavigationBean> list);
}
