/*
 * STAND-IN (part of the replacement server): the community endpoints of the campus map: courses,
 * facilities and people near a place of the campus (places from data/campus.json, the rest from
 * data/social.json), the users' profiles and privacy (users from data/users.json), and private
 * messages (seeded from data/social.json, then kept in memory).
 */
package com.zalmevex.stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


final class SocialApi {

    private static List<JSONObject> messages;

    private SocialApi() {
    }

    static void register(HttpServer server) {
        ReplacementServer.route(server, "/service/nearyby!courses", ex -> ReplacementServer.sendJson(ex, courses(ReplacementServer.params(ex))));
        ReplacementServer.route(server, "/service/nearyby!point", ex -> ReplacementServer.sendJson(ex, facilities(ReplacementServer.params(ex))));
        ReplacementServer.route(server, "/service/nearyby!users", ex -> ReplacementServer.sendJson(ex, people(ReplacementServer.params(ex))));
        ReplacementServer.route(server, "/service/userCenter!getPrivilege", ex -> ReplacementServer.sendJson(ex, privilege(ReplacementServer.params(ex).get("usercode"))));
        ReplacementServer.route(server, "/service/userCenter!getUser", ex -> ReplacementServer.sendJson(ex,
                profile(ReplacementServer.params(ex).get("usercode"), "http://" + ex.getRequestHeaders().getFirst("Host") + "/")));
        ReplacementServer.route(server, "/service/message!withSomeone", ex -> ReplacementServer.sendJson(ex, history(ReplacementServer.params(ex))));
        ReplacementServer.route(server, "/service/message!send", ex -> ReplacementServer.sendJson(ex, send(ReplacementServer.params(ex))));
        ReplacementServer.route(server, "/service/message!dynamic", ex -> ReplacementServer.sendJson(ex, conversations(ReplacementServer.params(ex))));
        // a user's photo: a solid disc, its colour from the path
        ReplacementServer.route(server, "/photo/", ex -> ReplacementServer.send(ex, 200, "image/png",
                ReplacementServer.png(64, ex.getRequestURI().getPath().hashCode(), true)));
    }

    // ----- near a place

    /** A room (id = floor key + seq) or a building of campus.json: name, lon, lat and its floor (1-based, 0 for a building). */
    static JSONObject place(String id) throws IOException {
        JSONObject zones = ReplacementServer.data("campus").getJSONObject("zones");
        for (String zoneId : zones.keySet()) {
            JSONObject zone = zones.getJSONObject(zoneId);
            JSONArray floors = zone.getJSONArray("floors");
            for (Object b : zone.getJSONArray("buildings")) {
                JSONObject building = (JSONObject) b;
                if (building.getString("id").equals(id)) {
                    return at(building.getString("name"), building.getJSONArray("rect"), 0);
                }
                for (int f = 0; f < floors.size() && id.length() > 6; f++) {
                    String key = floors.getJSONObject(f).getString("key");
                    JSONArray rooms = building.getJSONObject("rooms").getJSONArray(key);
                    for (int r = 0; rooms != null && id.startsWith(key) && r < rooms.size(); r++) {
                        if (rooms.getJSONObject(r).getIntValue("seq") == Integer.parseInt(id.substring(6))) {
                            return at(rooms.getJSONObject(r).getString("name"), rooms.getJSONObject(r).getJSONArray("rect"), f + 1);
                        }
                    }
                }
            }
        }
        return null;
    }

    private static JSONObject at(String name, JSONArray rect, int floor) {
        JSONObject place = new JSONObject();
        place.put("name", name);
        place.put("lon", (rect.getDouble(0) + rect.getDouble(2)) / 2);
        place.put("lat", (rect.getDouble(1) + rect.getDouble(3)) / 2);
        place.put("floor", floor);
        return place;
    }

    /** The floor's 1-based number in the zones of campus.json. */
    private static int floorNumber(String key) throws IOException {
        JSONObject zones = ReplacementServer.data("campus").getJSONObject("zones");
        for (String zoneId : zones.keySet()) {
            JSONArray floors = zones.getJSONObject(zoneId).getJSONArray("floors");
            for (int f = 0; f < floors.size(); f++) {
                if (floors.getJSONObject(f).getString("key").equals(key)) {
                    return f + 1;
                }
            }
        }
        throw new IOException("no floor " + key);
    }

