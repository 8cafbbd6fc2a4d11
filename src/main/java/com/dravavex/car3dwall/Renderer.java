/*
 * Draws a 3D car scene with OpenGL ES 3.0 into an offscreen framebuffer, then scales that image
 * onto the screen and adds weather and a HUD on top. The constructor builds only the sky program,
 * backdrop texture and HUD. upload must run with a current GL context before render, since render
 * relies on every per-vehicle program, buffer and texture that upload creates. releaseModel frees
 * the per-vehicle objects, and close also frees the constructor's objects. render compares Desk
 * settings with its own copies and steps BodyMotion on each call. It re-presents the last still
 * frame while nothing has changed, and otherwise redraws in a fixed order: sky, ground shadow,
 * light shafts, opaque meshes, plates, blended meshes, glass and halos.
 */
package com.dravavex.car3dwall;

import static android.opengl.GLES30.*;

import android.content.res.AssetManager;
import android.opengl.Matrix;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;

final class Renderer {
    /**
     * Parallel tables indexed by finish. They replace a mesh's own metal and roughness when its
     * coat is positive, so finish must stay within 0..5.
     */
    private static final float[] METAL = {.72f, .30f, .78f, .66f, .62f, .66f};
    private static final float[] ROUGH = {.25f, .24f, .24f, .21f, .23f, .23f};
    private final AssetManager assets;
    private final Orbit orbit;
    private final Desk desk;
    private final GL.Program sky;
    private GL.Program paint, glass, plate, shadow, beam, glow, resolve;
    private Weather weather;
    private VehicleProfile profile;
    private BodyMotion body;
    private final float[] model = new float[16], mvp = new float[16];
    /**
     * GL object names. Zero means not created or already released.
     */
    private int environment, shade, plateMap, buffer, backdrop;
    private int[] maps;
    private int[] vaos;
    /**
     * Index 0 is the offscreen framebuffer, index 1 its depth texture and index 2 its color
     * texture.
     */
    private final int[] target = {0, 0, 0};
    private boolean night;
    private int theme;
    /**
     * Starts at -1 so the first updateOptions call always fills pigment from desk.finish.
     */
    private int finish = -1;
    private float[] pigment = new float[4];
    private float cover;
    private String number;
    /**
     * width and height are the surface size. frameW and frameH are the offscreen storage size.
     * writtenW and writtenH are the area the last render filled, and writtenW of zero means
     * storage is not allocated yet.
     */
    private int width, height, frameW, frameH, writtenW, writtenH;
    private MotionResolution motion;
    /**
     * cached means target[2] holds a still frame that render may show again without redrawing.
     */
    private boolean reduced, cached;
    private Hud hud;

    Renderer(AssetManager assets, Orbit orbit, Desk desk) throws IOException {
        this.assets = assets;
        this.orbit = orbit;
        this.desk = desk;
        // These copies let updateOptions detect later changes in desk.
        night = desk.night;
        theme = desk.theme;
        hud = new Hud(assets, desk);
        sky = new GL.Program(assets, "screen", "scene");
        backdrop = GL.bitmap(Assets.image(assets.open(desk.image())), false, false);
        // Applies to the texture currently bound to GL_TEXTURE_2D, which is the backdrop returned
        // by GL.bitmap, making it repeat horizontally.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
    }

