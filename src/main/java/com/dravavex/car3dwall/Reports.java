/*
 * Tracks how long and how often the scene is shown, persists those counters, and periodically
 * posts them through DriveApi on one background thread. Only the amounts actually delivered are
 * subtracted, so counts gathered during a send survive. It also runs a small page state machine
 * for log upload and update checks. Each request bumps serial, shows a progress page and does its
 * work off the main thread. It then posts results back to the main looper, where a changed serial
 * discards them.
 */
package com.dravavex.car3dwall;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

final class Reports {
    enum Page { NONE, PACKING, CONFIRM, UPLOADING, SENT, FAILED, CHECKING, LATEST, UPDATE, CHECK_FAILED, OPEN_FAILED }

    /**
     * Written together with detail by show(); volatile makes each write visible across threads.
     */
    volatile Page page = Page.NONE;
    String detail = "";

    private final Context context;
    private final Desk desk;
    private final DriveLog log;
    private final Runnable redraw;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService network =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "DriveNetwork"));
    private DriveApi api = new DriveApi();
    // Bumped on every new request so results of superseded requests are dropped.
    private int serial;
    private Journal.Archive archive;
    private DriveApi.Update update;

    private final SharedPreferences stats;
    /**
     * Unsent backlog. It is loaded from preferences and reduced only after a successful send.
     */
    private long seconds;
    private int opens;
    private int wallpapers;
    private int rotations;
    private int settings;
    private int tyres;
    /**
     * Uptime when the current visible span began, or 0 while hidden; visible() treats 0 as not
     * counting.
     */
    private long since;
    /**
     * Uptime of the last report attempt, 0 before any; schedule() spaces attempts from it.
     */
    private long lastTry;
    /**
     * True while a usage request is in flight, so report() reschedules instead of starting a
     * second one.
     */
    private boolean sending;
    private final Runnable idle = this::report;

    Reports(Context context, Desk desk, DriveLog log, Runnable redraw) {
        this.context = context;
        this.desk = desk;
        this.log = log;
        this.redraw = redraw;
        stats = context.getSharedPreferences("usage", Context.MODE_PRIVATE);
        seconds = stats.getLong("duration", 0L);
        opens = stats.getInt("opens", 0);
        wallpapers = stats.getInt("wallpapers", 0);
        rotations = stats.getInt("rotations", 0);
        settings = stats.getInt("settings", 0);
        tyres = stats.getInt("tyres", 0);
    }

    private void save() {
        stats.edit()
                .putLong("duration", seconds)
                .putInt("opens", opens)
                .putInt("wallpapers", wallpapers)
                .putInt("rotations", rotations)
                .putInt("settings", settings)
                .putInt("tyres", tyres)
                .apply();
    }

    /**
     * Adds whole seconds since `since` and restarts the span at now. The sub-second remainder is
     * dropped each call: for example, 2.7 s adds 2 and loses 0.7 s.
     */
    private void accrue() {
        long now = SystemClock.uptimeMillis();
        seconds += (now - since) / 1000L;
        since = now;
    }

    /**
     * kind 1 counts an open and kind 0 a wallpaper show; other values only start timing. A hide
     * while since is already 0 is ignored, so a repeated hide neither double-counts nor saves.
     */
    void visible(boolean visible, int kind) {
        main.removeCallbacks(idle);
        if (visible) {
            since = SystemClock.uptimeMillis();
            if (kind == 1) opens++;
            if (kind == 0) wallpapers++;
            schedule();
        } else if (since != 0L) {
            accrue();
            since = 0L;
            save();
        }
    }

    /**
     * A press cancels the pending report and a release or cancel restarts the wait, so reports go
     * out only after a stretch without touch.
     */
    void touch(int action) {
        if (action == MotionEvent.ACTION_DOWN) main.removeCallbacks(idle);
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) schedule();
    }

    void settings() { settings++; }
    void tyres() { tyres++; }
    void rotation() { rotations++; }

    // Waits at least a minute, and half an hour after the previous attempt.
    private void schedule() {
        main.removeCallbacks(idle);
        // Example: a last try at 1,000,000 ms with now at 1,600,000 gives due 1,200,000 ms, so the
        // post waits 20 minutes. With no prior try, due is 0 and the wait is one minute.
        long due = lastTry == 0L ? 0L : Math.max(0L, lastTry + 1_800_000L - SystemClock.uptimeMillis());
        main.postDelayed(idle, Math.max(60_000L, due));
    }

    private void report() {
        // Deferred while a send is running or desk.open is set, retrying through schedule().
        if (sending || desk.open) {
            schedule();
            return;
        }
        // The current span is folded in and saved first, so the snapshot includes it and is stored
        // even if the send never completes.
        accrue();
        save();
        // Exactly these snapshot amounts are subtracted after success, so increments made while
        // the request runs stay for the next report.
        long durationSent = seconds;
        int opensSent = opens;
        int wallpapersSent = wallpapers;
        int rotationsSent = rotations;
        int settingsSent = settings;
        int tyresSent = tyres;
        // Set before sending, so a failed attempt also waits half an hour before the next one.
        lastTry = SystemClock.uptimeMillis();
        sending = true;
        network.execute(() -> {
            boolean ok;
            try {
                api.usage(durationSent, opensSent, wallpapersSent, rotationsSent,
                        settingsSent, tyresSent);
                ok = true;
            } catch (IOException | JSONException error) {
                log.error("network", "usage_failed", error);
                ok = false;
            }
            boolean delivered = ok;
            main.post(() -> {
                sending = false;
                if (delivered) {
                    seconds -= durationSent;
                    opens -= opensSent;
                    wallpapers -= wallpapersSent;
                    rotations -= rotationsSent;
                    settings -= settingsSent;
                    tyres -= tyresSent;
                    save();
                }
                // Reschedules only while visible; once hidden, the next visible(true) schedules
                // again.
                if (since != 0L) schedule();
            });
        });
    }

    private void show(Page target, String message) {
        detail = message;
        page = target;
        // Bumping desk.revision before redraw lets the panel repaint with the new page and detail.
        desk.revision++;
        redraw.run();
    }

    void dismiss() {
        // Invalidates any outstanding prepare, upload or check callback, so a late result cannot
        // reopen a dismissed panel.
        serial++;
        page = Page.NONE;
        archive = null;
        update = null;
    }

    void prepare() {
        int expected = ++serial;
        show(Page.PACKING, "");
        log.prepare(result -> main.post(() -> {
            if (serial != expected) return;
            archive = result;
            // The size is rounded up to whole KB: 1,025 bytes gives (1025 + 1023) / 1024 = 2.
            if (result == null) show(Page.FAILED, "未能生成日志");
            else show(Page.CONFIRM, "压缩后约 " + ((result.gzip.length + 1023) / 1024) + " KB");
        }));
    }

    private void upload() {
        int expected = ++serial;
        // The archive is taken and the field cleared, so one prepared archive is uploaded at most
        // once.
        Journal.Archive sent = archive;
        archive = null;
        show(Page.UPLOADING, "");
        network.execute(() -> {
            try {
                String reference = api.upload(sent);
                main.post(() -> {
                    if (serial == expected) show(Page.SENT, reference);
                });
            } catch (IOException | JSONException error) {
                log.error("network", "logs_failed", error);
                main.post(() -> {
                    if (serial == expected) show(Page.FAILED, "上传失败，请稍后重试");
                });
            }
        });
    }

    void check() {
        int expected = ++serial;
        show(Page.CHECKING, "");
        network.execute(() -> {
            try {
                DriveApi.Update result = api.check();
                main.post(() -> {
                    if (serial != expected) return;
                    update = result;
                    // A null check result means no newer release and shows LATEST with the
                    // current version. Otherwise the update is kept for action().
                    if (result == null) show(Page.LATEST, DriveApi.VERSION);
                    else show(Page.UPDATE, result.version);
                });
            } catch (IOException | JSONException error) {
                log.error("network", "update_failed", error);
                main.post(() -> {
                    if (serial == expected) show(Page.CHECK_FAILED, "暂时无法检查更新");
                });
            }
        });
    }

    /**
     * Runs the primary button for the current page. CONFIRM uploads, UPDATE opens the download
     * URL, FAILED and CHECK_FAILED retry their step, and every other page dismisses.
     */
    void action() {
        switch (page) {
            case CONFIRM:
                upload();
                break;
            case UPDATE:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(update.url))
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                    // Dismisses only after startActivity succeeds; on failure OPEN_FAILED replaces
                    // the page instead.
                    dismiss();
                } catch (ActivityNotFoundException | SecurityException error) {
                    show(Page.OPEN_FAILED, "无法打开下载页面");
                }
                break;
            case FAILED:
                prepare();
                break;
            case CHECK_FAILED:
                check();
                break;
            default:
                dismiss();
        }
    }
}