    private static double metres(JSONObject a, JSONObject b) {
        double dx = (a.getDoubleValue("lon") - b.getDoubleValue("lon")) * Math.cos(Math.toRadians(a.getDoubleValue("lat"))) * 111320;
        double dy = (a.getDoubleValue("lat") - b.getDoubleValue("lat")) * 110540;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Page {@code page} of the rows within the radius of place {@code polygonid}, nearest first (each row has lon and lat). */
    private static JSONObject near(String polygonid, List<JSONObject> rows, Map<String, String> query) throws IOException {
        JSONObject centre = polygonid == null ? null : place(polygonid);
        if (centre == null) {
            return status("false");
        }
        double radius = ReplacementServer.data("social").getDoubleValue("radius");
        List<JSONObject> near = new ArrayList<>();
        for (JSONObject row : rows) {
            if (metres(centre, row) <= radius) {
                near.add(row);
            }
        }
        near.sort((a, b) -> Double.compare(metres(centre, a), metres(centre, b)));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int size = Integer.parseInt(query.getOrDefault("pageSize", "5"));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(near.size(), page * size); i++) {
            JSONObject row = new JSONObject(near.get(i));
            row.put("lonlat", row.remove("lon") + "," + row.remove("lat"));
            data.add(row);
        }
        JSONObject answer = status("true");
        answer.put("hasNext", page * size < near.size() ? "1" : "0");
        answer.put("currentPage", page);
        answer.put("totalPage", (near.size() + size - 1) / size);
        answer.put("data", data);
        return answer;
    }

    static JSONObject courses(Map<String, String> query) throws IOException {
        List<JSONObject> rows = new ArrayList<>();
        for (Object c : ReplacementServer.data("social").getJSONArray("courses")) {
            JSONObject course = (JSONObject) c;
            JSONObject room = place(course.getString("room"));
            JSONObject row = new JSONObject(true);
            row.put("coursename", course.getString("coursename"));
            row.put("classroom", room.getString("name"));
            row.put("semaster", course.getString("semaster"));
            row.put("time", course.getString("time"));
            row.put("floor", room.getIntValue("floor"));
            row.put("lon", room.getDoubleValue("lon"));
            row.put("lat", room.getDoubleValue("lat"));
            rows.add(row);
        }
        return near(query.get("polygonid"), rows, query);
    }

    static JSONObject facilities(Map<String, String> query) throws IOException {
        List<JSONObject> rows = new ArrayList<>();
        for (Object p : ReplacementServer.data("social").getJSONArray("facilities")) {
            JSONObject row = new JSONObject((JSONObject) p);
            row.put("floor", floorNumber(row.getString("floor")));
            rows.add(row);
        }
        return near(query.get("polygonid"), rows, query);
    }

    static JSONObject people(Map<String, String> query) throws IOException {
        List<JSONObject> rows = new ArrayList<>();
        JSONObject places = ReplacementServer.data("social").getJSONObject("places");
        for (String usercode : places.keySet()) {
            JSONObject user = user(usercode);
            JSONObject where = place(places.getString(usercode));
            JSONObject row = new JSONObject(true);
            row.put("userid", usercode);
            row.put("username", user.getString("name"));
            String gender = detail(user).getString("gender");
            row.put("gender", "男".equals(gender) ? 1 : "女".equals(gender) ? 2 : 3);
            row.put("lon", where.getDoubleValue("lon"));
            row.put("lat", where.getDoubleValue("lat"));
            rows.add(row);
        }
        return near(query.get("polygonId"), rows, query);
    }

    // ----- users

    private static JSONObject user(String usercode) throws IOException {
        return usercode == null ? null : ReplacementServer.data("users").getJSONObject("users").getJSONObject(usercode);
    }

    /** The user's student or teacher record (photo, gender...). */
    private static JSONObject detail(JSONObject user) {
        JSONArray records = user.getJSONArray("2".equals(user.getString("usertype")) ? "teacherdata" : "studentdata");
        return records == null || records.isEmpty() ? new JSONObject() : records.getJSONObject(0);
    }

    /** What the user lets others see (all of it unless social.json says otherwise). */
    private static JSONObject privileges(String usercode) throws IOException {
        JSONObject privileges = ReplacementServer.data("social").getJSONObject("privileges").getJSONObject(usercode);
        if (privileges == null) {
            privileges = new JSONObject();
            for (String key : new String[]{"accept", "head", "birth", "tel", "email", "classes"}) {
                privileges.put(key, 1);
            }
        }
        return privileges;
    }

    static JSONObject privilege(String usercode) throws IOException {
        if (user(usercode) == null) {
            return status("false");
        }
        JSONObject answer = status("true");
        answer.putAll(privileges(usercode));
        return answer;
    }

    /** The user's photo (an absolute URL, empty when hidden) and up to four lines that the user shows. */
    static JSONObject profile(String usercode, String root) throws IOException {
        JSONObject user = user(usercode);
        if (user == null) {
            return status("false");
        }
        JSONObject shown = privileges(usercode);
        String photo = detail(user).getString("photo");
        JSONArray lines = new JSONArray();
        lines.add("姓名：" + user.getString("name"));
        lines.add("部门：" + user.getString("deptName"));
        if (shown.getIntValue("classes") == 1 && user.containsKey("StuClass")) {
            lines.add("班级：" + user.getString("StuClass"));
        }
        if (shown.getIntValue("tel") == 1 && user.containsKey("mobile")) {
            lines.add("电话：" + user.getString("mobile"));
        }
        JSONObject answer = status("true");
        answer.put("head", shown.getIntValue("head") == 1 && photo != null ? root + photo : "");
        answer.put("data", lines);
        return answer;
    }

