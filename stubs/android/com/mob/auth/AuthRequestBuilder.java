/*
 * STAND-IN for the MobTech SDK's authorization request (the Mob SDK and its authorization service can't be
 * had): no service is asked; every request is refused, and the answer names the product asked for.
 */
package com.mob.auth;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.mob.core.ProductConfig;

public class AuthRequestBuilder {

    public static final int REFUSED = 403;

    public String request(Context context, ProductConfig product) {
        JSONObject answer = refusal();
        answer.put("appkey", product.getProductAppkey());
        answer.put("tag", product.getProductTag());
        answer.put("sdkver", product.getSdkver());
        return answer.toJSONString();
    }

    public String request(Context context) {
        return refusal().toJSONString();
    }

    private static JSONObject refusal() {
        JSONObject answer = new JSONObject(true);
        answer.put("status", REFUSED);
        answer.put("error", "authorization refused");
        return answer;
    }
}