    void upload(VehicleSource source, VehicleProfile profile) throws IOException, JSONException {
        // profile must be set and all programs created before light() runs at the end of this
        // method.
        this.profile = profile;
        body = new BodyMotion(profile, night);
        beam = new GL.Program(assets, "beam", "beam");
        glow = new GL.Program(assets, "glow", "glow");
        paint = new GL.Program(assets, "car", "pbr");
        glass = new GL.Program(assets, "car", "glass");
        shadow = new GL.Program(assets, "quad", "shadow");
        plate = new GL.Program(assets, "quad", "plate");
        resolve = new GL.Program(assets, "screen", "resolve");
        // Reflection map is 384x512 RGBA half floats, and the ground shadow is a 500x300
        // single-channel byte map.
        environment = GL.data(GL_RGBA16F, GL_RGBA, GL_HALF_FLOAT,
                384, 512, Assets.buffer(assets.open("reflection.bin")));
        shade = GL.data(GL_R8, GL_RED, GL_UNSIGNED_BYTE, 500, 300,
                Assets.buffer(source.open(VehicleAsset.SHADOW, 0)));
        number = desk.plate;
        plateMap = GL.bitmap(Hud.plate(assets, number), true, false);
        maps = new int[profile.maps];
        for (int i = 0; i < maps.length; i++) {
            maps[i] = GL.bitmap(Assets.image(source.open(VehicleAsset.MAP, i)), true, true);
        }
        // One buffer holds both vertices and indices. The mesh offsets pos, norm, uv and first are
        // byte offsets into it.
        buffer = GL.buffer(GL_ARRAY_BUFFER, Assets.buffer(source.open(VehicleAsset.GEOMETRY, 0)));
        vaos = new int[profile.meshes.size()];
        glGenVertexArrays(vaos.length, vaos, 0);
        for (int i = 0; i < vaos.length; i++) {
            var mesh = profile.meshes.get(i);
            glBindVertexArray(vaos[i]);
            // The element binding is stored in each VAO, so it must be set while that VAO is
            // bound. glVertexAttribPointer captures whatever buffer is bound to GL_ARRAY_BUFFER.
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, buffer);
            glEnableVertexAttribArray(0);
            glVertexAttribPointer(0, 3, GL_FLOAT, false, mesh.stride, mesh.pos);
            glEnableVertexAttribArray(1);
            // Normals are three signed bytes, normalized to the range -1..1.
            glVertexAttribPointer(1, 3, GL_BYTE, true, mesh.stride, mesh.norm);
            // A uvType of zero means the mesh has no texture coordinates. Integer types are
            // normalized, and floats are passed unchanged.
            if (mesh.uvType != 0) {
                glEnableVertexAttribArray(2);
                glVertexAttribPointer(2, 2, mesh.uvType, mesh.uvType != GL_FLOAT,
                        mesh.stride, mesh.uv);
            }
        }
        // The VAO is unbound first so that later element-buffer binds cannot change the last
        // mesh's VAO.
        glBindVertexArray(0);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        light();
        // Both textures are created without storage. allocateFrame gives them storage on the first
        // render or on a resize after that.
        glGenFramebuffers(1, target, 0);
        target[1] = GL.texture(false);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        target[2] = GL.texture(false);
        // Any pending GL error, including one raised before this method, aborts the upload.
        var error = glGetError();
        if (error != GL_NO_ERROR) throw new IllegalStateException("upload GL " + error);
    }

    /**
     * After this call render cannot run until upload is called again. Zeroing writtenW forces the
     * framebuffer to be reallocated, and GL ignores deletes of name zero, so a repeated call is
     * tolerated.
     */
    void releaseModel() {
        glUseProgram(0);
        glBindVertexArray(0);
        if (vaos != null) glDeleteVertexArrays(vaos.length, vaos, 0);
        glDeleteBuffers(1, new int[]{buffer}, 0);
        glDeleteFramebuffers(1, target, 0);
        if (weather != null) weather.close();
        if (maps != null) glDeleteTextures(maps.length, maps, 0);
        glDeleteTextures(5, new int[]{target[1], target[2], environment, shade, plateMap}, 0);
        for (var program : new GL.Program[]{paint, glass, shadow, plate, resolve, beam, glow}) {
            if (program != null) program.close();
        }
        glow = beam = resolve = plate = shadow = glass = paint = null;
        weather = null;
        body = null;
        maps = null;
        vaos = null;
        buffer = plateMap = shade = environment = target[2] = target[1] = target[0] = 0;
        writtenW = writtenH = 0;
        cached = false;
        cover = 0;
    }

    /**
     * The sky, HUD and backdrop are released only here, not in releaseModel.
     */
    void close() {
        releaseModel();
        hud.close();
        sky.close();
        glDeleteTextures(1, new int[]{backdrop}, 0);
    }

    // Converts an sRGB color to linear and scales it by the given strength.
    private static void lamp(GL.Program program, String name, int color, float strength) {
        var rgb = new float[3];
        for (int i = 0; i < 3; i++) {
            // The shift of 16 - 8i picks red, green, then blue. For example, byte 128 gives .502,
            // which converts to about .216 linear before scaling.
            var value = ((color >> (16 - i * 8)) & 255) / 255.;
            rgb[i] = (float) (value <= .04045 ? value / 12.92 : Math.pow((value + .055) / 1.055, 2.4));
            rgb[i] *= strength;
        }
        program.vec3(name, rgb);
    }

    /**
     * Called from upload and whenever night or theme changes. Each program must be in use before
     * its uniforms are set. envMap points at texture unit 1, where render binds the reflection
     * map.
     */
    private void light() {
        paint.use();
        paint.integer("envMap", 1);
        paint.scalar("intensity", night ? .36f : .61f);
        paint.scalar("toneMappingExposure", night ? .96f : 1.1f);
        lamp(paint, "lamps[0]", 0xdde8ff, 1.8f);
        lamp(paint, "lamps[1]", night ? 0xffc5b1 : 0xfffaf5,
                night ? 1.87f : 1.3f);
        lamp(paint, "lamps[2]", night ? 0xc9dbff : 0xfffaf5, .7f);
        lamp(paint, "lamps[3]", night ? 0xbbcaff : 0xfffaf5, .7f);
        lamp(paint, "ambientTop", night ? 0xb9cdff : 0xdeeafa, .52f);
        lamp(paint, "ambientLow", 0x656997, .52f);
        glass.use();
        glass.scalar("night", night ? 1 : 0);
        // Theme 2 gives .2, theme 1 gives 1.3 and any other theme gives 1.
        glass.scalar("amber", theme == 2 ? .2f : theme == 1 ? 1.3f : 1);
        shadow.use();
        shadow.scalar("sun", night ? .054f : .115f);
        // Uploads four vec2 values, so profile.wheels needs at least eight floats.
        glUniform2fv(shadow.location("wheels"), 4, profile.wheels, 0);
    }

    /**
     * Returns false when nothing changed. Otherwise it clears the cache and recomputes the
     * offscreen size.
     */
    boolean resize(int nextWidth, int nextHeight, boolean nextReduced) {
        if (width == nextWidth && height == nextHeight && reduced == nextReduced) return false;
        width = nextWidth;
        height = nextHeight;
        cached = false;
        reduced = nextReduced;
        // Scales the offscreen frame toward about 2.6244 million pixels, capped at 1.125. For
        // 1080x2400 the ratio is about 1.006, giving 1087x2415. For 720x1280 the cap applies,
        // giving 810x1440.
        var pixelRatio = (float) Math.min(1.125,
                Math.sqrt(2.6244E06 / width / height));
        motion = new MotionResolution(width, height, nextReduced);
        // In reduced mode the still frame uses the smaller motion resolution as well.
        frameW = nextReduced ? motion.width() : Math.round(width * pixelRatio);
        frameH = nextReduced ? motion.height() : Math.round(height * pixelRatio);
        Log.i("HanRender", "static=" + frameW + "x" + frameH + " drag=" + motion.width() + "x" + motion.height());
        // Storage is reallocated here only if it already exists. Otherwise render allocates it
        // lazily.
        if (writtenW != 0) allocateFrame();
        return true;
    }

    /**
     * Gives the color texture RGBA8 storage and the depth texture 24-bit storage at frameW by
     * frameH, then attaches both. It throws if the framebuffer is incomplete.
     */
    private void allocateFrame() {
        glBindTexture(GL_TEXTURE_2D, target[2]);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, frameW, frameH, 0,
                GL_RGBA, GL_UNSIGNED_BYTE, null);
        glBindTexture(GL_TEXTURE_2D, target[1]);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_DEPTH_COMPONENT24, frameW, frameH, 0,
                GL_DEPTH_COMPONENT, GL_UNSIGNED_INT, null);
        glBindFramebuffer(GL_FRAMEBUFFER, target[0]);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, target[2], 0);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, target[1], 0);
        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE)
            throw new IllegalStateException("scene framebuffer");
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    /**
     * This can be smaller than frameW when the last frame was drawn at motion resolution.
     */
    int renderedWidth() {
        return writtenW;
    }

    int renderedHeight() {
        return writtenH;
    }

    void motionTime(long frameMs) {
        motion.record(frameMs);
    }

    /**
     * Counts eight bytes per pixel, four for color and four for depth. For example, 1087x2415
     * gives 20508 KiB.
     */
    int frameKiB() {
        return frameW * frameH * 8 / 1024;
    }

    boolean weatherActive() {
        return weather != null;
    }

    /**
     * Draws straight to the default framebuffer at full size. It needs only the constructor's
     * objects, so it works before upload.
     */
    void background(boolean viewer) {
        glViewport(0, 0, width, height);
        drawSky();
        if (!desk.agreed) hud.draw(width, height, viewer, false);
    }

    /**
     * Draws one full-screen triangle from three vertices with no attributes. Blend, depth and cull
     * are off, so it overwrites every pixel.
     */
    private void drawSky() {
        glDisable(GL_BLEND);
        glDisable(GL_DEPTH_TEST);
        glDisable(GL_CULL_FACE);
        sky.use();
        glUniformMatrix3fv(sky.location("basis"), 1, false, orbit.basis, 0);
        glUniform4fv(sky.location("lens"), 1, orbit.lens, 0);
        glBindTexture(GL_TEXTURE_2D, backdrop);
        glDrawArrays(GL_TRIANGLES, 0, 3);
    }

    /**
     * Lays the shadow quad flat by rotating it -90 degrees about X, scales it to 10 by 6 units and
     * lifts it .002 above zero.
     */
    private void ground() {
        shadow.use();
        glBindTexture(GL_TEXTURE_2D, shade);
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, 0, .002f, 0);
        Matrix.rotateM(model, 0, -90, 1, 0, 0);
        Matrix.scaleM(model, 0, 10, 6, 1);
        quad(shadow);
    }

    private void quad(GL.Program program) {
        // Uses Android column-major matrices, so mvp is vp times model.
        Matrix.multiplyMM(mvp, 0, orbit.vp, 0, model, 0);
        program.matrix("mvp", mvp);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Each mount holds a position in entries 0..2, a Y rotation in degrees in entry 3 and an X
     * rotation in entry 4. The plate quad is .48 by .14, and culling is off so both faces draw.
     */
    private void plates() {
        plate.use();
        glBindVertexArray(0);
        glDisable(GL_CULL_FACE);
        glBindTexture(GL_TEXTURE_2D, plateMap);
        for (var mount : profile.mounts) {
            // Mounts behind the origin follow the lid transform.
            if (mount[0] < 0) {
                // transforms[4] is the same matrix halos passes as "lid".
                System.arraycopy(body.transforms[4], 0, model, 0, 16);
            } else {
                Matrix.setIdentityM(model, 0);
            }
            Matrix.translateM(model, 0, mount[0], mount[1], mount[2]);
            Matrix.rotateM(model, 0, mount[3], 0, 1, 0);
            Matrix.rotateM(model, 0, mount[4], 1, 0, 0);
            Matrix.scaleM(model, 0, .48f, .14f, 1);
            quad(plate);
        }
    }

    /**
     * Sets the paint uniforms for one mesh. A positive coat switches to the chosen pigment and
     * finish, and also enables the weather cover.
     */
    private void material(VehicleProfile.Mesh mesh) {
        paint.integer("hasMap", mesh.tex >= 0 ? 1 : 0);
        if (mesh.tex >= 0) glBindTexture(GL_TEXTURE_2D, maps[mesh.tex]);
        boolean custom = mesh.coat > 0;
        glUniform4fv(paint.location("factor"), 1, custom ? pigment : mesh.color, 0);
        glUniform3f(paint.location("surface"), custom ? METAL[finish] : mesh.metal,
                custom ? ROUGH[finish] : mesh.rough, mesh.coat);
        paint.scalar("cover", custom ? cover : 0);
        paint.integer("strip", mesh.strip ? 1 : 0);
        var emission = paint.location("emission");
        var lamps = body.state;
        // A mesh whose name ends with the turn-signal suffix lights up during the blink's on
        // phase. A name containing the left marker follows lamps.left, and any other name follows
        // lamps.right.
        if (body.blink && mesh.name.endsWith("转向灯")
                && (mesh.name.contains("左") ? lamps.left : lamps.right)) {
            paint.integer("strip", 0);
            glUniform4f(emission, 1, .47f, .008f, 1);
            return;
        }
        switch (mesh.kind) {
            // value[10] is the headlight level. It drives the beam meshes, and it drives the tail
            // lamps unless side is 1, which forces them fully on.
            case "beam" -> glUniform4f(emission, 1, 1, 1, body.value[10]);
            case "tail" -> glUniform4f(emission, 1, .045f, .073f,
                    lamps.side == 1 ? 1 : body.value[10]);
            case "strip", "daylight" -> glUniform4f(emission, .94f, 1, 1,
                    lamps.daylight == 2 ? 0 : mesh.strip ? 1 : .94f);
            default -> glUniform4f(emission, 0, 0, 0, 0);
        }
    }

    /**
     * Each of the three calls draws a separate set of meshes, chosen by the blend and glass flags.
     * Depth writes are off only for blended non-glass meshes.
     */
    private void drawMeshes(boolean compact, boolean blended, boolean glassPass) {
        var shader = glassPass ? glass : paint;
        shader.use();
        shader.matrix("vp", orbit.vp);
        shader.vec3("camera", orbit.eye);
        shader.matrix("part", body.identity);
        if (glassPass) {
            shader.scalar("cut", 2);
            shader.scalar("cover", cover);
        }
        glDepthMask(!blended || glassPass);
        for (int i = 0; i < vaos.length; i++) {
            var mesh = profile.meshes.get(i);
            if (mesh.blend != blended || mesh.glass != glassPass) continue;
            var count = compact ? mesh.compact : mesh.count;
            if (count == 0) continue;
            var first = mesh.first;
            // The compact index list follows the full one in the buffer.
            if (compact && mesh.compact != mesh.count) {
                // Skips the full index list in bytes. For example, 1200 short indices skip 2400
                // bytes.
                first += mesh.count * (mesh.type == GL_UNSIGNED_INT ? 4 : 2);
            }
            if (mesh.twoSided) glDisable(GL_CULL_FACE);
            else glEnable(GL_CULL_FACE);
            glBindVertexArray(vaos[i]);
            shader.vec3("offset", mesh.offset);
            if (!glassPass) material(mesh);
            // When the body is exposed, slices split the full index range and draw each piece with
            // its part transform. For count 900 and slices (0, 300) and (600, 100), it draws
            // 0..300 with the part, 300..600 plain, 600..700 with the part and 700..900 plain.
            // Slices must be sorted and must not overlap.
            var slices = body.sections.get(i);
            if (body.exposed && !slices.isEmpty()) {
                var size = mesh.type == GL_UNSIGNED_INT ? 4 : 2;
                var cursor = 0;
                for (var slice : slices) {
                    if (slice.first > cursor) {
                        glDrawElements(GL_TRIANGLES, slice.first - cursor, mesh.type,
                                first + cursor * size);
                    }
                    shader.matrix("part", body.transforms[slice.part]);
                    if (glassPass && slice.part < 4) {
                        // Parts 0 and 1 use a factor of .43, and parts 2 and 3 use .405. A value
                        // of 1 for part 0 gives a cut of .985, and a value of 0 gives 1.415. The
                        // cut is reset to 2 after each slice.
                        shader.scalar("cut", 1.415f - (slice.part < 2 ? .43f : .405f)
                                * body.value[4 + slice.part]);
                    }
                    glDrawElements(GL_TRIANGLES, slice.count, mesh.type,
                            first + slice.first * size);
                    cursor = slice.first + slice.count;
                    shader.matrix("part", body.identity);
                    if (glassPass) shader.scalar("cut", 2);
                }
                if (cursor < count) {
                    glDrawElements(GL_TRIANGLES, count - cursor, mesh.type,
                            first + cursor * size);
                }
            } else {
                glDrawElements(GL_TRIANGLES, count, mesh.type, first);
            }
        }
    }

    private void enableWeather(long instant) throws IOException {
        // Keeps the existing instance and only re-initializes it for the current theme.
        if (weather == null) weather = new Weather(assets);
        weather.init(theme, instant);
    }

    /**
     * Brings GL state in line with desk and clears cached whenever the picture would differ.
     * Weather is dropped in reduced mode or theme 0, and otherwise it is created or re-initialized
     * when the theme changes or no weather exists.
     */
    private void updateOptions(long instant) throws IOException {
        boolean changed = theme != desk.theme;
        if (changed || night != desk.night) {
            theme = desk.theme;
            night = desk.night;
            glDeleteTextures(1, new int[]{backdrop}, 0);
            backdrop = GL.bitmap(Assets.image(assets.open(desk.image())), false, false);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
            light();
            cached = false;
        }
        if (reduced || theme == 0) {
            if (weather != null) {
                weather.close();
                weather = null;
            }
        } else if (changed || weather == null) {
            enableWeather(instant);
        }
        if (finish != desk.finish) {
            finish = desk.finish;
            // Applies the same sRGB-to-linear conversion as lamp, without any strength factor.
            var value = Desk.FINISH[finish];
            for (int i = 0; i < 3; i++) {
                var channel = ((value >> (16 - i * 8)) & 255) / 255.;
                pigment[i] = (float) (channel <= .04045 ? channel / 12.92
                        : Math.pow((channel + .055) / 1.055, 2.4));
            }
            pigment[3] = 1;
            cached = false;
        }
        if (!number.equals(desk.plate)) {
            number = desk.plate;
            glDeleteTextures(1, new int[]{plateMap}, 0);
            plateMap = GL.bitmap(Hud.plate(assets, number), true, false);
            cached = false;
        }
        // Cover is nonzero only for theme 2 with weather running. Every change clears the cache,
        // so frames keep redrawing while the cover animates.
        var next = theme == 2 && weather != null ? weather.cover(instant) : 0f;
        if (cover != next) {
            cover = next;
            cached = false;
        }
    }

    /**
     * Adds 44 point sprites additively without writing depth. focal turns the lens into pixels of
     * the rendered area, for example 2400 / (2 × 1.2) = 1000.
     */
    private void halos() {
        glDepthMask(false);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE);
        glow.use();
        glow.matrix("vp", orbit.vp);
        glow.matrix("lid", body.transforms[4]);
        glow.vec3("eye", orbit.eye);
        glow.scalar("focal", writtenH / (orbit.lens[1] * 2));
        var lamps = body.state;
        var amount = body.value[10];
        glUniform4f(glow.location("lights"), amount,
                lamps.daylight == 2 ? 0 : 1,
                lamps.side == 1 ? 1 : amount, 0);
        glUniform2f(glow.location("flash"),
                body.blink && lamps.left ? 1 : 0,
                body.blink && lamps.right ? 1 : 0);
        glDrawArrays(GL_POINTS, 0, 44);
    }

    private void shafts(boolean moving) {
        // Skipped entirely while the headlights are off.
        if (body.value[10] <= 0) return;
        glEnable(GL_CULL_FACE);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE);
        beam.use();
        beam.matrix("vp", orbit.vp);
        beam.vec3("cameraPosition", orbit.eye);
        beam.scalar("headlights", body.value[10]);
        beam.scalar("high", body.state.lamps == 2 ? 1 : 0);
        // render passes its moving flag here, so the sample count drops from 14 to 7 while the
        // camera moves.
        beam.integer("samples", moving ? 7 : 14);
        // Draws two instances of 36 vertices each.
        glDrawArraysInstanced(GL_TRIANGLES, 0, 36, 2);
    }

    boolean render(boolean moving, boolean settled, long instant, boolean viewer) throws IOException {
        updateOptions(instant);
        var prior = body.blink;
        // The body is stepped first. A change in the blink phase invalidates the cache only while
        // a turn signal is on.
        var advanced = body.step(desk.state, night, instant);
        if (advanced || (body.state.left || body.state.right) && prior != body.blink) {
            cached = false;
        }
        // Shows the stored frame again. extent limits sampling to the written part of target[2].
        if (cached && settled) {
            glViewport(0, 0, width, height);
            resolve.use();
            glUniform2f(resolve.location("extent"),
                    (float) writtenW / frameW, (float) writtenH / frameH);
            glBindTexture(GL_TEXTURE_2D, target[2]);
            glDrawArrays(GL_TRIANGLES, 0, 3);
            if (weather != null) {
                weather.draw(orbit, body, target[1], width, height,
                        (float) writtenW / frameW, (float) writtenH / frameH, instant);
            }
            hud.draw(width, height, viewer, orbit.labels());
            return advanced;
        }
        if (writtenW == 0) allocateFrame();
        // Moving frames use the smaller motion size inside the same storage.
        writtenW = moving ? motion.width() : frameW;
        writtenH = moving ? motion.height() : frameH;
        glBindFramebuffer(GL_FRAMEBUFFER, target[0]);
        glViewport(0, 0, writtenW, writtenH);
        glDepthMask(true);
        // Only depth is cleared, because the sky overwrites every color pixel.
        glClear(GL_DEPTH_BUFFER_BIT);
        drawSky();
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glEnable(GL_BLEND);
        ground();
        shafts(moving);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glDisable(GL_BLEND);
        glEnable(GL_DEPTH_TEST);
        // Binds the reflection map on unit 1 to match envMap, then returns to unit 0 for the later
        // texture binds.
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, environment);
        glActiveTexture(GL_TEXTURE0);
        // Compact indices are used only while moving with the body not exposed, because slices
        // index the full list.
        drawMeshes(moving && !body.exposed, false, false);
        plates();
        glEnable(GL_BLEND);
        drawMeshes(moving && !body.exposed, true, false);
        drawMeshes(moving && !body.exposed, true, true);
        glBindVertexArray(0);
        halos();
        glDisable(GL_BLEND);
        glDisable(GL_DEPTH_TEST);
        glDisable(GL_CULL_FACE);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        // A frame drawn while moving or while the body advanced is never kept for reuse.
        cached = !moving && !advanced;
        glViewport(0, 0, width, height);
        resolve.use();
        glUniform2f(resolve.location("extent"),
                (float) writtenW / frameW, (float) writtenH / frameH);
        glBindTexture(GL_TEXTURE_2D, target[2]);
        glDrawArrays(GL_TRIANGLES, 0, 3);
        if (weather != null) {
            weather.draw(orbit, body, target[1], width, height,
                    (float) writtenW / frameW, (float) writtenH / frameH, instant);
        }
        hud.draw(width, height, viewer, orbit.labels());
        return advanced;
    }
}
