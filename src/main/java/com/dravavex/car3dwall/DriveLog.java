/*
 * Records app diagnostics as JSON entries through a Journal, doing all journal work on one
 * background HandlerThread so that callers on the UI or render thread never touch files. Nothing
 * is set up until the first visible(true). That call queues start(), which opens the journal and
 * logs device and last-exit details, and it installs a crash hook that logs fatal exceptions
 * before passing them on. Visibility decides whether entries are written at once (hidden) or
 * batched for five seconds (visible), and it turns the 30-second memory sampling on and off.
 * frame() gathers per-mode render timing on the calling thread and, every five seconds, hands the
 * finished Stats objects to the log thread as one entry per mode.
 */
package com.dravavex.car3dwall;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class DriveLog {
    private static final String TAG = "DriveLog";
    /**
     * While visible, a batch is committed this many milliseconds after its first entry is queued.
     */
    private static final long FLUSH_MS = 5000;
    /**
     * Period of the repeating memory sample while visible.
     */
    private static final long SAMPLE_MS = 30000;

    private final Context context;
    private final Handler io;
    /**
     * Kept as one instance so io.removeCallbacks(sample) cancels the exact runnable that
     * postDelayed scheduled; a fresh method reference would not match.
     */
    private final Runnable sample = this::sample;
    /**
     * Indexed by frame()'s mode argument: 0 idle, 1 motion, 2 weather. A mode outside 0 to 2
     * throws.
     */
    private final Stats[] frames = {new Stats("idle"), new Stats("motion"), new Stats("weather")};
    private Journal journal;
    /**
     * Volatile because info, error, trim and frame read it on caller threads while visible sets
     * it.
     */
    private volatile boolean enabled;
    /**
     * Read and written only inside tasks on the io thread. running mirrors the last visibility,
     * and queued says a commit is already scheduled.
     */
    private boolean queued, running;
    /**
     * window is the start time of the current five-second stats window, with 0 meaning none is
     * open; lastPresent is the end time of the previous frame.
     */
    private long window, lastPresent;
    /**
     * -1 means there is no previous frame, so the next frame adds no interval.
     */
    private int previousMode = -1;

    DriveLog(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("DriveLog", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        io = new Handler(thread.getLooper());
    }

    void visible(boolean on) {
        if (!enabled) {
            // A hide before the first show does nothing, and the logger stays off.
            if (!on) return;
            enabled = true;
            // Posted before the visibility task below, so the looper runs start() first and the
            // journal exists, or has failed, by the time that task checks it.
            io.post(this::start);
            Thread.UncaughtExceptionHandler chained = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                try {
                    // A crash on the log thread itself cannot wait for its own queue, so it is
                    // passed on without an entry.
                    if (thread != io.getLooper().getThread()) {
                        CountDownLatch done = new CountDownLatch(1);
                        io.post(() -> {
                            fault("FATAL", "app", "uncaught", throwable);
                            done.countDown();
                        });
                        // Give the log thread a short moment to record the crash.
                        try {
                            // The wait is bounded: if the entry is not written within 350 ms, the
                            // crash is passed on anyway.
                            done.await(350, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                        }
                    }
                } finally {
                    // Runs even if logging throws, so the previously installed handler always sees
                    // the crash.
                    chained.uncaughtException(thread, throwable);
                }
            });
        }
        io.post(() -> {
            running = on;
            // journal is null when start() could not create the directory, and visibility is then
            // ignored.
            if (journal == null) return;
            // The journal clock is updated first so that this entry's active_ms already counts the
            // change.
            journal.visible(on, SystemClock.uptimeMillis());
            write("INFO", "app", "visibility", "visible", on);
            // sample() logs one snapshot now and reschedules itself every SAMPLE_MS.
            if (on) sample();
            else {
                // Hiding cancels sampling and the pending batch commit, then writes the batch
                // straight away.
                io.removeCallbacks(sample);
                io.removeCallbacks(commit);
                flush();
            }
        });
    }

    private void start() {
        try {
            // On failure journal stays null and every later write is dropped.
            journal = new Journal(new File(context.getFilesDir(), "diagnostics"));
        } catch (IOException e) {
            return;
        }
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        // The fields after the event name are alternating key and value pairs.
        write("INFO", "app", "startup",
                "version", DriveApi.VERSION, "build", DriveApi.BUILD, "android", Build.VERSION.RELEASE,
                "model", Build.MODEL, "ram_mb", memory.totalMem / (1024 * 1024));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Needs API 30, and asks for at most one record for this package.
            List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 1);
            if (!exits.isEmpty()) {
                ApplicationExitInfo exit = exits.get(0);
                write("INFO", "app", "last_exit", "reason", exit.getReason(), "time_ms", exit.getTimestamp());
            }
        }
    }

    private void sample() {
        memorySnapshot();
        io.postDelayed(sample, SAMPLE_MS);
    }

    private void memorySnapshot() {
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        Runtime runtime = Runtime.getRuntime();
        // The entry level is WARN when the system reports low memory.
        write(memory.lowMemory ? "WARN" : "INFO", "memory", "sample",
                "pss_kb", Debug.getPss(), "java_kb", (runtime.totalMemory() - runtime.freeMemory()) / 1024,
                "native_kb", Debug.getNativeHeapAllocatedSize() / 1024,
                "available_mb", memory.availMem / (1024 * 1024),
                "threshold_mb", memory.threshold / (1024 * 1024), "low", memory.lowMemory);
    }

    /**
     * A field for the same reason as sample: removeCallbacks(commit) must find the scheduled
     * instance.
     */
    private final Runnable commit = this::flush;

    private void flush() {
        // Cleared first so the next visible write schedules a new commit.
        queued = false;
        try {
            // Passes the current active time, which the journal uses to pick the bucket file and
            // to trim old files.
            journal.flush(journal.at(SystemClock.uptimeMillis()));
        } catch (IOException e) {
            Log.w(TAG, "write failed");
        }
    }

    private void write(String level, String module, String event, Object... fields) {
        // Entries are dropped while journal is null, either before start() runs or after it
        // failed.
        Journal store = journal;
        if (store == null) return;
        try {
            store.add(SystemClock.uptimeMillis(), level, module, event, fields);
            // Write through while hidden; otherwise batch entries for a few seconds.
            if (!running) flush();
            else if (!queued) {
                queued = true;
                io.postDelayed(commit, FLUSH_MS);
            }
        } catch (IOException e) {
            Log.w(TAG, "entry failed");
        }
    }

    void info(String module, String event, Object... fields) {
        // Dropped without posting until enabled. The fields array is read later, on the io thread.
        if (enabled) io.post(() -> write("INFO", module, event, fields));
    }

    void trim(int level) {
        if (enabled) io.post(() -> {
            write("WARN", "memory", "trim", "level", level);
            memorySnapshot();
        });
    }

    void error(String module, String event, Throwable e) {
        if (enabled) io.post(() -> fault("ERROR", module, event, e));
    }

    private void fault(String level, String module, String event, Throwable e) {
        // Stops once the text exceeds 1400 characters, so the stack can run past that by one frame
        // line.
        StringBuilder stack = new StringBuilder();
        for (StackTraceElement line : e.getStackTrace()) {
            if (stack.length() > 1400) break;
            stack.append(line.getClassName()).append('.').append(line.getMethodName())
                    .append(':').append(line.getLineNumber()).append('\n');
        }
        String message = e.getMessage();
        // code keeps the message only when the whole message matches, such as the "EGL 0x" plus
        // hex text thrown by EglWindow, or "HTTP " plus three digits. Any other message becomes an
        // empty string.
        write(level, module, event, "type", e.getClass().getSimpleName(), "stack", stack.toString(),
                "code", message != null && message.matches("(EGL 0x[0-9a-f]+|HTTP [0-9]{3})") ? message : "");
    }

    void prepare(Consumer<Journal.Archive> consumer) {
        // consumer runs on the io thread and receives null when there is no journal or archiving
        // failed. enabled is not checked.
        io.post(() -> {
            Journal.Archive archive = null;
            try {
                if (journal != null) archive = journal.archive(SystemClock.uptimeMillis());
            } catch (IOException e) {
                fault("ERROR", "log", "archive", e);
            }
            consumer.accept(archive);
        });
    }

    /**
     * Runs on the caller's thread and touches frames, window and previousMode there; only the
     * finished Stats objects cross to the io thread.
     */
    void frame(long started, long swapStarted, long ended, int mode,
               int width, int height, Desk desk) {
        if (!enabled) return;
        // window 0 means no window is open, so this frame starts one.
        if (window == 0) window = started;
        Stats current = frames[mode];
        // First frame after each mode transition has no previous interval.
        if (mode != 0 && previousMode == mode) {
            current.intervals++;
            current.intervalMs += ended - lastPresent;
        }
        lastPresent = ended;
        previousMode = mode;
        current.count++;
        current.width = width;
        current.height = height;
        current.scene = desk.theme;
        current.night = desk.night;
        current.total += ended - started;
        current.maximum = Math.max(current.maximum, ended - started);
        current.swapMax = Math.max(current.swapMax, ended - swapStarted);
        // For example, a window opened at 1000 closes with the first frame ending at 6000 or
        // later.
        if (ended - window >= 5000) finishFrames();
    }

    void finishFrames() {
        for (int i = 0; i < frames.length; i++) {
            Stats current = frames[i];
            if (current.count == 0) continue;
            // The slot gets a fresh Stats before posting, so the posted task owns the old object
            // and this thread keeps filling the new one.
            frames[i] = new Stats(current.mode);
            // fps has one decimal place: 120 intervals over 4000 ms gives round(300.0) / 10 =
            // 30.0. Any frame over 150 ms makes the entry a WARN.
            io.post(() -> write(current.maximum > 150 ? "WARN" : "INFO", "render", "performance",
                    "mode", current.mode, "frames", current.count,
                    "fps", current.intervalMs > 0
                            ? Math.round(current.intervals * 10_000.0 / current.intervalMs) / 10.0 : null,
                    "avg_frame_ms", current.total / (double) current.count,
                    "max_frame_ms", current.maximum, "swap_max_ms", current.swapMax,
                    "width", current.width, "height", current.height,
                    "scene", current.scene, "night", current.night));
        }
        // Reset so the next frame opens a new window and skips its first interval.
        window = 0;
        previousMode = -1;
    }

    /**
     * Per-mode totals for one window; durations are in the units of frame()'s timestamps.
     */
    private static final class Stats {
        final String mode;
        int count, scene, width, height;
        boolean night;
        long total, maximum, swapMax, intervals, intervalMs;

        Stats(String mode) {
            this.mode = mode;
        }
    }
}
