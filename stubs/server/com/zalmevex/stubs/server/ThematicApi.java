/*
 * STAND-IN (part of the replacement server): the thematic-map server, zhuantitu/app/*: points of a
 * menu on a floor or a whole zone, a point's detail, a category's columns, the categories (legend)
 * of a menu, and a zone's points grouped by building (from data/campus.json). Every call carries
 * "secret": the DES-encrypted, Base64 request JSON {timestamp, content, userid}, whose content must
 * be md5(<the call's parameters> + key + userid); the key is the setting "requestKey" in
 * data/thematic.json. Icons zhuantitu/icon/<name>.png are solid discs.
 */
package com.zalmevex.stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

final class ThematicApi {

    private ThematicApi() {
    }

    static void register(HttpServer server) {
        // point_list serves the energy maps' themes too
        ReplacementServer.route(server, "/zhuantitu/app/point_list", ex -> {
            Map<String, String> params = ReplacementServer.params(ex);
            if (!EnergyApi.answerPoints(ex, params)) {
                signed(ex, params, "floorid", "mid");
            }
        });
        ReplacementServer.route(server, "/zhuantitu/app/point_detial", ex -> signed(ex, "id"));
        ReplacementServer.route(server, "/zhuantitu/app/clumnDefine_loadByCid", ex -> signed(ex, "id"));
        ReplacementServer.route(server, "/zhuantitu/app/pointCategory_loadByMenuid", ex -> signed(ex, "mid"));
        ReplacementServer.route(server, "/zhuantitu/app/location_loadPoint", ex -> signed(ex, "mid", "zoneid"));
        ReplacementServer.route(server, "/zhuantitu/icon/", ex -> ReplacementServer.send(ex, 200, "image/png", icon(ex.getRequestURI().getPath())));
    }

    /** Checks the secret over the given parameters (in that order), then answers the call. */
    private static void signed(HttpExchange ex, String... signedParams) throws IOException {
        signed(ex, ReplacementServer.params(ex), signedParams);
    }

    private static void signed(HttpExchange ex, Map<String, String> params, String... signedParams) throws IOException {
        JSONObject data = ReplacementServer.data("thematic");
        StringBuilder content = new StringBuilder();
        for (String name : signedParams) {
            content.append(params.get(name));
        }
        if (!verify(params.get("secret"), content.toString(), data.getString("requestKey"))) {
            ReplacementServer.sendJson(ex, fail("签名错误"));
            return;
        }
        String path = ex.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        JSONObject answer;
        switch (call) {
            case "point_list":
                answer = points(data, params.get("floorid"), params.get("mid"));
                break;
            case "point_detial":
                answer = detail(data, params.get("id"));
                break;
            case "clumnDefine_loadByCid":
                JSONObject category = find(data.getJSONArray("categories"), "categoryid", params.get("id"));
                answer = category == null ? fail("没有此类别") : list(category.getJSONArray("columns"));
                break;
            case "pointCategory_loadByMenuid":
                answer = categories(data, params.get("mid"));
                break;
            default:
                answer = byBuilding(data, params.get("mid"), params.get("zoneid"));
        }
        ReplacementServer.sendJson(ex, answer);
    }

