/*
 * STAND-IN (part of the replacement server): the map server's campus search. Keyword search over the
 * zone's buildings, rooms and points (data/campus.json) and its offices, the parent departments, their
 * sub-departments and each office's details (data/search.json). An office lies in a room of the map: its
 * gid, address and coordinate come from that room; one without a room has no details yet (status false). A building's content is its introduction (data/d3.json).
 */
package com.zalmevex.stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;

final class SearchApi {

    private SearchApi() {
    }

    static void register(HttpServer server) {
        ReplacementServer.route(server, "/map_search", ex -> {
            Map<String, String> p = ReplacementServer.params(ex);
            ReplacementServer.sendJson(ex, search(p.get("zoneid"), p.getOrDefault("keywords", "")));
        });
        ReplacementServer.route(server, "/map_getParentDepartments", ex -> {
            JSONObject zone = zone(ReplacementServer.params(ex).get("zoneid"));
            ReplacementServer.sendJson(ex, zone == null ? status(false) : status(true).fluentPut("data", zone.getJSONArray("departments")));
        });
        ReplacementServer.route(server, "/map_getDepartmentsByPid", ex -> ReplacementServer.sendJson(ex, departments(ReplacementServer.params(ex).get("oid"))));
        ReplacementServer.route(server, "/map_getDepartmentById", ex -> {
            JSONObject office = office(ReplacementServer.params(ex).get("oid"));
            ReplacementServer.sendJson(ex, office == null ? status(false) : office);
        });
    }

    private static JSONObject status(boolean ok) {
        return new JSONObject(true).fluentPut("status", String.valueOf(ok));
    }

    private static JSONObject zone(String zoneId) throws IOException {
        return zoneId == null ? null : ReplacementServer.data("search").getJSONObject("zones").getJSONObject(zoneId);
    }

    /** The places and offices of the zone whose name holds the keyword (any case); none for a blank keyword. */
    static JSONObject search(String zoneId, String keyword) throws IOException {
        JSONObject campus = zoneId == null ? null : ReplacementServer.data("campus").getJSONObject("zones").getJSONObject(zoneId);
        JSONObject zone = zone(zoneId);
        if (campus == null) {
            return status(false);
        }
        String k = keyword.trim().toLowerCase();
        JSONArray result = new JSONArray();
        if (!k.isEmpty()) {
            for (Object b : campus.getJSONArray("buildings")) {
                JSONObject building = (JSONObject) b;
                if (matches(building.getString("name"), k)) {
                    result.add(hit(building.getString("id"), building.getString("name"), "Polygon",
                            D3Api.polygon(building.getString("id")).getString("content"),
                            centre(building.getJSONArray("rect")), null));
                }
                for (Object f : campus.getJSONArray("floors")) {
                    JSONObject floor = (JSONObject) f;
                    JSONArray rooms = building.getJSONObject("rooms").getJSONArray(floor.getString("key"));
                    for (int i = 0; rooms != null && i < rooms.size(); i++) {
                        JSONObject room = rooms.getJSONObject(i);
                        if (matches(room.getString("name"), k)) {
                            result.add(hit(roomId(floor, room), room.getString("name"), "Polygon",
                                    address(building, floor, room), centre(room.getJSONArray("rect")), building.getString("name")));
                        }
                    }
                }
            }
            JSONArray points = campus.getJSONArray("points");
            for (int i = 0; i < points.size(); i++) {
                JSONObject point = points.getJSONObject(i);
                if (matches(point.getString("name"), k)) {
                    result.add(hit("P" + (i + 1), point.getString("name"), "Point", point.getString("name"),
                            "[" + point.getString("lon") + "," + point.getString("lat") + "]", null));
                }
            }
            for (Object o : zone == null ? new JSONArray() : zone.getJSONArray("organizations")) {
                JSONObject org = (JSONObject) o;
                if (matches(org.getString("name"), k) && org.containsKey("room")) {
                    JSONObject office = office(org.getString("organizationid"));
                    JSONObject hit = hit(office.getString("gid"), office.getString("name"), "Dept", office.getString("content"),
                            office.getString("coordinate"), parentName(zone, org.getString("pid")));
                    hit.put("organizationBean", office);
                    result.add(hit);
                }
            }
        }
        return status(true).fluentPut("result", result);
    }

