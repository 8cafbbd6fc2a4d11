/*
 * Live wallpaper service whose engines each wrap a Host from the shared RenderSlot. They forward
 * surface, visibility and touch callbacks to that host. Preview engines use Host(2) and the
 * installed wallpaper uses Host(0). Memory trims reach the same slot that Viewer uses.
 */
package com.dravavex.car3dwall;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public final class WallPaperEngine extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new Engine() {
            private RenderSlot.Host host;

            @Override
            public void onCreate(SurfaceHolder holder) {
                super.onCreate(holder);
                host = RenderSlot.get(WallPaperEngine.this)
                        .new Host(isPreview() ? 2 : 0);
                // Touch events are delivered to host.touch. onOffsetsChanged is never called, so
                // home-screen scrolling does not reach the host.
                setTouchEventsEnabled(true);
                setOffsetNotificationsEnabled(false);
            }

            @Override
            public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                host.resize(holder, width, height);
            }

            @Override
            public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
                host.redraw();
            }

            @Override
            public void onVisibilityChanged(boolean visible) {
                host.show(visible);
            }

            @Override
            public void onTouchEvent(MotionEvent event) {
                host.touch(event);
            }

            @Override
            public void onSurfaceDestroyed(SurfaceHolder holder) {
                host.destroy();
            }

            @Override
            public void onDestroy() {
                // Hides the host before teardown even if no final onVisibilityChanged(false)
                // arrived.
                host.show(false);
                super.onDestroy();
            }
        };
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        RenderSlot.get(this).trim(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low memory is passed on as the most severe running trim level.
        RenderSlot.get(this).trim(TRIM_MEMORY_RUNNING_CRITICAL);
    }
}
