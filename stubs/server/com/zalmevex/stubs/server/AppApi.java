/*
 * STAND-IN (part of the replacement server): the app shell's endpoints: login. Users in data/users.json.
 */
package com.zalmevex.stubs.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

final class AppApi {

    private AppApi() {
    }

    static void register(HttpServer server) {
        ReplacementServer.route(server, "/login_cheackUser", ex -> ReplacementServer.sendJson(ex, login(ReplacementServer.params(ex))));
        ReplacementServer.route(server, "/zhuantitu/login", ex -> ReplacementServer.sendJson(ex, login(ReplacementServer.params(ex))));
    }

    /** The user's record without its password and with status true, or just status false. */
    static JSONObject login(Map<String, String> form) throws java.io.IOException {
        JSONObject user = ReplacementServer.data("users").getJSONObject("users").getJSONObject(String.valueOf(form.get("username")));
        JSONObject answer = new JSONObject();
        if (user == null || !user.getString("password").equals(form.get("password"))) {
            answer.put("status", false);
            return answer;
        }
        answer.putAll(user);
        answer.remove("password");
        answer.put("status", true);
        return answer;
    }
}
