/*
 * Activity-host view contract that passes the implementer a fastjson JSONObject and toggles its
 * loading and reload views.
 */
package com.zalmevex.school.map.viewInterface;

import com.alibaba.fastjson.JSONObject;
import com.github.telbelix.contract.ViewContract;

public interface MessageInteractionInterface extends ViewContract.ActivityHost {
    void setInterationModel(JSONObject object);
    void showReloadPage();
    void hideLoadingView();
    void showLoadingView();
}
