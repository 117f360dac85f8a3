/*
 * View contract host that receives a name and a fastjson object from which it starts video.
 */
package com.zalmevex.school.thematic.map.viewInterface;

import com.alibaba.fastjson.JSONObject;
import com.github.telbelix.contract.ViewContract;

public interface MonitorVideoInterface extends ViewContract.ActivityHost {
    void setName(String name);
    void startVideo(JSONObject jsonObject);
}
