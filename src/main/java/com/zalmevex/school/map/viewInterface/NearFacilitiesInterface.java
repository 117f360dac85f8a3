/*
 * Same three-callback shape as NearCourseListInterface, keeping the initCourseList and
 * addCourseList names, but typed with NearFacilitiyBean.
 */
package com.zalmevex.school.map.viewInterface;

import com.github.telbelix.contract.ViewContract;
import com.zalmevex.school.map.bean.NearFacilitiyBean;

import java.util.List;

public interface NearFacilitiesInterface extends ViewContract.ActivityHost {
    void initCourseList(List<NearFacilitiyBean> list);
    void noData();
    void addCourseList(List<NearFacilitiyBean> list);
}
