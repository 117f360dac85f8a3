/*
 * Activity-host view contract for NearCourseBean lists, with an init callback, a separate add
 * callback and a no-argument no-data signal.
 */
package com.zalmevex.school.map.viewInterface;

import com.github.telbelix.contract.ViewContract;
import com.zalmevex.school.map.bean.NearCourseBean;

import java.util.List;

public interface NearCourseListInterface extends ViewContract.ActivityHost {
    void initCourseList(List<NearCourseBean> list);
    void noData();
    void addCourseList(List<NearCourseBean> list);
}
