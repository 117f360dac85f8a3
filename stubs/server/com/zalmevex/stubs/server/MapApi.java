/*
 * STAND-IN (part of the replacement server): the map server. Builds the map data files (the format
 * MapData.formatData reads: see there), their info lists, the map config, the zipped road network,
 * marker icons and base map tiles from the campus's buildings, floors, rooms, roads and points in
 * data/campus.json. Any managerKey and skey are accepted.
 */
package com.zalmevex.stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


final class MapApi {

    private MapApi() {
    }

    static void register(HttpServer server) {
        ReplacementServer.route(server, "/appMap_getMapData", ex -> {
            Map<String, String> p = ReplacementServer.params(ex);
            String keys = p.get("dataKeys");
            if ("getData".equals(p.get("action"))) {
                ReplacementServer.send(ex, 200, "application/octet-stream", mapData(keys));
            } else {
                ReplacementServer.send(ex, 200, "application/json; charset=utf-8", info(keys).toJSONString().getBytes(StandardCharsets.UTF_8));
            }
        });
        ReplacementServer.route(server, "/map_getMapConfig", ex -> ReplacementServer.sendJson(ex, config(ReplacementServer.params(ex).get("zoneid"))));
        ReplacementServer.route(server, "/map_getGuidRoadVersion", ex -> {
            JSONObject version = new JSONObject();
            version.put("version", zone(ReplacementServer.params(ex).get("zoneid")).getJSONObject("guide").getLongValue("version"));
            ReplacementServer.sendJson(ex, version);
        });
        ReplacementServer.route(server, "/map_getGuidRoad", ex -> ReplacementServer.send(ex, 200, "application/zip", roadZip(ReplacementServer.params(ex).get("zoneid"))));
        // a marker icon: a solid disc, its colour from the name
        ReplacementServer.route(server, "/mapicon/", ex -> ReplacementServer.send(ex, 200, "image/png",
                ReplacementServer.png(48, ex.getRequestURI().getPath().hashCode(), true)));
        // a base map tile, data/<zone>/mobile/<level>/<x>/<y>.jpg: a light green square
        ReplacementServer.route(server, "/data/", ex -> ReplacementServer.send(ex, 200, "image/jpeg",
                ReplacementServer.png(256, 0xdcecd2, false)));
    }

    private static JSONObject zone(String zoneId) throws IOException {
        JSONObject zone = ReplacementServer.data("campus").getJSONObject("zones").getJSONObject(zoneId);
        if (zone == null) {
            throw new IOException("no zone " + zoneId);
        }
        return zone;
    }

    private static long version() throws IOException {
        return ReplacementServer.data("campus").getLongValue("version");
    }

    /** The info list of "ALL,zone" (the group of its floors), "ALL,zone,floor" or "ALL,zone,3D" (data). */
    static JSONArray info(String dataKeys) throws IOException {
        String[] k = dataKeys.split(",");
        JSONObject zone = zone(k[1]);
        JSONArray answer = new JSONArray();
        if (k.length == 2) {
            JSONObject group = entry("group", zone.getString("name"), dataKeys);
            List<String> subKeys = new ArrayList<>();
            answer.add(group);
            for (Object f : zone.getJSONArray("floors")) {
                JSONObject floor = (JSONObject) f;
                String key = "ALL," + k[1] + "," + floor.getString("key");
                subKeys.add(key);
                answer.add(dataEntry(floor.getString("name"), key));
            }
            group.put("subKeys", String.join(";", subKeys));
        } else {
            answer.add(dataEntry(floorName(zone, k[2]), dataKeys));
        }
        return answer;
    }

    private static String floorName(JSONObject zone, String floorKey) throws IOException {
        for (Object f : zone.getJSONArray("floors")) {
            if (((JSONObject) f).getString("key").equals(floorKey)) {
                return ((JSONObject) f).getString("name");
            }
        }
        if ("3D".equals(floorKey)) {
            return "3D";
        }
        throw new IOException("no floor " + floorKey);
    }

