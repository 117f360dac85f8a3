/*
 * Activity-host view contract that receives one RoomDetailBean, plus three no-argument callbacks
 * for the loading and reload views.
 */
package com.zalmevex.school.map.viewInterface;

import com.github.telbelix.contract.ViewContract;
import com.zalmevex.school.map.bean.RoomDetailBean;

public interface MapRoomDetailsInterface extends ViewContract.ActivityHost {
    void setInfo(RoomDetailBean bean);
    void showLoadingView();
    void showReloadView();
    void hideReloadView();
}
