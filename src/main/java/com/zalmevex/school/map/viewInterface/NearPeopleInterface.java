/*
 * Same three-callback shape as NearCourseListInterface, keeping the initCourseList and
 * addCourseList names, but typed with NearPeopleBean.
 */
package com.zalmevex.school.map.viewInterface;

import com.github.telbelix.contract.ViewContract;
import com.zalmevex.school.map.bean.NearPeopleBean;

import java.util.List;

public interface NearPeopleInterface extends ViewContract.ActivityHost {
    void initCourseList(List<NearPeopleBean> list);
    void noData();
    void addCourseList(List<NearPeopleBean> list);
}
