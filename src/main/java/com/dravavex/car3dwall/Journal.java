/*
 * Stores log entries as JSON lines in numbered files under one directory, kept on disk across
 * runs. Each entry carries the wall-clock time and active_ms, the total time spent visible;
 * visible() and at() maintain that clock, and the constructor resumes it from the newest file.
 * Entries collect in a batch until flush(), which groups files into five-minute buckets of active
 * time. flush() starts a new part when the bucket changes or the part reaches 256 KiB, and deletes
 * the oldest parts beyond two hours or 5 MiB. archive() returns the last two hours of entries
 * gzipped, and DriveLog calls all of this only from its io thread.
 */
package com.dravavex.car3dwall;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class Journal {
    /**
     * BUCKET and RETAIN are milliseconds of active time, and LIMIT is bytes.
     */
    static final long BUCKET = 5 * 60_000L;
    static final long LIMIT = 5 * 1024 * 1024L;
    static final long RETAIN = 2 * 60 * 60_000L;

    private final File dir;
    private final Deque<File> parts = new ArrayDeque<>();
    private final StringBuilder batch = new StringBuilder();
    /**
     * begin is the uptime when the current visible span started, or -1 while hidden; bytes is the
     * on-disk total of parts.
     */
    private long partNumber, bytes, begin = -1, elapsed;

    Journal(File dir) throws IOException {
        this.dir = dir;
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("log directory");
        // Names are a 12-digit bucket, a dash and a 15-digit part number, all zero-padded, so
        // sorting by name orders parts by bucket and then by part.
        File[] found = dir.listFiles((folder, name) -> name.endsWith(".jsonl"));
        if (found == null) throw new IOException("log listing");
        Arrays.sort(found);
        for (File file : found) {
            parts.add(file);
            bytes += file.length();
        }
        if (!parts.isEmpty()) {
            String name = parts.getLast().getName();
            // Skips the 12 bucket digits and the dash; numbering continues after the newest part.
            partNumber = Long.parseLong(name.substring(13, name.indexOf('.'))) + 1;
            try (BufferedReader reader = reader(parts.getLast())) {
                String line;
                // The last parseable line wins and restores the active clock; malformed lines are
                // skipped.
                while ((line = reader.readLine()) != null) {
                    try {
                        JSONObject entry = new JSONObject(line);
                        elapsed = entry.getLong("active_ms");
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
    }

    private static BufferedReader reader(File file) throws IOException {
        // Always decode as UTF-8, independent of the platform default charset.
        return new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8));
    }

    void visible(boolean on, long now) {
        // A repeated show keeps the original start, and a repeated hide adds nothing.
        if (on && begin < 0) begin = now;
        if (!on && begin >= 0) {
            elapsed += now - begin;
            begin = -1;
        }
    }

    long at(long now) {
        // For example, elapsed 60000, begin 1000 and now 4000 give 63000.
        return elapsed + (begin >= 0 ? now - begin : 0);
    }

    void add(long now, String level, String module, String event, Object... details) throws IOException {
        long active = at(now);
        try {
            JSONObject data = new JSONObject();
            for (int i = 0; i < details.length; i += 2)
                data.put((String) details[i], details[i + 1]);
            JSONObject entry = new JSONObject()
                    .put("time", Instant.now().toString())
                    .put("active_ms", active)
                    .put("level", level)
                    .put("module", module)
                    .put("event", event)
                    .put("data", data);
            batch.append(entry).append('\n');
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Large batches and every non-INFO entry are written out at once.
        if (batch.length() >= 8192 || !"INFO".equals(level)) flush(active);
    }

    void flush(long active) throws IOException {
        // An empty batch writes nothing, so no empty part file is created.
        if (batch.length() == 0) return;
        byte[] bytes = batch.toString().getBytes(StandardCharsets.UTF_8);
        batch.setLength(0);
        // For example, active 7,500,000 ms falls in bucket 25, giving the prefix 000000000025-.
        long bucket = active / BUCKET;
        String prefix = String.format(Locale.ROOT, "%012d-", bucket);
        while (!parts.isEmpty()) {
            File oldest = parts.getFirst();
            // The oldest part is kept only if it is fewer than 24 buckets older than the current
            // one and the new bytes fit under LIMIT; otherwise it is deleted and the check
            // repeats. With bucket 25, a part from bucket 1 or older is deleted.
            if (bucket - Long.parseLong(oldest.getName().substring(0, 12)) < RETAIN / BUCKET
                    && this.bytes + bytes.length <= LIMIT) break;
            long size = oldest.length();
            if (!oldest.delete()) throw new IOException("log trim");
            parts.removeFirst();
            this.bytes -= size;
        }
        File target = parts.peekLast();
        // A new part is started when none exists, when the bucket changed, or when the newest part
        // reached 256 KiB.
        if (target == null || !target.getName().startsWith(prefix) || target.length() >= 256 * 1024) {
            target = new File(dir, prefix + String.format(Locale.ROOT, "%015d.jsonl", partNumber++));
            parts.add(target);
        }
        try (FileOutputStream output = new FileOutputStream(target, true)) {
            output.write(bytes);
        }
        // The appended size is added so the next trim sees the real total.
        this.bytes += bytes.length;
    }

    Archive archive(long now) throws IOException {
        long active = at(now);
        // Pending entries are written first so the archive includes them.
        flush(active);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        long first = active;
        try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
            for (File file : parts) {
                try (BufferedReader reader = reader(file)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        try {
                            long at = new JSONObject(line).getLong("active_ms");
                            // Only entries from the last RETAIN of active time are kept, and
                            // malformed lines are dropped.
                            if (at < active - RETAIN) continue;
                            first = Math.min(first, at);
                        } catch (JSONException ignored) {
                            continue;
                        }
                        gzip.write(line.getBytes(StandardCharsets.UTF_8));
                        gzip.write('\n');
                    }
                }
            }
        }
        // seconds spans from the oldest kept entry to now: first 3,000 and active 63,000 give 60.
        // With no entries kept it is 0.
        return new Archive(buffer.toByteArray(), (int) ((active - first) / 1000));
    }

    static final class Archive {
        final byte[] gzip;
        final int seconds;

        Archive(byte[] gzip, int seconds) {
            this.gzip = gzip;
            this.seconds = seconds;
        }
    }
}
