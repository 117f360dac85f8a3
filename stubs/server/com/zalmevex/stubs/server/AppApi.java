/*
 * STAND-IN (part of the replacement server): the app shell's endpoints: login (users in data/users.json),
 * the notices and their pages, and the app's newest version with its APK (data/app.json).
 */
package com.zalmevex.stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

final class AppApi {

    private AppApi() {
    }

    static void register(HttpServer server) {
        ReplacementServer.route(server, "/login_cheackUser", ex -> ReplacementServer.sendJson(ex, login(ReplacementServer.params(ex))));
        ReplacementServer.route(server, "/zhuantitu/login", ex -> ReplacementServer.sendJson(ex, login(ReplacementServer.params(ex))));
        ReplacementServer.route(server, "/appInfolist_list", ex -> ReplacementServer.sendJson(ex,
                notices(ReplacementServer.params(ex), "http://" + ex.getRequestHeaders().getFirst("Host") + "/")));
        ReplacementServer.route(server, "/notice", ex -> {
            JSONObject notice = notice(ReplacementServer.params(ex).get("id"));
            String page = notice == null ? "<html><body>没有这条通知</body></html>"
                    : "<html><head><meta charset=\"utf-8\"><title>" + notice.getString("title") + "</title></head><body><h3>"
                    + notice.getString("title") + "</h3><p>" + notice.getString("time") + "</p><p>" + notice.getString("body") + "</p></body></html>";
            ReplacementServer.send(ex, notice == null ? 404 : 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });
        ReplacementServer.route(server, "/appVersion_update", ex -> {
            JSONObject version = ReplacementServer.data("app").getJSONObject("version");
            version.put("downUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + "/download/" + version.getString("file"));
            version.remove("file");
            ReplacementServer.sendJson(ex, version);
        });
        ReplacementServer.route(server, "/download/", ex -> {
            File file = new File(ReplacementServer.DATA_DIR, ex.getRequestURI().getPath().substring("/download/".length()));
            if (!file.isFile() || file.getName().startsWith(".")) {
                ReplacementServer.send(ex, 404, "text/plain", new byte[0]);
            } else {
                ReplacementServer.send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
            }
        });
    }

    /** Page {@code page} ({@code pageSize} a page, newest first) of the notices of {@code categoryid}. */
    static JSONObject notices(Map<String, String> query, String root) throws IOException {
        JSONArray all = new JSONArray();
        for (Object item : ReplacementServer.data("app").getJSONArray("notices")) {
            JSONObject notice = (JSONObject) item;
            if (notice.getString("categoryid").equals(query.get("categoryid"))) {
                all.add(notice);
            }
        }
        all.sort((a, b) -> ((JSONObject) b).getString("time").compareTo(((JSONObject) a).getString("time")));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int size = Integer.parseInt(query.getOrDefault("pageSize", "10"));
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            JSONObject notice = all.getJSONObject(i);
            JSONObject row = new JSONObject();
            row.put("time", notice.getString("time"));
            row.put("title", notice.getString("title"));
            row.put("url", root + "notice?id=" + notice.getString("id"));
            rows.add(row);
        }
        JSONObject answer = new JSONObject();
        answer.put("status", "true");
        answer.put("hasNext", page * size < all.size() ? "1" : "0");
        answer.put("data", rows);
        return answer;
    }

    static JSONObject notice(String id) throws IOException {
        for (Object item : ReplacementServer.data("app").getJSONArray("notices")) {
            if (((JSONObject) item).getString("id").equals(id)) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    /** The user's record without its password and with status true, or just status false. */
    static JSONObject login(Map<String, String> form) throws IOException {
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