    private static boolean matches(String name, String keyword) {
        return name != null && name.toLowerCase().contains(keyword);
    }

    private static JSONObject hit(String gid, String name, String type, String content, String coordinate, String parentName) {
        JSONObject hit = new JSONObject(true);
        hit.put("gid", gid);
        hit.put("name", name);
        hit.put("type", type);
        hit.put("content", content);
        hit.put("coordinate", coordinate);
        hit.put("parentName", parentName);
        return hit;
    }

    private static String parentName(JSONObject zone, String pid) {
        for (Object d : zone.getJSONArray("departments")) {
            if (((JSONObject) d).getString("pid").equals(pid)) {
                return ((JSONObject) d).getString("parentDeptname");
            }
        }
        return null;
    }

    /** The sub-departments (offices) under parent department {@code pid}, in any zone. */
    static JSONObject departments(String pid) throws IOException {
        JSONArray depts = new JSONArray();
        for (Object z : ReplacementServer.data("search").getJSONObject("zones").values()) {
            for (Object o : ((JSONObject) z).getJSONArray("organizations")) {
                JSONObject org = (JSONObject) o;
                if (org.getString("pid").equals(pid)) {
                    depts.add(new JSONObject(true).fluentPut("organizationid", org.getString("organizationid")).fluentPut("name", org.getString("name")));
                }
            }
        }
        return status(true).fluentPut("depts", depts);
    }

    /** Office {@code oid} with the gid, address and coordinate of its room, or null (also for one without a room). */
    static JSONObject office(String oid) throws IOException {
        JSONObject zones = ReplacementServer.data("search").getJSONObject("zones");
        for (String zoneId : zones.keySet()) {
            for (Object o : zones.getJSONObject(zoneId).getJSONArray("organizations")) {
                JSONObject org = (JSONObject) o;
                if (org.getString("organizationid").equals(oid)) {
                    if (!org.containsKey("room")) {
                        return null;
                    }
                    JSONObject office = status(true);
                    office.put("organizationid", oid);
                    office.put("name", org.getString("name"));
                    office.put("telephone", org.getString("telephone"));
                    office.put("website", org.getString("website"));
                    office.put("content", org.getString("content"));
                    office.put("swfpath", "");
                    office.put("images", new JSONArray());
                    locate(office, ReplacementServer.data("campus").getJSONObject("zones").getJSONObject(zoneId), org.getString("room"));
                    return office;
                }
            }
        }
        return null;
    }

    private static void locate(JSONObject office, JSONObject campus, String roomId) throws IOException {
        for (Object b : campus.getJSONArray("buildings")) {
            JSONObject building = (JSONObject) b;
            for (Object f : campus.getJSONArray("floors")) {
                JSONObject floor = (JSONObject) f;
                JSONArray rooms = building.getJSONObject("rooms").getJSONArray(floor.getString("key"));
                for (int i = 0; rooms != null && i < rooms.size(); i++) {
                    if (roomId(floor, rooms.getJSONObject(i)).equals(roomId)) {
                        office.put("gid", roomId);
                        office.put("to2dPolygonid", roomId);
                        office.put("address", address(building, floor, rooms.getJSONObject(i)));
                        office.put("coordinate", centre(rooms.getJSONObject(i).getJSONArray("rect")));
                        return;
                    }
                }
            }
        }
        throw new IOException("no room " + roomId);
    }

    /** A room's id on the map: its floor key and two digits (as MapApi writes it). */
    private static String roomId(JSONObject floor, JSONObject room) {
        return floor.getString("key") + String.format("%02d", room.getIntValue("seq"));
    }

    private static String address(JSONObject building, JSONObject floor, JSONObject room) {
        return building.getString("name") + " " + floor.getString("name") + " " + room.getString("name");
    }

    /** "[lon,lat]" of a rect's centre. */
    private static String centre(JSONArray rect) {
        return "[" + (rect.getDoubleValue(0) + rect.getDoubleValue(2)) / 2 + "," + (rect.getDoubleValue(1) + rect.getDoubleValue(3)) / 2 + "]";
    }
}
