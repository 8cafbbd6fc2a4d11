/*
 * Sends JSON and multipart POSTs through a Transport and enforces that each reply carries "code"
 * 0. The default Transport is the static post() over HttpURLConnection; another can be injected
 * through the constructor. upload() wraps a gzip archive in multipart form data and returns a
 * validated diagnostic ID. usage() reports counts, and check() returns an Update or null.
 */
package com.dravavex.car3dwall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Uploads diagnostics, reports usage counts and checks for updates. */
final class DriveApi {
    /**
     * Receives a path relative to the service base plus a content type and raw body, and returns
     * the parsed reply.
     */
    interface Transport { JSONObject post(String path, String contentType, byte[] body) throws IOException, JSONException; }
    static final String VERSION = "0.1.2", DISPLAY_NAME = "CarScape";
    static final int BUILD = 3; private static final String BASE = System.getProperty("carscape.api", "https://api.carscape.example/v1/"), APP = "DriveScape";
    /**
     * Redirects are not followed and the body is streamed with a fixed length. Non-2xx statuses
     * throw, and the reply is read fully into memory before JSON parsing.
     */
    private static JSONObject post(String path, String type, byte[] body) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        try {
            c.setConnectTimeout(6000); c.setReadTimeout(12000); c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", type);
            c.setRequestProperty("User-Agent", DISPLAY_NAME + "/" + VERSION);
            c.setDoOutput(true); c.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = c.getOutputStream()) { os.write(body); }
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            try (InputStream is = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[4096]; int n;
                // The 64 KiB cap is checked before each write; with 63 KiB already read, a
                // 4096-byte chunk throws.
                while ((n = is.read(buf)) != -1) { if (out.size() + n > 64 * 1024) throw new IOException("response size"); out.write(buf, 0, n); }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally { c.disconnect(); }
    }
    private final Transport transport;

    /**
     * Uses the real network transport.
     */
    DriveApi() { this(DriveApi::post); }
    DriveApi(Transport transport) { this.transport = transport; }

    /**
     * Any nonzero code throws IOException; a reply with no "code" makes getInt throw
     * JSONException.
     */
    private JSONObject request(String path, String type, byte[] body) throws IOException, JSONException {
        JSONObject value = transport.post(path, type, body);
        if (value.getInt("code") != 0) throw new IOException("request rejected");
        return value;
    }

    static final class Update { final String version, url; Update(String version, String url) { this.version=version; this.url=url; } }
    /**
     * The boundary joins APP with a random UUID. Text fields are listed as name/value pairs, and
     * the head ends with the file part's headers. The gzip bytes go between head and tail in one
     * array sized to fit all three.
     */
    String upload(Journal.Archive archive) throws IOException, JSONException {
        String boundary = APP + UUID.randomUUID(); StringBuilder h = new StringBuilder();
        String[] fields = {"app", APP, "version", VERSION, "schema_version", "1", "platform", "android", "duration_sec", Integer.toString(archive.seconds)};
        for (int i = 0; i < fields.length; i += 2) h.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        byte[] head = h.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"logs.jsonl.gz\"\r\nContent-Type: application/gzip\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[head.length + archive.gzip.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(archive.gzip, 0, body, head.length, archive.gzip.length);
        System.arraycopy(tail, 0, body, body.length - tail.length, tail.length);
        // The ID must be 4 to 32 characters of letters, digits, underscore or hyphen, otherwise
        // the upload counts as failed.
        String id = request("driveLogs", "multipart/form-data; boundary=" + boundary, body).getJSONObject("data").getString("diagnostic_id");
        if (!id.matches("[a-zA-Z0-9_-]{4,32}")) throw new IOException("invalid diagnostic ID");
        return id;
    }

    private static JSONObject identity() throws JSONException {
        return new JSONObject().put("app", APP).put("platform", "android").put("package", "com.dravavex.car3dwall").put("version", VERSION).put("version_code", BUILD);
    }
    private JSONObject json(String path, JSONObject body) throws IOException, JSONException { return request(path, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8)); }
    /**
     * The reply is discarded; only request()'s code check can raise an error.
     */
    void usage(long duration,int opens,int wallpapers,int rotations,int settings,int tyres) throws IOException, JSONException { json("driveSpm", identity().put("duration_sec", duration).put("counts", new JSONObject().put("opens", opens).put("wallpapers", wallpapers).put("rotations", rotations).put("settings", settings).put("tyres", tyres))); }

    /**
     * Returns null when there is no update or the server's version_code is not above BUILD, e.g.
     * 3. Otherwise the version string must match the pattern and the URL must be https with a
     * nonempty host.
     */
    Update check() throws IOException, JSONException {
        JSONObject d = json("driveUpdate", identity()).getJSONObject("data");
        if (!d.getBoolean("has_update") || d.getInt("version_code") <= BUILD) return null;
        String version = d.getString("version"), url = d.getString("download_url"); URL u = new URL(url);
        if (!version.matches("[0-9][0-9A-Za-z.-]{0,19}") || !"https".equals(u.getProtocol()) || u.getHost().isEmpty()) throw new IOException("invalid release");
        return new Update(version, url);
    }
}