    static boolean verify(String secret, String content, String key) {
        if (secret == null) {
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            JSONObject request = JSON.parseObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(secret)), StandardCharsets.UTF_8));
            String expected = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                    .digest((content + key + request.getString("userid")).getBytes(StandardCharsets.UTF_8))));
            return expected.equals(request.getString("content"));
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject points(JSONObject data, String floorid, String mid) {
        if (floorid == null || floorid.length() != 6) {
            return fail("楼层错误");
        }
        // a key ending in "00" means the whole zone (all floors), else the one floor
        boolean zone = floorid.endsWith("00");
        JSONArray out = new JSONArray();
        for (Object o : data.getJSONArray("points")) {
            JSONObject point = (JSONObject) o;
            JSONObject category = find(data.getJSONArray("categories"), "categoryid", point.getString("categoryid"));
            boolean onFloor = zone ? point.getString("floorid").startsWith(floorid.substring(0, 4)) : point.getString("floorid").equals(floorid);
            if (onFloor && category.getString("mid").equals(mid)) {
                out.add(brief(point, category));
            }
        }
        return list(out);
    }

    private static JSONObject brief(JSONObject point, JSONObject category) {
        JSONObject bean = new JSONObject(true);
        bean.put("pointid", point.getLongValue("pointid"));
        bean.put("name", point.getString("name"));
        bean.put("icon", category.getString("icon"));
        bean.put("coordinate", point.getJSONArray("coordinate").toJSONString());
        bean.put("floorid", point.getString("floorid"));
        bean.put("ip", point.getString("ip"));
        bean.put("nvr", point.getString("nvr"));
        return bean;
    }

    private static JSONObject detail(JSONObject data, String id) {
        JSONObject point = find(data.getJSONArray("points"), "pointid", id);
        if (point == null) {
            return fail("没有此点位");
        }
        JSONObject answer = new JSONObject(true);
        answer.put("status", "true");
        answer.putAll(point);
        answer.put("coordinate", point.getJSONArray("coordinate").toJSONString());
        answer.put("editPermissiont", "false");
        answer.put("deletePermission", "false");
        answer.put("images", "");
        return answer;
    }

    private static JSONObject categories(JSONObject data, String mid) {
        JSONArray out = new JSONArray();
        for (Object o : data.getJSONArray("categories")) {
            JSONObject category = (JSONObject) o;
            if (category.getString("mid").equals(mid)) {
                JSONObject bean = new JSONObject(true);
                bean.put("categoryid", category.getLongValue("categoryid"));
                bean.put("name", category.getString("name"));
                bean.put("icon", category.getString("icon"));
                out.add(bean);
            }
        }
        return list(out);
    }

    /** The zone's points of a menu, grouped by the campus building that holds them. */
    private static JSONObject byBuilding(JSONObject data, String mid, String zoneid) throws IOException {
        JSONObject zone = ReplacementServer.data("campus").getJSONObject("zones").getJSONObject(zoneid);
        if (zone == null) {
            return fail("没有此校区");
        }
        Map<Long, JSONObject> groups = new LinkedHashMap<>();
        for (Object o : data.getJSONArray("points")) {
            JSONObject point = (JSONObject) o;
            JSONObject category = find(data.getJSONArray("categories"), "categoryid", point.getString("categoryid"));
            if (!category.getString("mid").equals(mid) || !point.getString("floorid").startsWith(zoneid)) {
                continue;
            }
            JSONArray at = point.getJSONArray("coordinate");
            for (Object b : zone.getJSONArray("buildings")) {
                JSONObject building = (JSONObject) b;
                JSONArray rect = building.getJSONArray("rect");
                if (at.getDoubleValue(0) >= rect.getDoubleValue(0) && at.getDoubleValue(0) <= rect.getDoubleValue(2)
                        && at.getDoubleValue(1) >= rect.getDoubleValue(1) && at.getDoubleValue(1) <= rect.getDoubleValue(3)) {
                    JSONObject group = groups.get(building.getLongValue("id"));
                    if (group == null) {
                        group = new JSONObject(true);
                        group.put("id", building.getLongValue("id"));
                        group.put("name", building.getString("name"));
                        group.put("child", new JSONArray());
                        groups.put(building.getLongValue("id"), group);
                    }
                    group.getJSONArray("child").add(brief(point, category));
                    break;
                }
            }
        }
        return list(new JSONArray(new java.util.ArrayList<Object>(groups.values())));
    }

    private static JSONObject find(JSONArray array, String field, String value) {
        for (Object o : array) {
            if (((JSONObject) o).getString(field).equals(value)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static JSONObject list(JSONArray items) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", "true");
        answer.put("data", items);
        return answer;
    }

    private static JSONObject fail(String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", "false");
        answer.put("msg", message);
        return answer;
    }

    /** A solid disc, its colour from the icon's name. */
    private static byte[] icon(String path) {
        return ReplacementServer.png(40, path.hashCode(), true);
    }
}
