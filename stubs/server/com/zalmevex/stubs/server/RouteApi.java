/*
 * STAND-IN (part of the replacement server): the map server's place search (map_search), used by
 * the route planner's start and end screens: the zone's buildings, rooms and points from
 * data/campus.json whose names hold the keyword.
 */
package com.zalmevex.stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

final class RouteApi {

    private RouteApi() {
    }

    static void register(HttpServer server) {
        ReplacementServer.route(server, "/map_search", ex -> {
            Map<String, String> p = ReplacementServer.params(ex);
            ReplacementServer.sendJson(ex, search(p.get("keywords"), p.get("zoneid")));
        });
    }

    /** {"status":"true","result":[{gid, name, type Point|Polygon, content, coordinate "[lon,lat]", parentName}]} */
    static JSONObject search(String keywords, String zoneId) throws java.io.IOException {
        JSONObject answer = new JSONObject(true);
        JSONObject zone = zoneId == null ? null : ReplacementServer.data("campus").getJSONObject("zones").getJSONObject(zoneId);
        if (zone == null || keywords == null || keywords.trim().isEmpty()) {
            answer.put("status", "false");
            answer.put("msg", zone == null ? "no zone " + zoneId : "no keywords");
            return answer;
        }
        String word = keywords.trim().toLowerCase();
        JSONArray result = new JSONArray();
        JSONArray floors = zone.getJSONArray("floors");
        for (Object b : zone.getJSONArray("buildings")) {
            JSONObject building = (JSONObject) b;
            add(result, word, building.getString("id"), building.getString("name"), "Polygon", building.getString("name"),
                    building.getJSONArray("rect"), null);
            for (Object f : floors) {
                JSONObject floor = (JSONObject) f;
                JSONArray rooms = building.getJSONObject("rooms").getJSONArray(floor.getString("key"));
                for (int i = 0; rooms != null && i < rooms.size(); i++) {
                    JSONObject room = rooms.getJSONObject(i);
                    add(result, word, floor.getString("key") + String.format("%02d", room.getIntValue("seq")), room.getString("name"),
                            "Polygon", building.getString("name") + " " + floor.getString("name"), room.getJSONArray("rect"),
                            building.getString("name"));
                }
            }
        }
        for (Object o : zone.getJSONArray("points")) {
            JSONObject point = (JSONObject) o;
            JSONArray at = new JSONArray();
            at.add(point.getDouble("lon"));
            at.add(point.getDouble("lat"));
            add(result, word, null, point.getString("name"), "Point", point.getString("name"), at, null);
        }
        answer.put("status", "true");
        answer.put("result", result);
        return answer;
    }

    /** Adds the place if its name holds the word; a rect's place is its centre. */
    private static void add(JSONArray result, String word, String gid, String name, String type, String content,
                            JSONArray rectOrPoint, String parentName) {
        if (!name.toLowerCase().contains(word)) {
            return;
        }
        double lon = rectOrPoint.size() == 4 ? (rectOrPoint.getDouble(0) + rectOrPoint.getDouble(2)) / 2 : rectOrPoint.getDouble(0);
        double lat = rectOrPoint.size() == 4 ? (rectOrPoint.getDouble(1) + rectOrPoint.getDouble(3)) / 2 : rectOrPoint.getDouble(1);
        JSONObject place = new JSONObject(true);
        place.put("gid", gid);
        place.put("name", name);
        place.put("type", type);
        place.put("content", content);
        place.put("coordinate", "[" + lon + "," + lat + "]");
        place.put("parentName", parentName);
        result.add(place);
    }
}
