/*
 * STAND-IN: the replacement for the campus servers the app talks to (login, notices, update, map data,
 * posts, location files...). JDK's built-in HttpServer on a loopback port; its data in plain JSON files
 * under stubs/server/data/. The app reaches it only through its settings (string resources such as
 * base_url), never through an address written in the code.
 */
package com.zalmevex.stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ReplacementServer {

    /** The port the app's settings (res/values/settings.xml) point at. */
    public static final int PORT = 18080;
    /** Where the data files lie (the working directory of Maven's test run is the project's root). */
    public static final File DATA_DIR = new File("stubs/server/data");

    private static HttpServer server;

    private ReplacementServer() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        AppApi.register(server);
        LocationApi.register(server);
        MapApi.register(server);
        D3Api.register(server);
        PanelsApi.register(server);
        SocialApi.register(server);
        SearchApi.register(server);
        EnergyApi.register(server);
        ThematicApi.register(server);
        server.start();
    }

    /** Reads data file {@code name}.json; each call reads it anew, so what a handler stores shows at once. */
    public static synchronized JSONObject data(String name) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(new File(DATA_DIR, name + ".json").toPath()),
                StandardCharsets.UTF_8));
    }

    /** The query string's and (for POST) the url-encoded form's parameters. */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), out);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(ex.getRequestMethod()) && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), out);
        }
        return out;
    }

    private static void parse(String raw, Map<String, String> out) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    public static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJson(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8));
    }

    /** Registers {@code handler} at {@code path}; an exception in it answers 500 with its message. */
    public static void route(HttpServer server, String path, HttpHandler handler) {
        server.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
    }

    /**
     * A plain PNG of one colour ({@code rgb}): a square, or a disc on a clear ground. Written by hand (zlib and
     * CRC), not with java.awt, whose native start-up must not run in a test sandbox's server thread.
     */
    public static byte[] png(int size, int rgb, boolean disc) {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        float centre = (size - 1) / 2f;
        for (int y = 0; y < size; y++) {
            rows.write(0);
            for (int x = 0; x < size; x++) {
                boolean inside = !disc || (x - centre) * (x - centre) + (y - centre) * (y - centre) <= size * size / 4f;
                rows.write(rgb >> 16 & 0xff);
                rows.write(rgb >> 8 & 0xff);
                rows.write(rgb & 0xff);
                rows.write(inside ? 0xff : 0);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (java.util.zip.DeflaterOutputStream out = new java.util.zip.DeflaterOutputStream(compressed)) {
            out.write(rows.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(0x89);
        file.writeBytes("PNG\r\n\u001a\n".getBytes(StandardCharsets.ISO_8859_1));
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 6);
        chunk(file, "IHDR", header.array());
        chunk(file, "IDAT", compressed.toByteArray());
        chunk(file, "IEND", new byte[0]);
        return file.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream file, String type, byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(data);
        file.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        file.writeBytes(type.getBytes(StandardCharsets.ISO_8859_1));
        file.writeBytes(data);
        file.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
