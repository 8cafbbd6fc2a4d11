/*
 * Renders one of four views (a glyph-atlas clock, four tyre readings, a settings panel with
 * subpages, or an agreement notice) into a single ARGB bitmap, uploads it to one GL texture and
 * draws it as one blended quad. draw() picks the view from the shared Desk model while holding its
 * lock, and redraws the bitmap only when the view, the Desk revision, the viewer flag or the
 * viewport changed. It then computes the quad's placement and opacity. All private helpers draw
 * through the shared Paint `ink` and the current `canvas`, so each one resets any shader, style,
 * shadow, typeface or cap it changes. plate() is a separate static helper that builds a
 * number-plate bitmap without touching GL.
 */
package com.dravavex.car3dwall;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.text.format.DateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

/** Draws the clock, tyre readings, settings panel and notice into a bitmap and composites it with GL. */
final class Hud {
  /**
   * A character's position here selects both its cell in the clock atlas and its advance in WIDTH,
   * so the two must keep the same order and length (26).
   */
  private static final String GLYPHS = "0123456789ADEFHIMNORSTUW:/";
  private static final int WHITE = 0xfff8fbff;
  /**
   * Advance widths in atlas pixels, one per GLYPHS entry; line() adds 20 px of spacing and
   * multiplies by the size factor.
   */
  private static final int[] WIDTH = {62, 26, 61, 61, 68, 61, 62, 61, 62, 62, 84, 76, 61, 60, 75, 2, 94, 76, 86, 71, 67, 76, 75, 115, 21, 34};
  /**
   * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday is 0; every letter used here exists in GLYPHS.
   */
  private static final String[] DOW = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
  private static final Typeface LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);
  private static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);

  private final GL.Program glProgram;
  private final Desk desk;
  private final Bitmap glyph;
  /**
   * Lazily decoded scene thumbnails, indexed by candidate + 3 at night, giving three scenes for
   * each of day and night.
   */
  private final Bitmap[] previews = new Bitmap[6];
  private final int texture;
  private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final AssetManager assets;

  /**
   * Reused across redraws and reallocated only when the required size changes.
   */
  private Bitmap layer;
  private Canvas canvas;
  /**
   * The -1 values never match a real revision or mode, so the first draw() always renders the
   * bitmap.
   */
  private int revision = -1;
  private int mode = -1;
  private boolean viewer;
  private int viewW, viewH;
  /**
   * Set by palette() and read by the panel and notice drawing, so they are valid only after
   * palette() has run for the current redraw.
   */
  private int primary, onPrimary, foreground, muted, accent, track, selected;

  /**
   * Creates a GL program and texture, so it needs a current GL context, just as draw() and close()
   * do.
   */
  Hud(AssetManager assets, Desk desk) throws IOException {
    this.desk = desk;
    this.assets = assets;
    glProgram = new GL.Program(assets, "hud", "hud");
    texture = GL.texture(false);
    glyph = Assets.image(assets.open("clock.png"));
  }

  /**
   * Frees the GL objects and every bitmap; the Hud must not be drawn after this.
   */
  void close() {
    glProgram.close();
    GLES30.glDeleteTextures(1, new int[] {texture}, 0);
    glyph.recycle();
    for (Bitmap bitmap : previews) if (bitmap != null) bitmap.recycle();
    if (layer != null) layer.recycle();
  }

  /** Renders the eight plate characters onto the green plate, or returns the blank plate. */
  static Bitmap plate(AssetManager assets, String plate) throws IOException {
    // An empty plate skips letter composition and returns the blank plate asset as it is.
    if (plate.isEmpty()) return Assets.image(assets.open("plate.png"));
    Bitmap source = Assets.image(assets.open("green.png"));
    Bitmap letters = Assets.image(assets.open("letters.png"));
    // A mutable ARGB copy is needed for the Canvas, and the decoded source is recycled right after
    // copying.
    Bitmap out = source.copy(Bitmap.Config.ARGB_8888, true);
    source.recycle();
    Canvas canvas = new Canvas(out);
    final int[] CENTER = {38, 91, 183, 235, 287, 339, 391, 443};
    for (int i = 0; i < 8; i++) {
      // The letters atlas is 8 cells of 128x200 per row. Example: 'A' sits at index 31, giving
      // cell 7*128 = 896 and row 3*200 = 600. The plate must have at least eight characters.
      int index = Desk.LETTERS.indexOf(plate.charAt(i)), cell = index % 8 * 128, row = index / 8 * 200;
      int x = CENTER[i] * 2;
      // Each character is stretched into a 128x200 box centred on x. For the third slot, x = 366,
      // so it spans 302..430, from y 40 to 240.
      canvas.drawBitmap(letters, new Rect(cell, row, cell + 128, row + 200), new Rect(x - 64, 40, x + 64, 240), null);
    }
    letters.recycle();
    return out;
  }

  void draw(int width, int height, boolean viewer, boolean labels) {
    // The desk lock is held for the whole render, so no model field can change between choosing
    // the mode and drawing it.
    synchronized (desk) {
      // Checked in priority order: notice (3) until the user agrees, panel (1) while it is
      // revealed or open, tyres (2) while the tyre labels show, and the clock (0) otherwise.
      int next = !desk.agreed ? 3 : desk.reveal > 0 || desk.open ? 1 : labels ? 2 : 0;
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture);
      // The texture is only redrawn when the mode, the model revision or the viewport changed.
      if (mode != next || revision != desk.revision || this.viewer != viewer || viewW != width || viewH != height) {
        viewW = width;
        viewH = height;
        mode = next;
        revision = desk.revision;
        this.viewer = viewer;
        // Scales the 1080x720 tyre design to the viewport, capped at 1.5. Example: a 2560x1440
        // view gives min(2.37, 2) = 2, capped to 1.5, so the layer is 1620x1080.
        float guideScale = mode == 2 ? Math.min(1.5f, Math.min(width / 1080f, height / 720f)) : 1f;
        // Panel and notice sizes are 1.5x their 420x560 and 592x328 design sizes, because they are
        // drawn after canvas.scale(1.5). The clock grows from 395 to 520 tall when the guide cue
        // is shown.
        int w = mode == 3 ? 888 : mode == 1 ? 630 : mode == 2 ? Math.round(1080 * guideScale) : 530;
        int h = mode == 3 ? 492 : mode == 1 ? 840 : mode == 2 ? Math.round(720 * guideScale) : desk.guide ? 520 : 395;
        if (layer == null || layer.getWidth() != w || layer.getHeight() != h) {
          if (layer != null) layer.recycle();
          layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        // The reused layer still holds the previous frame, so it is cleared to transparent first.
        layer.eraseColor(0);
        // A fresh Canvas starts with an identity matrix, so scales from earlier redraws never
        // accumulate.
        canvas = new Canvas(layer);
        ink.setColorFilter(null);
        if (mode == 1 || mode == 3) palette();
        if (mode == 0) clock();
        else if (mode == 3) { canvas.scale(1.5f, 1.5f); notice(); }
        else if (mode == 1) { canvas.scale(1.5f, 1.5f); panel(); }
        else { canvas.scale(guideScale, guideScale); tyres(); }
        // Uploads into the texture bound above, replacing its previous contents and size.
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, layer, 0);
      }

      float scale, x, y, alpha;
      if (mode == 0) {
        // Clock size maps onto the design height of 124. The slack moves the quad up and left by 6
        // layer pixels, matching the 6 px start of the pen in line().
        scale = Desk.clockSize(width, height) / 124f;
        float slack = 6 * scale;
        x = width * .05f - slack;
        y = Desk.clockTop(height) - slack;
        alpha = 1;
      } else if (mode == 1) {
        // Divided by 1.5 because the layer was already rendered at 1.5x, so panelScale applies to
        // design units.
        scale = desk.panelScale(width, height, viewer) / 1.5f;
        // Slides in from 120 scaled pixels to the left as reveal goes from 0 to 1, and fades in
        // with it. At reveal 0.5 the panel is shifted 60*scale left and drawn at half opacity.
        x = desk.left(width, height, viewer) - 120 * scale * (1 - desk.reveal);
        y = Desk.panelTop(width, height, viewer);
        alpha = desk.reveal;
      } else if (mode == 3) {
        scale = Desk.noticeScale(width, height, viewer) / 1.5f;
        x = (width - layer.getWidth() * scale) * .5f;
        y = (height - layer.getHeight() * scale) * .5f;
        alpha = 1;
      } else {
        // Fits the whole layer into the viewport, then applies the Orbit factor. The quad is
        // centred horizontally, and its vertical centre sits at the tyreCenter fraction of the
        // height.
        scale = Math.min(width / (float) layer.getWidth(), height / (float) layer.getHeight()) * Orbit.tyreScale(viewer, width, height);
        x = (width - layer.getWidth() * scale) * .5f;
        y = height * Orbit.tyreCenter(viewer, width, height) - layer.getHeight() * scale * .5f;
        alpha = 1;
      }

      glProgram.use();
      GLES30.glEnable(GLES30.GL_BLEND);
      // This blend function expects colours premultiplied by alpha.
      GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
      if (mode == 3) {
        // Full-screen pass with negative opacity behind the notice.
        GLES30.glUniform4f(glProgram.location("rect"), 0, 0, 1, 1);
        glProgram.scalar("opacity", -1);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
      }
      // The rect is given as viewport fractions: origin x/width and y/height, then the scaled size
      // over the viewport size.
      GLES30.glUniform4f(glProgram.location("rect"), x / width, y / height,
              layer.getWidth() * scale / width, layer.getHeight() * scale / height);
      glProgram.scalar("opacity", alpha);
      GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
      GLES30.glDisable(GLES30.GL_BLEND);
    }
  }

  /**
   * Draws atlas glyphs left to right and returns the final pen position. Example at size 1: '1' is
   * drawn at 6 and the pen moves to 6 + 26 + 20 = 52; '2' is drawn at 52 and the pen ends at 133.
   */
  private float line(String value, float y, float size) {
    float pen = 6;
    for (int i = 0; i < value.length(); i++) {
      // The glyph atlas holds 12 cells of 128px per row.
      int index = GLYPHS.indexOf(value.charAt(i));
      // Example: ':' has index 24, so it is taken from sx = 0, sy = 256, the first cell of the
      // third atlas row.
      int sx = index % 12 * 128, sy = index / 12 * 128;
      canvas.drawBitmap(glyph, new Rect(sx, sy, sx + 128, sy + 128),
              new RectF(pen, y, pen + 128 * size, y + 128 * size), ink);
      pen += (WIDTH[index] + 20) * size;
    }
    return pen;
  }

  private void clock() {
    Calendar calendar = Calendar.getInstance();
    // Zero-based with Sunday first, used for both DOW and the Chinese weekday character.
    int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
    // White on theme 0 or at night, dark navy otherwise.
    int accentColor = desk.theme == 0 || desk.night ? WHITE : 0xff1e344e;
    ink.setColor(accentColor);
    // Tints the atlas glyphs with the clock colour.
    ink.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN));
    // The shadow applies to the glyphs and the weekday text, and is cleared before the guide cue
    // is drawn.
    ink.setShadowLayer(5, 0, 2, 0x44051224);
    String time = String.format(Locale.US, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    line(time, 2, 1.12f);
    // The returned right edge places the Chinese weekday just after the English abbreviation.
    float rightEdge = line(DOW[weekday], 150, .9f);
    // Calendar months are zero-based, hence + 1; neither month nor day is padded, e.g. "3/7".
    line((calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH), 274, .88f);
    // Drops the SRC_IN tint so text() draws with its own colour.
    ink.setColorFilter(null);
    text("周" + "日一二三四五六".charAt(weekday), rightEdge + 2, 178, 38, accentColor, Paint.Align.LEFT);
    ink.clearShadowLayer();
    // The cue is a triangle pointer (y 409..427) above a rounded hint box (y 426..508), which is
    // why the guide layer is 520 tall.
    if (desk.guide) {
      Path cue = new Path();
      cue.moveTo(45, 427);
      cue.lineTo(63, 409);
      cue.lineTo(81, 427);
      cue.close();
      ink.setColor(0xf0182a42);
      canvas.drawPath(cue, ink);
      box(6, 426, 456, 82, 25, 0xf0182a42);
      center("双击时间，打开设置", 234, 467, 41, WHITE);
    }
  }

  /**
   * Wheels are laid out 2x2: indices 0 and 1 on the top rule at y 206, 2 and 3 at y 535, even
   * indices on the left (x 103) and odd on the right (x 674).
   */
  private void tyres() {
    ink.setShadowLayer(4, 0, 1, 0x70122338);
    for (int i = 0; i < 4; i++) {
      float pressure = desk.state.pressure[i], temperature = desk.state.temperature[i];
      // A NaN pressure hides the whole wheel; a NaN temperature only hides the temperature text.
      if (Float.isNaN(pressure)) continue;
      int top = i < 2 ? 206 : 535;
      int left = i % 2 == 0 ? 103 : 674;
      int color = desk.night || desk.theme == 0 ? WHITE : 0xff112441;
      ink.setColor(color);
      // The rule is drawn at 192/255 alpha, and setColor below restores full opacity for the text.
      ink.setAlpha(192);
      ink.setStrokeWidth(1.4f);
      canvas.drawLine(left, top, left + 303, top, ink);
      // The text baseline sits 21 px above the rule.
      top -= 21;
      ink.setColor(color);
      ink.setTextAlign(Paint.Align.LEFT);
      ink.setTypeface(LIGHT);
      ink.setTextSize(61);
      String number = String.format(Locale.US, "%.1f", pressure);
      canvas.drawText(number, left + 12, top, ink);
      // The unit starts 10 px after the measured width of the number, so it follows numbers of any
      // length.
      float unitX = left + 12 + ink.measureText(number) + 10;
      ink.setTypeface(Typeface.DEFAULT);
      ink.setTextSize(20);
      canvas.drawText("bar", unitX, top, ink);
      if (!Float.isNaN(temperature)) {
        ink.setTextAlign(Paint.Align.RIGHT);
        ink.setTextSize(34);
        canvas.drawText(Math.round(temperature) + "°C", left + 290, top, ink);
      }
    }
    ink.setTypeface(Typeface.DEFAULT);
    ink.clearShadowLayer();
  }

  /**
   * Colour, size and alignment stay set on the shared ink until the next change.
   */
  private void text(String value, float x, float y, float size, int color, Paint.Align align) {
    ink.setColor(color);
    ink.setTextSize(size);
    ink.setTextAlign(align);
    // Centres the text vertically on y.
    canvas.drawText(value, x, y - (ink.ascent() + ink.descent()) * .5f, ink);
  }

  private void center(String value, float x, float y, float size, int color) {
    text(value, x, y, size, color, Paint.Align.CENTER);
  }

  private void box(float x, float y, float width, float height, float radius, int color) {
    ink.setColor(color);
    canvas.drawRoundRect(x, y, x + width, y + height, radius, radius, ink);
  }

  /**
   * A segmented control: a 266 px track at x 126 split evenly. With three options each is 88.7 px
   * wide, so active option 2 gets a highlight at x 129 + 177.3 = 306.3, inset by 3 px on each
   * side.
   */
  private void segments(String label, int y, int active, String... values) {
    text(label, 28, y, 17, foreground, Paint.Align.LEFT);
    box(126, y - 23, 266, 46, 16, track);
    float width = 266f / values.length;
    ink.setShadowLayer(4, 0, 1, 0x20142944);
    box(129 + active * width, y - 20, width - 6, 40, 13, selected);
    ink.clearShadowLayer();
    for (int i = 0; i < values.length; i++) {
      ink.setTypeface(i == active ? MEDIUM : Typeface.DEFAULT);
      center(values[i], 126 + (i + .5f) * width, y, 16, i == active ? accent : muted);
    }
    ink.setTypeface(Typeface.DEFAULT);
  }

  private void scene(int candidate, int y, boolean menu) {
    int index = candidate + (desk.night ? 3 : 0);
    Bitmap image = previews[index];
    // Thumbnails are decoded once at 1/8 resolution and cached. An IOException becomes an
    // IllegalStateException, so a missing asset fails the draw.
    if (image == null) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 8;
      try (InputStream stream = assets.open(Desk.image(candidate, desk.night))) {
        image = previews[index] = BitmapFactory.decodeStream(stream, null, options);
      } catch (IOException error) {
        throw new IllegalStateException(error);
      }
    }
    // Dropdown rows (menu) are narrower and inset inside the dropdown box.
    float x = menu ? 137 : 126, width = menu ? 244 : 266;
    Path path = new Path();
    path.addRoundRect(new RectF(x, y - 23, x + width, y + 23), 14, 14, Path.Direction.CW);
    // save/restore bound the rounded clip to this card only.
    canvas.save();
    canvas.clipPath(path);
    int sample = image.getHeight() / 2;
    // Crops a 68 px band around the thumbnail's vertical middle and stretches it into the 46 px
    // tall card.
    canvas.drawBitmap(image, new Rect(0, sample - 34, image.getWidth(), sample + 34),
            new RectF(x, y - 23, x + width, y + 23), ink);
    ink.setShader(new LinearGradient(x, y, x + width, y,
            new int[]{0xb109172c, 0x160c1c33, 0x78091930}, new float[]{0, .59f, 1}, Shader.TileMode.CLAMP));
    // Because a shader is set, the gradient supplies the colours and the opaque white only sets
    // the paint's alpha.
    box(x, y - 23, width, 46, 14, WHITE);
    ink.setShader(null);
    text(Desk.SCENES[candidate], x + 17, y, 17, WHITE, Paint.Align.LEFT);
    ink.setColor(WHITE);
    ink.setStrokeWidth(2);
    ink.setStrokeCap(Paint.Cap.ROUND);
    // The collapsed row shows a down chevron; a dropdown row shows a tick only for the current
    // theme.
    if (!menu) {
      canvas.drawLine(358, y - 3, 364, y + 3, ink);
      canvas.drawLine(364, y + 3, 370, y - 3, ink);
    } else if (candidate == desk.theme) {
      canvas.drawLine(349, y, 354, y + 5, ink);
      canvas.drawLine(354, y + 5, 363, y - 5, ink);
    }
    ink.setStrokeCap(Paint.Cap.BUTT);
    canvas.restore();
  }

  private void swatch(int index, int y) {
    // Six dots spaced 62 px apart starting at x 55, so centres run from 55 to 365.
    int x = 55 + index * 62;
    // Forces full alpha onto the colour value from FINISH.
    int dot = 0xff000000 | Desk.FINISH[index];
    // The selected finish gets a 23.5 px accent ring around the 18.5 px dot.
    if (desk.finish == index) {
      ink.setStyle(Paint.Style.STROKE);
      ink.setStrokeWidth(2);
      ink.setColor(accent);
      canvas.drawCircle(x, y, 23.5f, ink);
      ink.setStyle(Paint.Style.FILL);
    }
    ink.setShadowLayer(3, 0, 1.5f, 0x3923324a);
    ink.setColor(dot);
    canvas.drawCircle(x, y, 18.5f, ink);
    ink.clearShadowLayer();
    // Glossy highlight over the finish colour.
    ink.setShader(new LinearGradient(x - 7, y - 19, x + 7, y + 19,
            new int[]{0x5cffffff, 0x1effffff, 0x03ffffff, 0x29000000, 0x10000000}, new float[]{0, .37f, .46f, .63f, 1}, Shader.TileMode.CLAMP));
    // Opaque white lets the gradient's own alphas decide how strong the highlight is.
    ink.setColor(0xffffffff);
    canvas.drawCircle(x, y, 18.5f, ink);
    ink.setShader(null);
    ink.setStyle(Paint.Style.STROKE);
    ink.setStrokeWidth(.8f);
    // Index 1 gets a dark hairline; all others get a light one.
    ink.setColor(index == 1 ? 0x24102030 : 0x28ffffff);
    canvas.drawCircle(x, y, 18.3f, ink);
    ink.setStyle(Paint.Style.FILL);
  }

  private void primaryButton(RectF area, String value) {
    ink.setColor(primary);
    canvas.drawRoundRect(area, 16, 16, ink);
    ink.setTypeface(MEDIUM);
    center(value, area.centerX(), area.centerY(), 18, onPrimary);
    ink.setTypeface(Typeface.DEFAULT);
  }

  private void notice() {
    // The fill and then a 1 px outline share one rounded rect, using the 592x328 design size.
    box(1, 1, 590, 326, 28, desk.night ? 0xff152235 : 0xfff5f8fc);
    ink.setStyle(Paint.Style.STROKE);
    ink.setStrokeWidth(1);
    box(1, 1, 590, 326, 28, desk.night ? 0x42c8e6ff : 0xbfffffff);
    ink.setStyle(Paint.Style.FILL);
    ink.setTypeface(MEDIUM);
    text("免责声明", 34, 40, 24, foreground, Paint.Align.LEFT);
    text("仅限停车时使用，驾驶过程中请勿使用", 34, 81, 21, desk.night ? 0xffffd39a : 0xff8b4106, Paint.Align.LEFT);
    ink.setTypeface(Typeface.DEFAULT);
    text("VinoScape 是测试软件，仅供个人体验，请勿商用。", 34, 119, 17, foreground, Paint.Align.LEFT);
    text("如在驾驶中使用，由此造成的后果由您自行承担。", 34, 147, 17, foreground, Paint.Align.LEFT);
    text("车况请以仪表为准。若中控或倒车影像异常，请停用本壁纸。", 34, 175, 17, foreground, Paint.Align.LEFT);
    box(34, 201, 524, 1, 0, desk.night ? 0x24ffffff : 0x1910243a);
    text("仅读取已授权的车况，不控制车辆。车牌、位置和车况读数不会上传。", 34, 226, 16, muted, Paint.Align.LEFT);
    // The button is drawn in Desk.AGREE, the same RectF for layout and position.
    primaryButton(Desk.AGREE, "我同意");
  }

  private void palette() {
    boolean dark = desk.night;
    primary = dark ? 0xffc4e4ff : 0xff173b60;
    onPrimary = dark ? 0xff102b48 : WHITE;
    foreground = dark ? WHITE : 0xff172335;
    muted = dark ? 0xffb2c0d1 : 0xff526276;
    accent = dark ? 0xffa4dcff : 0xff105993;
    track = dark ? 0x6b050d18 : 0x127086a3;
    selected = dark ? 0xff35485e : 0xfffcfdff;
  }

  private void panel() {
    boolean dark = desk.night;
    int height = desk.panelHeight(viewer);
    ink.setColor(0xffffffff);
    ink.setShader(new LinearGradient(30, 0, 365, height, dark ? 0xfa263447 : 0xfaf7faff,
            dark ? 0xfa101a29 : 0xf9e7eef6, Shader.TileMode.CLAMP));
    canvas.drawRoundRect(1, 1, 419, height - 1, 30, 30, ink);
    ink.setShader(null);
    ink.setStyle(Paint.Style.STROKE);
    ink.setStrokeWidth(1);
    box(1, 1, 418, height - 2, 30, dark ? 0x42c8e6ff : 0xbfffffff);
    ink.setStyle(Paint.Style.FILL);
    ink.setTypeface(MEDIUM);
    boolean banner = desk.reports.page != Reports.Page.NONE;
    // Report pages take priority, then diagnostics, then plate editing (a non-null draft), then
    // the main settings title.
    String title = banner ? desk.diagnostics ? "上传日志" : "检查更新" : desk.diagnostics ? "车况诊断" : desk.draft != null ? "车牌号" : "设置";
    // Moved right on the diagnostics page to leave room for the back arrow.
    text(title, desk.diagnostics && !banner ? 52 : 28, 44, 24, foreground, Paint.Align.LEFT);
    ink.setTypeface(Typeface.DEFAULT);
    // Circular close button with an X drawn from crossing strokes.
    box(357, 26, 36, 36, 18, track);
    ink.setColor(muted);
    ink.setStrokeWidth(1.7f);
    ink.setStrokeCap(Paint.Cap.ROUND);
    canvas.drawLine(369, 38, 381, 50, ink);
    canvas.drawLine(381, 38, 369, 50, ink);
    if (desk.diagnostics && !banner) {
      // Back arrow on the diagnostics page.
      canvas.drawLine(36, 37, 29, 44, ink);
      canvas.drawLine(29, 44, 36, 51, ink);
    }
    ink.setStrokeCap(Paint.Cap.BUTT);
    // Subpages share the header above and then return, so none of the settings rows below are
    // drawn.
    if (banner) { reportPage(); return; }
    if (desk.draft != null) { keyboard(); return; }
    if (desk.diagnostics) { diagnostics(desk.state); return; }

    // Row positions come from one of two layouts, chosen by whether this is the viewer.
    Desk.Panel layout = viewer ? Desk.VIEWER : Desk.DESKTOP;
    if (viewer) text("车身颜色", 28, 91, 17, foreground, Paint.Align.LEFT);
    // The finish name is right-aligned: beside the label in the viewer layout, in the header
    // row otherwise.
    text(Desk.NAMES[desk.finish], viewer ? 390 : 336, viewer ? 91 : 44, 16, muted, Paint.Align.RIGHT);
    for (int i = 0; i < 6; i++) swatch(i, layout.colors);

    text("场景", 28, layout.scene, 17, foreground, Paint.Align.LEFT);
    scene(desk.theme, layout.scene, false);
    segments("昼夜", layout.day, desk.mode, "自动", "白天", "黑夜");
    boolean plateDefined = !desk.plate.isEmpty();
    // The plate control selects index 1 and shows the plate text once a plate is set.
    segments("车牌", layout.plate, plateDefined ? 1 : 0, "DiLink", plateDefined ? desk.plate : "车牌号");

    // Example: footer 400 and row 40 give the link row at 420 and the status row at 460.
    int link = layout.footer + layout.row / 2, health = link + layout.row;
    box(28, layout.footer, 364, 1, 0, dark ? 0x24ffffff : 0x1910243a);
    text("v0.1.2   ·   开发者 kestrel", 28, link, 15, muted, Paint.Align.LEFT);
    footerAction("检查更新", link);
    CarState state = desk.state;
    String status = state.online ? "已读取 " + state.count + " 项" : state.canRequest ? "等待只读授权" : "暂无法获取车况数据";
    // The status dot is green only when online, and muted otherwise.
    ink.setColor(state.online ? dark ? 0xff53d6ae : 0xff14815e : muted);
    canvas.drawCircle(32, health, 3.5f, ink);
    text(status, 46, health, 15, muted, Paint.Align.LEFT);
    footerAction("车况诊断", health);
    primaryButton(layout.confirm, "确认设置");

    // Drawn last so the open dropdown covers the rows beneath it; its three rows start 53 px below
    // the scene row and are 53 px apart.
    if (desk.dropdown) {
      ink.setShadowLayer(10, 0, 5, 0x49122336);
      box(126, layout.scene + 23, 266, 166, 19, dark ? 0xff1c2a40 : 0xfff7fbff);
      ink.clearShadowLayer();
      for (int candidate = 0; candidate < 3; candidate++) scene(candidate, layout.scene + 53 + candidate * 53, true);
    }
  }

  private void diagnostics(CarState state) {
    // A zero timestamp shows a dash instead of a time.
    String updated = state.updated > 0 ? DateFormat.format("HH:mm:ss", state.updated).toString() : "—";
    String[] left = {"BYDAuto", "UiPlus 宿主", "只读授权", "车况订阅", "有效字段", "最近读取"};
    String[] right = {state.nativeCount + " 项", state.host, state.access, state.stream,
            state.count + " / " + Readings.count(), updated};
    box(22, 83, 376, 287, 18, track);
    for (int i = 0; i < left.length; i++) {
      // Rows are 47 px apart; dividers go between rows only, so none follows the last one.
      int y = 107 + i * 47;
      text(left[i], 40, y, 17, muted, Paint.Align.LEFT);
      text(right[i], 378, y, 17, foreground, Paint.Align.RIGHT);
      if (i < left.length - 1) box(40, 130 + i * 47, 338, 1, 0, desk.night ? 0x24ffffff : 0x1910243a);
    }
    // When access can be requested there are three buttons (110, 110, 132 px). Otherwise two (174,
    // 186 px), and the upload button becomes the primary one.
    float first = state.canRequest ? 110 : 174, second = state.canRequest ? 110 : 186;
    box(24, 394, first, 55, 15, track);
    center("重新检测", 24 + first * .5f, 421, 16, foreground);
    box(state.canRequest ? 144 : 210, 394, second, 55, 15, state.canRequest ? track : primary);
    center("上传日志", state.canRequest ? 199 : 303, 421, 16, state.canRequest ? foreground : onPrimary);
    if (state.canRequest) {
      box(264, 394, 132, 55, 15, primary);
      center("授权读取车况", 330, 421, 16, onPrimary);
    }
  }

  private void footerAction(String value, int y) {
    // The chevron uses the accent colour that text() just set.
    text(value, 372, y, 16, accent, Paint.Align.RIGHT);
    ink.setStrokeWidth(1.7f);
    ink.setStrokeCap(Paint.Cap.ROUND);
    canvas.drawLine(385, y - 5, 390, y, ink);
    canvas.drawLine(390, y, 385, y + 5, ink);
    ink.setStrokeCap(Paint.Cap.BUTT);
  }

  private void reportPage() {
    Reports reports = desk.reports;
    // Defaults cover fields a case leaves unset, so an empty subtitle or value draws nothing
    // visible.
    String title = "", subtitle = "", value = "", primaryAction = "知道了";
    switch (reports.page) {
      case PACKING: title = "正在整理日志…"; primaryAction = "返回"; break;
      case CONFIRM:
        title = "上传本机诊断日志？";
        subtitle = "包含设备、性能、授权状态及错误记录";
        value = "最近两小时使用记录  ·  " + reports.detail;
        primaryAction = "确认上传";
        break;
      case UPLOADING: title = "正在上传…"; primaryAction = "返回"; break;
      case SENT:
        title = "上传成功";
        subtitle = "诊断编号";
        value = reports.detail;
        break;
      case CHECKING: title = "正在检查更新…"; primaryAction = "返回"; break;
      case LATEST:
        title = "已是最新版本";
        subtitle = "VinoScape  " + reports.detail;
        primaryAction = "知道了";
        break;
      case UPDATE:
        title = "发现新版本  " + reports.detail;
        subtitle = "当前版本  0.1.2";
        value = "";
        primaryAction = "前往下载";
        break;
      case CHECK_FAILED:
        title = reports.detail;
        primaryAction = "重试";
        break;
      case OPEN_FAILED: title = reports.detail; primaryAction = "知道了"; break;
      case FAILED:
        title = reports.detail;
        primaryAction = "重试";
        break;
      // Any page without a case returns, leaving only the header.
      default: return;
    }
    center(title, 210, 171, 23, foreground);
    center(subtitle, 210, 226, 16, muted);
    boolean sent = reports.page == Reports.Page.SENT;
    // The SENT value shrinks with its length: min(32, 520/length), so 20 characters give 26.
    // Max(1, ...) avoids a division by zero on an empty value.
    center(value, 210, 273, sent ? Math.min(32, 520f / Math.max(1, value.length())) : 16, sent ? accent : muted);
    // These pages add a cancel button; the rest show a single wide primary button.
    boolean two = reports.page == Reports.Page.CONFIRM || reports.page == Reports.Page.UPDATE
            || reports.page == Reports.Page.CHECK_FAILED || reports.page == Reports.Page.FAILED;
    if (two) {
      box(26, 373, 124, 55, 16, track);
      center("取消", 88, 400, 17, foreground);
    }
    // The primary button spans 368 px alone, or 232 px beside cancel.
    box(two ? 162 : 26, 373, two ? 232 : 368, 55, 16, primary);
    center(primaryAction, two ? 278 : 210, 400, 17, onPrimary);
  }

  private void keyboard() {
    // Eight plate slots 46 px apart, with the slot at the cursor highlighted; the draft must hold
    // at least eight characters.
    for (int i = 0; i < 8; i++) {
      box(27 + i * 46, 99, 42, 52, 10, i == desk.cursor ? primary : track);
      center(desk.draft.substring(i, i + 1), 48 + i * 46, 125, 22, i == desk.cursor ? onPrimary : foreground);
    }
    String keys = desk.keys();
    for (int i = 0; i < keys.length(); i++) {
      // Keys run seven per row in 54 px steps.
      int x = i % 7 * 54, y = i / 7 * 54;
      box(24 + x, 185 + y, 48, 47, 10, selected);
      center(keys.substring(i, i + 1), 48 + x, 208 + y, 20, foreground);
    }
    center("取消", 80, 501, 18, muted);
    // A space anywhere in the draft dims the done button.
    boolean ready = desk.draft.indexOf(' ') == -1;
    box(140, 475, 252, 52, 14, ready ? primary : selected);
    center("完成", 266, 501, 18, ready ? onPrimary : muted);
  }
}
