/*
 * Full-screen activity showing the shared render scene on a SurfaceView. It takes the process-wide
 * RenderSlot and creates Host(1), then forwards surface size, redraw, destroy and touch events to
 * that host. It marks the host shown in onStart and hidden in onStop. While started, it lends the
 * desk a choose callback that opens the live wallpaper picker for WallPaperEngine. Back first
 * tries to close a panel, and memory trims are passed to the slot.
 */
package com.dravavex.car3dwall;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.Toast;

public final class Viewer extends Activity implements SurfaceHolder.Callback2 {
    private RenderSlot slot;
    private RenderSlot.Host host;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        slot = RenderSlot.get(this);
        // Host is an inner class of RenderSlot, hence slot.new; the wallpaper engine passes 0 or 2
        // instead.
        host = slot.new Host(1);
        FrameLayout layout = new FrameLayout(this);
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        // Returning true consumes every event, so the view keeps receiving the rest of each
        // gesture after the down.
        surface.setOnTouchListener((view, event) -> {
            host.touch(event);
            return true;
        });
        layout.addView(surface);
        setContentView(layout);
        immersive();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // The default back handling runs only when closePanel returns false.
        if (!slot.closePanel()) super.onBackPressed();
    }

    // Opens the live wallpaper picker, falling back to the generic chooser.
    private void choose() {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(this, WallPaperEngine.class));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException error) {
            try {
                startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
            } catch (ActivityNotFoundException | SecurityException chooserError) {
                Toast.makeText(this, "系统未提供壁纸选择器", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void immersive() {
        // API 30 and later hide the bars through WindowInsetsController with swipe-to-reveal;
        // older releases use the deprecated sticky immersive flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        } else {
            @SuppressWarnings("deprecation")
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Reapplied on regaining focus, since the system bars can be shown again while focus is
        // away.
        if (focus) immersive();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        host.resize(holder, width, height);
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        host.redraw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        host.destroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set only between onStart and onStop, so the desk can open the picker only while this
        // activity is started.
        slot.desk.choose = this::choose;
        host.show(true);
    }

    @Override
    public void onStop() {
        slot.desk.choose = null;
        host.show(false);
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        slot.trim(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low memory is mapped to the most severe running trim level.
        slot.trim(TRIM_MEMORY_RUNNING_CRITICAL);
    }
}
