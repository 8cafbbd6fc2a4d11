/*
 * Stands in for the Android system's wallpaper host, the part that attaches a wallpaper engine as
 * the installed wallpaper or as the picker's preview. Robolectric can't attach an engine the
 * system's way, so Engine.isPreview() has nothing to read; this Robolectric shadow of
 * WallpaperService.Engine answers it with what the host asked for. Register it with
 * @Config(shadows = WallpaperHost.class), call preview(engine, true) before onCreate for a preview
 * engine, and drive the engine's callbacks as the system does. Nothing else is shadowed.
 */
package system.wallpaper;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(WallpaperService.Engine.class)
public class WallpaperHost {
    private boolean preview;

    public static void preview(WallpaperService.Engine engine, boolean preview) {
        ((WallpaperHost) Shadow.extract(engine)).preview = preview;
    }

    @Implementation
    protected boolean isPreview() {
        return preview;
    }
}