    private static JSONObject entry(String type, String name, String key) {
        JSONObject entry = new JSONObject(true);
        entry.put("type", type);
        entry.put("name", name);
        entry.put("key", key);
        return entry;
    }

    private static JSONObject dataEntry(String name, String key) throws IOException {
        JSONObject entry = entry("data", name, key);
        entry.put("length", mapData(key).length);
        entry.put("version", version());
        return entry;
    }

    static JSONObject config(String zoneId) throws IOException {
        JSONObject zone = zone(zoneId);
        JSONArray b = zone.getJSONArray("bound");
        JSONObject config = new JSONObject(true);
        config.put("status", true);
        config.put("name", zone.getString("name"));
        config.put("leftbottomlon", b.getDouble(0));
        config.put("leftbottomlat", b.getDouble(1));
        config.put("righttoplon", b.getDouble(2));
        config.put("righttoplat", b.getDouble(3));
        config.put("minzoom", zone.getIntValue("minzoom"));
        config.put("maxzoom", zone.getIntValue("maxzoom"));
        config.put("defaultzoom", zone.getIntValue("defaultzoom"));
        config.put("maxresolution", (b.getDouble(2) - b.getDouble(0)) / 512);
        config.put("layername", zoneId);
        config.put("baselayername", zoneId);
        config.put("centerlon", (b.getDouble(0) + b.getDouble(2)) / 2);
        config.put("centerlat", (b.getDouble(1) + b.getDouble(3)) / 2);
        return config;
    }

    // ----- the map data file

    private static final class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Out put(int size, java.util.function.Consumer<ByteBuffer> writer) {
            ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
            writer.accept(b);
            bytes.write(b.array(), 0, size);
            return this;
        }

