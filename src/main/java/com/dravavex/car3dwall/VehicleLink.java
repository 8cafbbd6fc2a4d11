/*
 * Merges two vehicle data streams into CarState snapshots for the display consumer. A Poll
 * runnable on a background HandlerThread reads values through its reader and posts them to the
 * main looper. It repeats every second while the reader reports itself available. VehicleFeed
 * delivers JSON messages to receive(), which replaces the bridge object. Every update from either
 * side publishes the latest bridge, local values, status and timestamp together.
 */
package com.dravavex.car3dwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class VehicleLink {
    private final Context context;
    private final Consumer<CarState> display;
    private final DriveLog log;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Handler worker;
    private final VehicleFeed feed;

    /**
     * The current Poll; replaced on start, nulled on stop, and compared by identity in posted
     * results.
     */
    private Poll poll;
    private JSONObject bridge = new JSONObject();
    private Map<String, Number> local = Collections.emptyMap();
    private String status = "检测中";
    /**
     * Wall-clock milliseconds of the last nonempty read, or 0 when none.
     */
    private long last;
    private boolean wallpaper;

    VehicleLink(Context context, Consumer<CarState> display, DriveLog log) {
        this.context = context;
        this.log = log;
        prefs = context.getSharedPreferences("drive", Context.MODE_PRIVATE);
        this.display = display;
        feed = new VehicleFeed(context, this::receive);
        HandlerThread thread = new HandlerThread("Han-BYD", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    void start() {
        poll = new Poll();
        worker.post(poll);
        feed.start();
    }

    void stop() {
        // Removing callbacks drops only a queued run. A run already in progress finishes, but its
        // main-thread post sees poll changed and publishes nothing.
        worker.removeCallbacks(poll);
        poll = null;
        local = Collections.emptyMap();
        status = "检测中";
        last = 0L;
        feed.stop();
    }

    void refresh() {
        // The new Poll builds a fresh reader on its first run.
        stop();
        start();
    }

    void wallpaper(boolean open) {
        wallpaper = open;
        requestIfNeeded();
    }

    // Asks for access once, and only while running as the wallpaper.
    private void requestIfNeeded() {
        // Needs the bridge to report canRequest. The flag is persisted before asking, so a refused
        // or ignored request is not repeated.
        if (wallpaper && bridge.optBoolean("canRequest")
                && !prefs.getBoolean("requested", false)) {
            authorize();
        }
    }

    void authorize() {
        // A manual call also sets the flag, which stops the automatic request in requestIfNeeded
        // from firing later.
        prefs.edit().putBoolean("requested", true).apply();
        feed.authorize();
    }

    void receive(String message) {
        try {
            bridge = new JSONObject(message);
        } catch (JSONException error) {
            // An unparseable message resets bridge to empty rather than keeping stale values.
            bridge = new JSONObject();
        }
        display.accept(new CarState(bridge, local, status, last));
        requestIfNeeded();
    }

    private final class Poll implements Runnable {
        private BydReader reader;
        private long lastLog;

        @Override
        public void run() {
            // Created lazily on the worker thread, on the first run.
            if (reader == null) reader = new BydReader(context);
            long started = SystemClock.uptimeMillis();
            Map<String, Number> values = reader.read();
            long elapsed = SystemClock.uptimeMillis() - started;
            // Logs timing at most every 30 s; the first run always logs because lastLog starts at
            // 0.
            if (lastLog == 0L || started - lastLog >= 30_000L) {
                log.info("vehicle", "native_read", "ms", elapsed, "fields", values.size());
                lastLog = started;
            }
            String readerStatus = reader.status(values.size());
            main.post(() -> {
                // A stopped or replaced poll must not publish or reschedule.
                if (poll != this) return;
                local = values;
                status = readerStatus;
                last = values.isEmpty() ? 0L : System.currentTimeMillis();
                display.accept(new CarState(bridge, local, status, last));
                // Continues polling only while the reader is available; otherwise this is the last
                // read until start() runs again.
                if (reader.available()) worker.postDelayed(this, 1_000L);
            });
        }
    }
}
