/*
 * STAND-IN: the location server (LocationServlet) that the fingerprint managers, their auto-update
 * and RJLocation talk to. Fingerprints and AP positions are in data/location.json; the files the app
 * downloads are built from them in the formats the app reads (beacon index: a Java-serialized
 * HashMap<String,int[]>; beacon and Wi-Fi group files and the Wi-Fi index: as
 * BluetoothPointManagerGroup, WifiPointManagerGroup and WifiLocationManager read them). Every
 * download and the AP answer start with an 8-byte little-endian length. Uploaded files are kept in
 * memory for the server's life and served instead of the built ones.
 */
package com.zalmevex.stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

final class LocationApi {

    /** A file the server hands out: its bytes, its version (ms) and the beacon ids or AP MACs it holds. */
    private static final class Stored {
        byte[] bytes;
        long version;
        TreeSet<Long> ids = new TreeSet<>();
    }

    /** Uploaded files by "type/name". */
    private static final Map<String, Stored> UPLOADS = new HashMap<>();

    private LocationApi() {
    }

    static void register(HttpServer server) {
        ReplacementServer.route(server, "/LocationService/servlet/LocationServlet", LocationApi::handle);
    }

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = ReplacementServer.params(ex);
        String action = String.valueOf(params.get("Action"));
        String type = "wifi".equals(params.get("DataType")) ? "wifi" : "beacon";
        String name = params.get("FileName");
        if ("wifi".equals(type) && "index".equals(name)) {
            name = "wifigroupInfo";
        }
        switch (action) {
            case "check":
                check(ex, type, JSON.parseObject(params.get("VersionInfo")));
                break;
            case "download":
                Stored file = files(type).get(name);
                byte[] body = file == null ? new byte[0] : withLength(file.bytes);
                ReplacementServer.send(ex, 200, "application/octet-stream", body);
                break;
            case "upload":
                upload(ex, type, name);
                break;
            case "ap":
                JSONObject device = ReplacementServer.data("location").getJSONObject("ap")
                        .getJSONObject(String.valueOf(params.get("Usermac")).toLowerCase());
                JSONObject answer = new JSONObject();
                if (device == null) {
                    answer.put("status", "failed");
                    answer.put("error", "-2");
                } else {
                    answer.put("status", "sucessful");
                    answer.put("key", device.getString("key"));
                    answer.put("longitude", device.getString("lon"));
                    answer.put("latitude", device.getString("lat"));
                    answer.put("time", String.valueOf(System.currentTimeMillis()));
                }
                ReplacementServer.send(ex, 200, "application/octet-stream",
                        withLength(answer.toJSONString().getBytes(StandardCharsets.UTF_8)));
                break;
            default:
                ReplacementServer.send(ex, 400, "text/plain", ("unknown Action " + action).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers the names among the posted ones ({name: version}) whose server copy is newer, joined by ';'. */
    private static void check(HttpExchange ex, String type, JSONObject posted) throws IOException {
        Map<String, Stored> files = files(type);
        StringBuilder outdated = new StringBuilder();
        if (posted != null) {
            for (String name : posted.keySet()) {
                Stored file = files.get(name);
                if (file != null && file.version > Long.parseLong(posted.getString(name))) {
                    outdated.append(outdated.length() == 0 ? "" : ";").append(name);
                }
            }
        }
        ReplacementServer.send(ex, 200, "text/plain; charset=utf-8", outdated.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void upload(HttpExchange ex, String type, String name) throws IOException {
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        byte[] body = ReplacementServer.readAll(ex.getRequestBody());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = at < 0 ? null : "--" + contentType.substring(at + 9);
        int start = boundary == null || !text.startsWith(boundary) ? -1 : text.indexOf("\r\n\r\n");
        int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary + "--", start + 4);
        if (name == null || end < 0) {
            ReplacementServer.send(ex, 400, "text/plain", "malformed multipart body".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Stored file = new Stored();
        file.bytes = java.util.Arrays.copyOfRange(body, start + 4, end);
        file.version = System.currentTimeMillis();
        file.ids = idsOf(type, file.bytes);
        synchronized (UPLOADS) {
            UPLOADS.put(type + "/" + name, file);
        }
        ReplacementServer.send(ex, 200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
    }

    /** The files of a type: a group file per key built from the data, uploads over them, then the index. */
    private static Map<String, Stored> files(String type) throws IOException {
        JSONObject groups = ReplacementServer.data("location").getJSONObject(type);
        Map<String, Stored> files = new TreeMap<>();
        for (String key : groups.keySet()) {
            JSONObject group = groups.getJSONObject(key);
            Stored file = new Stored();
            file.version = group.getLongValue("version");
            file.bytes = "wifi".equals(type) ? wifiGroup(key, group) : beaconGroup(key, group);
            file.ids = idsOf(type, file.bytes);
            files.put(key, file);
        }
        synchronized (UPLOADS) {
            for (Map.Entry<String, Stored> upload : UPLOADS.entrySet()) {
                if (upload.getKey().startsWith(type + "/")) {
                    files.put(upload.getKey().substring(type.length() + 1), upload.getValue());
                }
            }
        }
        Stored index = new Stored();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if ("wifi".equals(type)) {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(files.size());
            for (Map.Entry<String, Stored> file : files.entrySet()) {
                out.writeUTF(file.getKey());
                out.writeInt(file.getValue().ids.size());
                for (long mac : file.getValue().ids) {
                    out.writeLong(mac);
                }
                index.version = Math.max(index.version, file.getValue().version);
            }
        } else {
            HashMap<String, int[]> labels = new HashMap<>();
            for (Map.Entry<String, Stored> file : files.entrySet()) {
                labels.put(file.getKey(), file.getValue().ids.stream().mapToInt(Long::intValue).toArray());
                index.version = Math.max(index.version, file.getValue().version);
            }
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(labels);
            out.close();
        }
        index.bytes = bytes.toByteArray();
        files.put("wifi".equals(type) ? "wifigroupInfo" : "index", index);
        return files;
    }

    /** Beacon group file: UTF key; label count, ids; point count, per point lon, lat, count, (id, rssi)... */
    private static byte[] beaconGroup(String key, JSONObject group) throws IOException {
        TreeSet<Integer> label = new TreeSet<>();
        for (Object p : group.getJSONArray("points")) {
            for (String beacon : ((JSONObject) p).getJSONObject("beacons").keySet()) {
                label.add(beaconId(beacon));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(key);
        out.writeInt(label.size());
        for (int id : label) {
            out.writeInt(id);
        }
        out.writeInt(group.getJSONArray("points").size());
        for (Object p : group.getJSONArray("points")) {
            JSONObject point = (JSONObject) p;
            out.writeDouble(point.getDoubleValue("lon"));
            out.writeDouble(point.getDoubleValue("lat"));
            JSONObject beacons = point.getJSONObject("beacons");
            out.writeInt(beacons.size());
            for (String beacon : beacons.keySet()) {
                out.writeInt(beaconId(beacon));
                out.writeInt(beacons.getIntValue(beacon));
            }
        }
        return bytes.toByteArray();
    }

    /** Wi-Fi group file: UTF key; point count, per point lon, lat, count, prints (MAC << 16 | level & 0xffff)... */
    private static byte[] wifiGroup(String key, JSONObject group) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(key);
        out.writeInt(group.getJSONArray("points").size());
        for (Object p : group.getJSONArray("points")) {
            JSONObject point = (JSONObject) p;
            out.writeDouble(point.getDoubleValue("lon"));
            out.writeDouble(point.getDoubleValue("lat"));
            JSONObject aps = point.getJSONObject("aps");
            out.writeInt(aps.size());
            for (String bssid : aps.keySet()) {
                out.writeLong((Long.parseLong(bssid.replace(":", ""), 16) << 16) | (aps.getIntValue(bssid) & 0xffff));
            }
        }
        return bytes.toByteArray();
    }

    /** "major:minor" as the app numbers beacons: major << 16 | minor. */
    private static int beaconId(String beacon) {
        String[] parts = beacon.split(":");
        return (Integer.parseInt(parts[0]) << 16) | Integer.parseInt(parts[1]);
    }

    /** The beacon ids (the label) or the AP MACs a group file holds; nothing for a file that isn't one. */
    private static TreeSet<Long> idsOf(String type, byte[] groupFile) {
        TreeSet<Long> ids = new TreeSet<>();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(groupFile));
            in.readUTF();
            if ("wifi".equals(type)) {
                for (int i = in.readInt(); i > 0; i--) {
                    in.readDouble();
                    in.readDouble();
                    for (int j = in.readInt(); j > 0; j--) {
                        ids.add(in.readLong() >>> 16);
                    }
                }
            } else {
                for (int i = in.readInt(); i > 0; i--) {
                    ids.add((long) in.readInt());
                }
            }
        } catch (IOException e) {
            ids.clear();
        }
        return ids;
    }

    private static byte[] withLength(byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(payload.length).put(payload).array();
    }
}
