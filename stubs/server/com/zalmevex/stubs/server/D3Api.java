/*
 * STAND-IN (part of the replacement server): the 3D map's server calls. The category menu with its
 * points (the campus's points of each category's kind in data/campus.json) and the introductions of
 * the buildings (data/d3.json, keyed by the building ids of campus.json).
 */
package com.zalmevex.stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;

final class D3Api {

    private D3Api() {
    }

    static void register(HttpServer server) {
        ReplacementServer.route(server, "/map3D_getCategoryAndPoints", ex ->
                ReplacementServer.sendJson(ex, categories(ReplacementServer.params(ex).get("zoneid"))));
        ReplacementServer.route(server, "/map3D_getTransparentPolygonById", ex ->
                ReplacementServer.sendJson(ex, polygon(ReplacementServer.params(ex).get("gid"))));
    }

    /** Every category of the zone, each with the zone's points of its kind; an unknown zone fails. */
    static JSONObject categories(String zoneId) throws IOException {
        JSONObject answer = new JSONObject(true);
        JSONObject zone = ReplacementServer.data("campus").getJSONObject("zones").getJSONObject(String.valueOf(zoneId));
        JSONObject own = ReplacementServer.data("d3").getJSONObject("zones").getJSONObject(String.valueOf(zoneId));
        if (zone == null || own == null) {
            answer.put("status", "false");
            return answer;
        }
        JSONArray categories = new JSONArray();
        for (Object c : own.getJSONArray("categories")) {
            JSONObject category = (JSONObject) ((JSONObject) c).clone();
            Object kind = category.remove("kind");
            JSONArray geometry = new JSONArray();
            for (Object p : zone.getJSONArray("points")) {
                JSONObject point = (JSONObject) p;
                if (kind != null && point.getIntValue("kind") == (Integer) kind) {
                    JSONObject g = new JSONObject(true);
                    g.put("pointid", zoneId + "-" + geometry.size());
                    g.put("name", point.getString("name"));
                    g.put("icon", point.getString("icon"));
                    g.put("coordinate", "[" + point.getDoubleValue("lon") + "," + point.getDoubleValue("lat") + "]");
                    geometry.add(g);
                }
            }
            category.put("geometry", geometry);
            categories.add(category);
        }
        answer.put("status", "true");
        answer.put("points", categories);
        return answer;
    }

    /** A building (by its id) with its introduction, empty when it has none; an unknown id fails. */
    static JSONObject polygon(String gid) throws IOException {
        JSONObject answer = new JSONObject(true);
        answer.put("status", "false");
        JSONObject zones = ReplacementServer.data("campus").getJSONObject("zones");
        for (Map.Entry<String, Object> z : zones.entrySet()) {
            for (Object o : ((JSONObject) z.getValue()).getJSONArray("buildings")) {
                JSONObject building = (JSONObject) o;
                if (building.getString("id").equals(gid)) {
                    JSONObject own = ReplacementServer.data("d3").getJSONObject("zones").getJSONObject(z.getKey());
                    String content = own == null ? null : own.getJSONObject("introductions").getString(gid);
                    answer.put("status", "true");
                    answer.put("gid", gid);
                    answer.put("name", building.getString("name"));
                    answer.put("content", content == null ? "" : content);
                }
            }
        }
        return answer;
    }
}
