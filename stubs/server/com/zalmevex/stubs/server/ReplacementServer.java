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
}
