/*
 * Activity-host view contract for three lists: NearCourseBean, NearPeopleBean and
 * NearFacilitiyBean. Each set callback has a matching no-argument hide callback, so the
 * implementer can show or hide each list on its own.
 */
package com.zalmevex.school.map.viewInterface;

import com.github.telbelix.contract.ViewContract;
import com.zalmevex.school.map.bean.NearCourseBean;
import com.zalmevex.school.map.bean.NearFacilitiyBean;
import com.zalmevex.school.map.bean.NearPeopleBean;

import java.util.List;

public interface NearByInterface extends ViewContract.ActivityHost {
    void setNearCourseList(List<NearCourseBean> list);
    void setNearPeople(List<NearPeopleBean> list);
    void setNearFacilities(List<NearFacilitiyBean> list);
    void hideCourseList();
    void hideNearFacilities();
    void hidePeople();
}