        Out block(byte[] block) {
            put(4, b -> b.putInt(block.length));
            bytes.write(block, 0, block.length);
            return this;
        }
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    /** lon, lat pairs of doubles: the rect's corners, or the line's points */
    private static byte[] points(JSONArray rectOrLine) {
        double[] p;
        if (rectOrLine.get(0) instanceof JSONArray) {
            p = new double[rectOrLine.size() * 2];
            for (int i = 0; i < rectOrLine.size(); i++) {
                p[i * 2] = rectOrLine.getJSONArray(i).getDouble(0);
                p[i * 2 + 1] = rectOrLine.getJSONArray(i).getDouble(1);
            }
        } else {
            double x0 = rectOrLine.getDouble(0), y0 = rectOrLine.getDouble(1), x1 = rectOrLine.getDouble(2), y1 = rectOrLine.getDouble(3);
            p = new double[]{x0, y0, x1, y0, x1, y1, x0, y1};
        }
        ByteBuffer b = ByteBuffer.allocate(p.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (double v : p) {
            b.putDouble(v);
        }
        return b.array();
    }

    private static byte[] utf8(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    private static void record(Out out, long id, float height, float width, byte[] color, byte[] points, String name, byte[] other) {
        out.put(16, b -> b.putLong(id).putFloat(height).putFloat(width));
        out.block(color).block(points).block(utf8(name)).block(other);
    }

    /**
     * The data of a floor: lines the roads (layer 'B'), polygons the ground (layer 'A') and the
     * floor's rooms (layer 'C', marked 'c' as clickable rooms, ids floor key and two digits),
     * models the buildings, points the campus's points (kind, icon path under the root); of "3D":
     * the buildings as polygons, their id as a long.
     */
    static byte[] mapData(String dataKeys) throws IOException {
        String[] k = dataKeys.split(",");
        if (k.length < 3) {
            throw new IOException("not a data key: " + dataKeys);
        }
        JSONObject zone = zone(k[1]);
        String floor = k[2];
        floorName(zone, floor);
        JSONArray bound = zone.getJSONArray("bound");
        double side = Math.max(bound.getDouble(2) - bound.getDouble(0), bound.getDouble(3) - bound.getDouble(1));
        Out out = new Out();
        out.bytes.write('B');
        out.bytes.write('M');
        out.bytes.write('A');
        out.bytes.write('P');
        long version = version();
        out.put(8, b -> b.putLong(version));
        out.put(64, b -> b.putDouble(bound.getDouble(0)).putDouble(bound.getDouble(1))
                .putDouble(bound.getDouble(0) + side).putDouble(bound.getDouble(1) + side)
                .putDouble(bound.getDouble(0)).putDouble(bound.getDouble(1))
                .putDouble(bound.getDouble(2)).putDouble(bound.getDouble(3)));
        JSONArray buildings = zone.getJSONArray("buildings");
        if ("3D".equals(floor)) {
            out.put(4, b -> b.putInt(0));
            out.put(4, b -> b.putInt(buildings.size()));
            for (Object o : buildings) {
                JSONObject building = (JSONObject) o;
                byte[] id = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(building.getLongValue("id")).array();
                record(out, building.getLongValue("id"), building.getFloatValue("height"), 0, ints(0xffd9d0c1, 0xffb0a590),
                        points(building.getJSONArray("rect")), building.getString("name"), id);
            }
            out.put(8, b -> b.putInt(0).putInt(0));
            return out.bytes.toByteArray();
        }
        JSONArray roads = zone.getJSONArray("roads");
        out.put(4, b -> b.putInt(roads.size()));
        for (Object o : roads) {
            JSONObject road = (JSONObject) o;
            record(out, 0, 0, road.getFloatValue("width"), ints(0xffffffff, 0), points(road.getJSONArray("line")),
                    road.getString("name"), new byte[]{'B'});
        }
        List<JSONObject> rooms = new ArrayList<>();
        for (Object o : buildings) {
            JSONArray floorRooms = ((JSONObject) o).getJSONObject("rooms").getJSONArray(floor);
            for (int i = 0; floorRooms != null && i < floorRooms.size(); i++) {
                rooms.add(floorRooms.getJSONObject(i));
            }
        }
        out.put(4, b -> b.putInt(1 + rooms.size()));
        record(out, 0, 0, 0, ints(0xffe6f2dc, 0xffc0d8b0), points(bound), null, new byte[]{'A'});
        for (JSONObject room : rooms) {
            long id = Long.parseLong(floor + String.format("%02d", room.getIntValue("seq")));
            record(out, id, 0, 0, ints(0xfff5e6c8, 0xff999999, 0xffffcc66, 0xff996600), points(room.getJSONArray("rect")),
                    room.getString("name"), new byte[]{'C', 'c'});
        }
        out.put(4, b -> b.putInt(buildings.size()));
        for (Object o : buildings) {
            JSONObject building = (JSONObject) o;
            record(out, building.getLongValue("id"), building.getFloatValue("height"), 0, ints(0xffd9d0c1, 0xffb0a590),
                    points(building.getJSONArray("rect")), building.getString("name"), new byte[0]);
        }
        JSONArray points = zone.getJSONArray("points");
        out.put(4, b -> b.putInt(points.size()));
        for (Object o : points) {
            JSONObject point = (JSONObject) o;
            byte[] icon = utf8(point.getString("icon"));
            byte[] other = ByteBuffer.allocate(8 + icon.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(point.getIntValue("kind")).putInt(icon.length).put(icon).array();
            byte[] lonlat = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putDouble(point.getDoubleValue("lon")).putDouble(point.getDoubleValue("lat")).array();
            record(out, 0, 0, 0, new byte[0], lonlat, point.getString("name"), other);
        }
        return out.bytes.toByteArray();
    }

    /** version.txt and road.json (MapGuidRoadGroup's format; nodes keyed "ALL,zone,floor"). */
    static byte[] roadZip(String zoneId) throws IOException {
        JSONObject guide = zone(zoneId).getJSONObject("guide");
        JSONArray nodes = new JSONArray();
        for (Object o : guide.getJSONArray("nodes")) {
            JSONObject node = (JSONObject) ((JSONObject) o).clone();
            node.put("key", "ALL," + zoneId + "," + node.remove("floor"));
            nodes.add(node);
        }
        JSONObject road = new JSONObject(true);
        road.put("nodes", nodes);
        road.put("edges", guide.getJSONArray("edges"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write((guide.getLongValue("version") + "\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("road.json"));
            zip.write(road.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
