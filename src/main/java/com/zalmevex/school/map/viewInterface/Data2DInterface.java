/*
 * Activity-host view contract that selects a floor by int position or shows all floors.
 */
package com.zalmevex.school.map.viewInterface;

import com.github.telbelix.contract.ViewContract;

public interface Data2DInterface extends ViewContract.ActivityHost {
    void setFloor(int position);
    void showAllFloor();
}
