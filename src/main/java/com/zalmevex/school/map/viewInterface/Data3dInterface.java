/*
 * Activity-host view contract with a single callback that receives a list of PointBean objects.
 */
package com.zalmevex.school.map.viewInterface;

import com.github.telbelix.contract.ViewContract;
import com.zalmevex.school.map.bean.PointBean;

import java.util.List;

public interface Data3dInterface extends ViewContract.ActivityHost {
    void setCategory(List<PointBean> list);
}
