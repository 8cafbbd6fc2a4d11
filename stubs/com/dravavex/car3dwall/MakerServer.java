/*
 * A stand-in for the maker's web service, which DriveApi reaches when carscape.api is its base():
 * a small HTTP server on loopback that answers driveSpm, driveLogs and driveUpdate as the service
 * does. It checks the identity the app sends, keeps running usage totals, unpacks uploaded logs
 * and keeps their lines under the diagnostic ID it hands out, and answers update checks from the
 * latest release it was given. Calls are answered one at a time under the server's lock, so
 * holding that lock keeps a request in flight.
 */
package com.dravavex.car3dwall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class MakerServer {
    private interface Call { JSONObject answer(String type, byte[] body) throws Exception; }

    /**
     * Faults for the failure paths: any status but 200 answers every call with that HTTP status,
     * and a nonzero code answers every call with {"code":code}.
     */
    volatile int status = 200, code;
    /** Uploaded log lines by the diagnostic ID they were given. */
    final Map<String, List<String>> logs = new ConcurrentHashMap<>();
    private final Map<String, Long> totals = new HashMap<>();
    private final HttpServer http;
    private String version, url;
    private int versionCode;

    /** Starts the server on a loopback port, 0 for any free one, and prints its base. */
    public static void main(String[] args) throws IOException {
        System.out.println(start(Integer.parseInt(args[0])).base());
    }

    static MakerServer start(int port) throws IOException {
        return new MakerServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    private MakerServer(HttpServer http) {
        this.http = http;
        http.createContext("/v1/driveSpm", exchange -> serve(exchange, this::usage));
        http.createContext("/v1/driveLogs", exchange -> serve(exchange, this::logs));
        http.createContext("/v1/driveUpdate", exchange -> serve(exchange, this::update));
        http.start();
    }

    String base() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/v1/"; }

    synchronized void release(String version, int versionCode, String url) {
        this.version = version;
        this.versionCode = versionCode;
        this.url = url;
    }

    /** The running total of one usage count, or of duration_sec. */
    synchronized long total(String key) { return totals.getOrDefault(key, 0L); }

    // A request the call can't take, for any reason, is answered with code 1.
    private void serve(HttpExchange exchange, Call call) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes(), reply;
        int answer;
        synchronized (this) {
            answer = "POST".equals(exchange.getRequestMethod()) ? status : 405;
            String json = "{\"code\":" + code + "}";
            if (answer == 200 && code == 0) try {
                json = call.answer(exchange.getRequestHeaders().getFirst("Content-Type"), body).put("code", 0).toString();
            } catch (Exception error) {
                json = "{\"code\":1}";
            }
            reply = json.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer, answer == 200 ? reply.length : -1);
        try (OutputStream out = exchange.getResponseBody()) { if (answer == 200) out.write(reply); }
    }

    private static JSONObject identity(String type, byte[] body) throws IOException, JSONException {
        if (!type.startsWith("application/json")) throw new IOException("content type");
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        for (String key : new String[]{"app", "platform", "package", "version"})
            if (request.getString(key).isEmpty()) throw new IOException("no " + key);
        request.getInt("version_code");
        return request;
    }

    // Every count is read before any is added, so a bad request changes no total.
    private JSONObject usage(String type, byte[] body) throws IOException, JSONException {
        JSONObject request = identity(type, body), counts = request.getJSONObject("counts");
        Map<String, Long> sent = new HashMap<>();
        sent.put("duration_sec", request.getLong("duration_sec"));
        for (Iterator<String> keys = counts.keys(); keys.hasNext(); ) {
            String key = keys.next();
            sent.put(key, counts.getLong(key));
        }
        sent.forEach((key, value) -> totals.merge(key, value, Long::sum));
        return new JSONObject();
    }

    // The body is read as ISO-8859-1 so each byte is one char and the gzip part survives intact.
    private JSONObject logs(String type, byte[] body) throws IOException, JSONException {
        Matcher boundary = Pattern.compile("multipart/form-data; *boundary=(\\S+)").matcher(type);
        if (!boundary.matches()) throw new IOException("content type");
        String[] parts = ("\r\n" + new String(body, StandardCharsets.ISO_8859_1)).split(Pattern.quote("\r\n--" + boundary.group(1)), -1);
        if (!parts[0].isEmpty() || !parts[parts.length - 1].startsWith("--")) throw new IOException("multipart");
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        for (int i = 1; i < parts.length - 1; i++) {
            int end = parts[i].indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(parts[i].substring(0, end));
            if (!name.find()) throw new IOException("part name");
            String value = parts[i].substring(end + 4);
            if (name.group(1).equals("file")) file = value.getBytes(StandardCharsets.ISO_8859_1);
            else fields.put(name.group(1), value);
        }
        for (String key : new String[]{"app", "version", "schema_version", "platform"})
            if (fields.getOrDefault(key, "").isEmpty()) throw new IOException("no " + key);
        Integer.parseInt(fields.get("duration_sec"));
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(file)), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                new JSONObject(line);
                lines.add(line);
            }
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        logs.put(id, lines);
        return new JSONObject().put("data", new JSONObject().put("diagnostic_id", id));
    }

    private JSONObject update(String type, byte[] body) throws IOException, JSONException {
        int caller = identity(type, body).getInt("version_code");
        JSONObject data = new JSONObject().put("has_update", url != null && versionCode > caller);
        if (url != null) data.put("version", version).put("version_code", versionCode).put("download_url", url);
        return new JSONObject().put("data", data);
    }
}
