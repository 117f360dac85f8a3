/*
 * STAND-IN (part of the replacement server): the community server behind the 2D map's panels: the
 * room bubbles of a floor, posts on a room or building (paged, posted ones kept in memory, views
 * counted), a post with its replies, campus activities, the place panel's tabs (what is near as
 * SocialApi finds it), room details and map error reports (kept in memory). Rooms and buildings
 * come from data/campus.json (room id = floor key + two-digit seq), the rest from
 * data/panels.json; users from data/users.json.
 */
package com.zalmevex.stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class PanelsApi {

    private static List<JSONObject> posts;
    private static final List<JSONObject> reports = new ArrayList<>();

    private PanelsApi() {
    }

    static void register(HttpServer server) {
        ReplacementServer.route(server, "/service/localBook!getPopup", ex -> ReplacementServer.sendJson(ex, popup(ReplacementServer.params(ex).get("polygonid"))));
        ReplacementServer.route(server, "/service/localBook!list", ex -> ReplacementServer.sendJson(ex, list(ReplacementServer.params(ex), root(ex))));
        ReplacementServer.route(server, "/service/localBook!add", ex -> ReplacementServer.sendJson(ex, add(ReplacementServer.params(ex))));
        ReplacementServer.route(server, "/service/localBook!detail", ex -> ReplacementServer.sendJson(ex, detail(ReplacementServer.params(ex).get("id"))));
        ReplacementServer.route(server, "/service/mapBasedInfo!init", ex -> ReplacementServer.sendJson(ex,
                init(ReplacementServer.params(ex), root(ex))));
        ReplacementServer.route(server, "/service/mapBasedInfo!roomInfo", ex -> ReplacementServer.sendJson(ex, roomInfo(ReplacementServer.params(ex).get("polygonid"))));
        ReplacementServer.route(server, "/mapError_add", ex -> ReplacementServer.sendJson(ex, report(ReplacementServer.params(ex))));
        // an activity's page
        ReplacementServer.route(server, "/service/activity", ex -> {
            String id = ReplacementServer.params(ex).get("id");
            for (Object o : ReplacementServer.data("panels").getJSONArray("activities")) {
                JSONObject a = (JSONObject) o;
                if (a.getString("id").equals(id)) {
                    String page = "<html><head><meta charset=\"utf-8\"><title>" + a.getString("title") + "</title></head><body><h3>" + a.getString("title")
                            + "</h3><p>" + a.getString("community") + " " + a.getString("posttime") + " " + a.getString("address") + "</p><p>" + a.getString("content") + "</p></body></html>";
                    ReplacementServer.send(ex, 200, "text/html; charset=utf-8", page.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    return;
                }
            }
            ReplacementServer.send(ex, 404, "text/plain", new byte[0]);
        });
    }

    private static String root(com.sun.net.httpserver.HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
    }

    private static JSONObject status(boolean ok, String msg) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", String.valueOf(ok));
        if (msg != null) {
            answer.put("msg", msg);
        }
        return answer;
    }

    // ----- rooms and buildings of the campus

    /** Room or building {@code id}: name, lon, lat (its centre), floor (1-based), rooms (its room ids); null if none. */
    static JSONObject polygon(String id) throws IOException {
        for (Object z : ReplacementServer.data("campus").getJSONObject("zones").values()) {
            JSONArray floors = ((JSONObject) z).getJSONArray("floors");
            for (Object b : ((JSONObject) z).getJSONArray("buildings")) {
                JSONObject building = (JSONObject) b;
                JSONArray rooms = new JSONArray();
                JSONObject found = null;
                for (int f = 0; f < floors.size(); f++) {
                    String key = floors.getJSONObject(f).getString("key");
                    JSONArray floorRooms = building.getJSONObject("rooms").getJSONArray(key);
                    for (int i = 0; floorRooms != null && i < floorRooms.size(); i++) {
                        JSONObject room = floorRooms.getJSONObject(i);
                        String roomId = key + String.format("%02d", room.getIntValue("seq"));
                        rooms.add(roomId);
                        if (roomId.equals(id)) {
                            found = place(roomId, room.getString("name"), room.getJSONArray("rect"), f + 1);
                            found.put("rooms", new JSONArray(List.of(roomId)));
                            found.put("floorName", floors.getJSONObject(f).getString("name"));
                            found.put("building", building.getString("name"));
                        }
                    }
                }
                if (found != null) {
                    return found;
                }
                if (building.getString("id").equals(id)) {
                    found = place(id, building.getString("name"), building.getJSONArray("rect"), 1);
                    found.put("rooms", rooms);
                    return found;
                }
            }
        }
        return null;
    }

    private static JSONObject place(String id, String name, JSONArray rect, int floor) {
        JSONObject place = new JSONObject(true);
        place.put("id", id);
        place.put("name", name);
        place.put("lon", (rect.getDoubleValue(0) + rect.getDoubleValue(2)) / 2);
        place.put("lat", (rect.getDoubleValue(1) + rect.getDoubleValue(3)) / 2);
        place.put("floor", floor);
        return place;
    }

    /** The bubbles of floor {@code floorKey}: each room on it with its centre. */
    static JSONObject popup(String floorKey) throws IOException {
        JSONArray bubbles = new JSONArray();
        for (Object z : ReplacementServer.data("campus").getJSONObject("zones").values()) {
            for (Object b : ((JSONObject) z).getJSONArray("buildings")) {
                JSONArray floorRooms = ((JSONObject) b).getJSONObject("rooms").getJSONArray(floorKey);
                for (int i = 0; floorRooms != null && i < floorRooms.size(); i++) {
                    JSONObject room = polygon(floorKey + String.format("%02d", floorRooms.getJSONObject(i).getIntValue("seq")));
                    JSONObject bubble = new JSONObject(true);
                    bubble.put("lon", room.getString("lon"));
                    bubble.put("lat", room.getString("lat"));
                    bubble.put("name", room.getString("name"));
                    bubble.put("polygonid", room.getString("id"));
                    bubbles.add(bubble);
                }
            }
        }
        JSONObject answer = status(true, null);
        answer.put("data", bubbles);
        return answer;
    }

    // ----- posts and activities

    private static synchronized List<JSONObject> posts() throws IOException {
        if (posts == null) {
            posts = new ArrayList<>();
            for (Object p : ReplacementServer.data("panels").getJSONArray("posts")) {
                posts.add((JSONObject) p);
            }
        }
        return posts;
    }

    private static String userName(String usercode) throws IOException {
        JSONObject user = usercode == null ? null : ReplacementServer.data("users").getJSONObject("users").getJSONObject(usercode);
        return user == null ? null : user.getString("name");
    }

    /** Posts ("dynamic") or activities ("activity") of polygon {@code polygonid}, newest first. */
    static List<JSONObject> rows(String type, String polygonid, String root) throws IOException {
        List<JSONObject> rows = new ArrayList<>();
        List<?> source = "dynamic".equals(type) ? posts() : ReplacementServer.data("panels").getJSONArray("activities");
        synchronized (PanelsApi.class) {
            for (Object o : source) {
                JSONObject item = (JSONObject) o;
                if (!item.getString("polygonid").equals(polygonid)) {
                    continue;
                }
                JSONObject row = new JSONObject(true);
                row.put("id", item.getString("id"));
                row.put("posttime", item.getString("posttime"));
                row.put("content", item.getString("content"));
                if ("dynamic".equals(type)) {
                    row.put("username", userName(item.getString("usercode")));
                    row.put("clicks", item.getString("clicks"));
                } else {
                    row.put("title", item.getString("title"));
                    row.put("address", item.getString("address"));
                    row.put("community", item.getString("community"));
                    row.put("url", root + "service/activity?id=" + item.getString("id"));
                }
                rows.add(row);
            }
        }
        rows.sort((a, b) -> b.getString("posttime").compareTo(a.getString("posttime")));
        return rows;
    }

    /** Page {@code page} of {@code pageSize} of {@code all}, with hasNext "1" when more follow. */
    static JSONObject page(List<?> all, Map<String, String> query) {
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int size = Integer.parseInt(query.getOrDefault("pageSize", "5"));
        JSONObject answer = status(true, null);
        answer.put("hasNext", page * size < all.size() ? "1" : "0");
        answer.put("currentPage", page);
        answer.put("totalPage", (all.size() + size - 1) / size);
        answer.put("data", new JSONArray(new ArrayList<>(all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size)))));
        return answer;
    }

    static JSONObject list(Map<String, String> query, String root) throws IOException {
        return page(rows(query.get("type"), query.get("polygonid"), root), query);
    }

    static JSONObject add(Map<String, String> query) throws IOException {
        String content = query.get("content");
        if (userName(query.get("usercode")) == null) {
            return status(false, "请先登录");
        }
        if (content == null || content.trim().isEmpty()) {
            return status(false, "发送内容不能为空");
        }
        if (polygon(query.get("polygonid")) == null) {
            return status(false, "没有这个位置");
        }
        JSONObject post = new JSONObject(true);
        synchronized (PanelsApi.class) {
            post.put("id", String.valueOf(posts().size() + 1));
            post.put("polygonid", query.get("polygonid"));
            post.put("usercode", query.get("usercode"));
            post.put("posttime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            post.put("clicks", 0);
            post.put("content", content);
            posts().add(post);
        }
        return status(true, null);
    }

    /** Post {@code id} with its replies; each view counts one click. */
    static JSONObject detail(String id) throws IOException {
        for (JSONObject post : posts()) {
            if (post.getString("id").equals(id)) {
                JSONObject answer = status(true, null);
                synchronized (PanelsApi.class) {
                    post.put("clicks", post.getIntValue("clicks") + 1);
                }
                answer.put("topicid", id);
                answer.put("username", userName(post.getString("usercode")));
                answer.put("posttime", post.getString("posttime"));
                answer.put("clicks", post.getString("clicks"));
                answer.put("content", post.getString("content"));
                answer.put("address", polygon(post.getString("polygonid")).getString("name"));
                answer.put("hasNext", "0");
                JSONArray replies = new JSONArray();
                JSONArray given = post.getJSONArray("replies");
                for (int i = 0; given != null && i < given.size(); i++) {
                    JSONObject reply = new JSONObject(true);
                    reply.put("replyid", given.getJSONObject(i).getIntValue("replyid"));
                    reply.put("username", userName(given.getJSONObject(i).getString("usercode")));
                    reply.put("replyeduser", userName(given.getJSONObject(i).getString("replyed")));
                    reply.put("content", given.getJSONObject(i).getString("content"));
                    replies.add(reply);
                }
                answer.put("data", replies);
                return answer;
            }
        }
        return status(false, "没有这条动态");
    }

    private static JSONObject tab(String enname, String name, String root) {
        JSONObject tab = new JSONObject(true);
        tab.put("display", 1);
        tab.put("enname", enname);
        tab.put("name", name);
        tab.put("icon", root + "mapicon/" + enname + ".png");
        return tab;
    }

    /** The place panel: its name and the first page of each tab. */
    static JSONObject init(Map<String, String> query, String root) throws IOException {
        JSONObject place = polygon(query.get("polygonid"));
        if (place == null) {
            return status(false, "没有这个位置");
        }
        JSONObject answer = status(true, null);
        answer.put("polygonname", place.getString("name"));
        JSONArray tabs = new JSONArray();
        for (String[] t : new String[][]{{"dynamic", "动态"}, {"activity", "活动"}}) {
            JSONObject page = page(rows(t[0], place.getString("id"), root), query);
            JSONObject tab = tab(t[0], t[1], root);
            tab.put("hasNext", page.getIntValue("hasNext"));
            tab.put("childData", page.getJSONArray("data"));
            tabs.add(tab);
        }
        JSONObject nearby = tab("nearby", "附近", root);
        // the first page of each nearby list (SocialApi's, as the "see more" lists show them)
        Map<String, String> near = new java.util.HashMap<>(query);
        near.put("page", "1");
        near.put("polygonId", place.getString("id"));
        JSONArray parts = new JSONArray();
        JSONObject courses = new JSONObject();
        courses.put("childData", SocialApi.courses(near).getJSONArray("data"));
        parts.add(courses);
        for (JSONObject rows : List.of(SocialApi.facilities(near), SocialApi.people(near))) {
            JSONObject part = new JSONObject();
            part.put("data", rows.getJSONArray("data"));
            parts.add(part);
        }
        nearby.put("childData", parts);
        tabs.add(nearby);
        answer.put("data", tabs);
        return answer;
    }

    // ----- room details and error reports

    static JSONObject roomInfo(String polygonid) throws IOException {
        JSONObject room = polygon(polygonid);
        JSONObject details = ReplacementServer.data("panels").getJSONObject("rooms").getJSONObject(String.valueOf(polygonid));
        if (room == null || details == null) {
            return status(false, "没有这个房间");
        }
        JSONObject answer = status(true, null);
        answer.putAll(details);
        answer.put("polygonname", room.getString("name"));
        answer.put("polygonid", Long.parseLong(polygonid));
        return answer;
    }

    /** A map error report on polygon gid; refused without content, a known user or a known polygon. */
    static JSONObject report(Map<String, String> form) throws IOException {
        String content = form.get("content");
        if (content == null || content.trim().isEmpty() || userName(form.get("usercode")) == null || polygon(form.get("gid")) == null) {
            return status(false, null);
        }
        synchronized (reports) {
            reports.add(new JSONObject(new java.util.LinkedHashMap<>(form)));
        }
        return status(true, null);
    }
}