    // ----- private messages

    private static synchronized List<JSONObject> messages() throws IOException {
        if (messages == null) {
            messages = new ArrayList<>();
            for (Object m : ReplacementServer.data("social").getJSONArray("messages")) {
                JSONObject message = new JSONObject((JSONObject) m);
                message.put("id", messages.size() + 1);
                messages.add(message);
            }
        }
        return messages;
    }

    private static boolean between(JSONObject message, String a, String b) {
        return a.equals(message.getString("sender")) && b.equals(message.getString("receiver"))
                || b.equals(message.getString("sender")) && a.equals(message.getString("receiver"));
    }

    /** Page {@code page} of the talk of usercode with other, oldest first; what other sent is read from now on. */
    static synchronized JSONObject history(Map<String, String> query) throws IOException {
        String me = query.get("usercode"), other = query.get("other");
        if (user(me) == null || user(other) == null) {
            return status("false");
        }
        List<JSONObject> talk = new ArrayList<>();
        for (JSONObject message : messages()) {
            if (between(message, me, other)) {
                talk.add(message);
                if (me.equals(message.getString("receiver"))) {
                    message.put("read", true);
                }
            }
        }
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int size = Integer.parseInt(query.getOrDefault("pageSize", "10"));
        int end = Math.max(0, talk.size() - (page - 1) * size), start = Math.max(0, end - size);
        JSONArray data = new JSONArray();
        for (JSONObject message : talk.subList(start, end)) {
            JSONObject row = new JSONObject(true);
            row.put("message", message.getString("message"));
            row.put("posttime", message.getString("posttime"));
            row.put("sender", message.getString("sender"));
            data.add(row);
        }
        JSONObject answer = status("true");
        answer.put("hasnext", start > 0 ? "1" : "0");
        answer.put("messageid", talk.isEmpty() ? "" : talk.get(talk.size() - 1).getString("id"));
        answer.put("data", data);
        return answer;
    }

    /** Stores a message, unless one of the users is unknown, the text is empty or the receiver takes no messages. */
    static synchronized JSONObject send(Map<String, String> query) throws IOException {
        String me = query.get("usercode"), other = query.get("other"), content = query.get("content");
        if (user(me) == null || user(other) == null || content == null || content.trim().isEmpty()) {
            return status("false");
        }
        if (privileges(other).getIntValue("accept") == 0) {
            JSONObject refused = status("false");
            refused.put("msg", "对方已关闭私信");
            return refused;
        }
        JSONObject message = new JSONObject();
        message.put("id", messages().size() + 1);
        message.put("sender", me);
        message.put("receiver", other);
        message.put("message", content);
        message.put("posttime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        messages().add(message);
        return status("true");
    }

    /** Page {@code page} of usercode's conversations, the latest first: the other user, the last message, how many are unread. */
    static synchronized JSONObject conversations(Map<String, String> query) throws IOException {
        String me = query.get("usercode");
        if (user(me) == null) {
            return status("false");
        }
        Map<String, JSONObject> byOther = new LinkedHashMap<>();
        for (JSONObject message : messages()) {
            String other = me.equals(message.getString("sender")) ? message.getString("receiver")
                    : me.equals(message.getString("receiver")) ? message.getString("sender") : null;
            if (other == null) {
                continue;
            }
            JSONObject row = byOther.remove(other);
            if (row == null) {
                row = new JSONObject(true);
                row.put("userid", other);
                row.put("username", user(other).getString("name"));
                row.put("unread", 0);
            }
            row.put("message", message.getString("message"));
            row.put("posttime", message.getString("posttime"));
            if (me.equals(message.getString("receiver")) && !message.getBooleanValue("read")) {
                row.put("unread", row.getIntValue("unread") + 1);
            }
            byOther.put(other, row);
        }
        List<JSONObject> rows = new ArrayList<>(byOther.values());
        java.util.Collections.reverse(rows);
        rows.sort((a, b) -> b.getString("posttime").compareTo(a.getString("posttime")));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int size = Integer.parseInt(query.getOrDefault("pageSize", "10"));
        JSONObject answer = status("true");
        answer.put("hasnext", page * size < rows.size() ? "1" : "0");
        answer.put("data", rows.subList(Math.min(rows.size(), (page - 1) * size), Math.min(rows.size(), page * size)));
        return answer;
    }

    private static JSONObject status(String status) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", status);
        return answer;
    }
}
