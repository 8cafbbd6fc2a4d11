/*
 * Simulates and draws a cloud of falling flakes around the car, using a 512×224 height map to find
 * surfaces where flakes can settle. The constructor loads the height map and shader and sets up
 * the vertex layout. After that, init picks the mode and seeds the pool. Each draw call advances
 * every active flake through fall, packs six floats per flake into points, uploads them and draws
 * them as points. Shared state lives in the Flake pool, the random generator, and the smoothed
 * spin that links camera turning to flakes being knocked loose.
 */
package com.dravavex.car3dwall;

import android.content.res.AssetManager;
import android.opengl.GLES30;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

final class Weather {
    private static final int COUNT = 1120;
    private final int[] vao = new int[1];
    private final int[] vbo = new int[1];
    private final Random rand = new Random(841);
    /**
     * Six floats per flake (x, y, z, size, angle, seed plus state), so 4 bytes × 6 × COUNT.
     */
    private final FloatBuffer points = ByteBuffer.allocateDirect(4 * 6 * COUNT).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final Flake[] pool = new Flake[COUNT];
    private final GL.Program program;
    private final ShortBuffer height;
    private int count;
    private boolean winter;
    private long last;
    private long started;
    private float spin;

    Weather(AssetManager assets) throws IOException {
        height = Assets.buffer(assets.open("height.bin")).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        program = new GL.Program(assets, "weather", "weather");
        GLES30.glGenVertexArrays(1, vao, 0);
        GLES30.glBindVertexArray(vao[0]);
        GLES30.glGenBuffers(1, vbo, 0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo[0]);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, points.capacity() * 4, null, GLES30.GL_STREAM_DRAW);
        int stride = 24;
        for (int i = 0; i < 2; i++) {
            GLES30.glEnableVertexAttribArray(i);
            // Attribute 0 takes the first four floats and attribute 1 the last two, starting at
            // byte 16 of each 24-byte record.
            GLES30.glVertexAttribPointer(i, i == 0 ? 4 : 2, GLES30.GL_FLOAT, false, stride, i * 16);
        }
        GLES30.glBindVertexArray(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        for (int i = 0; i < COUNT; i++) {
            pool[i] = new Flake();
        }
    }

    void close() {
        GLES30.glDeleteVertexArrays(1, vao, 0);
        GLES30.glDeleteBuffers(1, vbo, 0);
        program.close();
    }

    private float surface(float x, float z) {
        // Maps world x,z to grid cells at 100 cells per unit, centred on the grid; x=0,z=0 gives
        // cell 256,112. Only about |x|<2.55 and |z|<1.11 fall inside.
        int tx = Math.round(255.5F + 100.0F * x), ty = Math.round(111.5F - 100.0F * z);
        if (tx < 0 || ty < 0 || tx >= 512 || ty >= 224) {
            return 0.0F;
        }
        // Reads the sample as unsigned 16-bit, so the height ranges from 0 to about 2.02.
        return (height.get(tx + ty * 512) & 0xFFFF) * 3.07574e-05F;
    }

    private float centered(float range) {
        // Uniform value in [-range, range).
        return (rand.nextFloat() * 2.0F - 1.0F) * range;
    }

    private void spawn(Flake f, boolean nearCar) {
        f.seed = rand.nextFloat();
        f.angle = centered(3.14F);
        f.age = 0.0F;
        f.size = (winter ? 0.021F : 0.044F) * (1.0F + rand.nextFloat() * 0.95F);
        f.vx = f.vz = 0.0F;
        f.resting = false;
        f.x = centered(nearCar ? 2.0F : 6.0F);
        f.z = centered(nearCar ? 0.66F : 5.0F);
        f.y = 4.7F;
    }

    void init(int mode, long time) {
        winter = mode == 2;
        // Winter uses 590 airborne flakes. Otherwise indices 225 and up become fixed ground
        // flakes, 895 of the 1120.
        count = winter ? 590 : COUNT;
        last = started = time;
        spin = 0.0F;
        for (int i = 0; i < count; i++) {
            Flake f = pool[i];
            f.ground = !winter && i >= 225;
            spawn(f, i < 58);
            if (f.ground) {
                // Flakes lying on the floor, moved off any raised surface.
                if (surface(f.x, f.z) > 0.01F) {
                    // Moves the flake 1.27 further from z=0 on its own side, without checking the
                    // new spot again.
                    f.z += (f.z > 0.0F ? 1 : -1) * 1.27F;
                }
                f.y = 0.012F;
                f.size *= 0.91F;
            } else if (i < 58) {
                // Start already resting on the surface with a random age.
                f.y = surface(f.x, f.z) + 0.009F;
                f.resting = true;
                f.age = rand.nextFloat() * 8.0F;
            } else {
                f.y = rand.nextFloat() * 4.7F;
            }
        }
    }

    float cover(long time) {
        // The integer division makes cover rise in 4-second steps. After 12 s it is
        // 3×0.055+0.2=0.365, and it reaches 1 from the 15th step, at 60 s.
        return Math.min(1.0F, (time - started) / 4000L * 0.055F + 0.2F);
    }

    private void fall(Flake f, float dt, float elapsed, boolean terrain) {
        if (f.ground) {
            return;
        }
        float top = surface(f.x, f.z);
        // When terrain is set, these regions count as having no surface. A resting flake there is
        // then released below.
        if (terrain && (f.x < -0.9F || Math.abs(f.x) < 0.64F && Math.abs(f.z) < 0.5F)) {
            top = 0.0F; // no surface to rest on here
        }
        if (f.resting) {
            f.age += dt;
            if (f.age > (winter ? 18 : 27)) {
                spawn(f, false);
                return;
            }
            // A resting flake stays on its surface unless a fast turn shakes it loose (never in winter).
            if (top != 0.0F && (winter || !(Math.abs(spin) > 36.0F + f.seed * 185.0F))) {
                return;
            }
            f.resting = false;
            float push = Math.max(-1.9F, Math.min(1.9F, spin * 0.008F));
            // Gives a velocity tangential around the origin, with push clamped to ±1.9. Only spawn
            // clears vx and vz, so a shaken flake keeps this drift and fails the slow-speed
            // landing test until it respawns.
            f.vx = f.z * push;
            f.vz = -f.x * push;
            f.y += 0.073F;
        }
        float swirl = elapsed * 0.002F + f.seed * 21.0F;

        f.x += (f.vx + 0.125F + 0.14F * (float) Math.sin(swirl)) * dt;
        f.z += (f.vz + 0.17F * (float) Math.cos(swirl * 0.74F)) * dt;
        f.angle += (3.0F * f.seed - 1.0F) * dt;
        f.y -= dt * ((winter ? 0.4F : 0.47F) + f.seed * 0.41F);

        float below = surface(f.x, f.z);
        // Landing needs a surface at the previous position, a height above 0.6 at the new one, y
        // within a thin band around it, and almost no velocity.
        if (top > 0.0F && below > 0.6F && f.y <= below + 0.017F && f.y >= below - 0.09F && Math.abs(f.vx) + Math.abs(f.vz) < 0.05F) {
            f.y = below + 0.009F;
            f.resting = true;
            f.age = 0.0F;
        }
        if (f.y < 0.015F || Math.abs(f.x) > 7.0F || Math.abs(f.z) > 6.0F) {
            // About 11% of respawns start within the narrow region near the car.
            spawn(f, rand.nextFloat() < 0.11F);
        }
    }

    void draw(Orbit orbit, BodyMotion body, int sprite, int w, int h, float pixelWidth, float pixelHeight, long now) {
        // dt is in seconds, capped at 0.12 so a long pause doesn't throw flakes far.
        float dt = Math.min(0.12F, (now - last) * 0.001F);
        last = now;
        float turn = orbit.rotation();
        // Exponentially smoothed turn rate. For example, turn 0.5 over dt 0.016 from spin 0 gives
        // 0.26×31.25=8.125.
        spin = spin * 0.74F + turn * 0.26F / Math.max(0.016F, dt);
        boolean frozen = orbit.held();
        ((Buffer) points).clear();
        for (int i = 0; i < count; i++) {
            Flake f = pool[i];
            // While the orbit is held, flakes keep their positions but are still drawn.
            if (!frozen) {
                fall(f, dt, now - started, body.exposed);
            }
            // Seed lies in [0,1), so the integer part of the last float carries the state: 0
            // falling, 1 resting, 2 ground.
            points.put(f.x).put(f.y).put(f.z).put(f.size).put(f.angle).put(f.seed + (f.ground ? 2 : f.resting ? 1 : 0));
        }
        ((Buffer) points).flip();
        program.use();
        program.matrix("vp", orbit.vp);
        program.integer("snow", winter ? 1 : 0);
        program.scalar("sizePx", h / (2.0F * orbit.lens[1]));
        program.scalar("light", body.value[10]);
        program.scalar("slope", orbit.basis[7]);
        GLES30.glUniform2f(program.location("ratio"), pixelWidth / w, pixelHeight / h);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, sprite);
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        GLES30.glBindVertexArray(vao[0]);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo[0]);
        // Uploads only the active flakes' floats, count×6×4 bytes, into the buffer sized for
        // COUNT.
        GLES30.glBufferSubData(GLES30.GL_ARRAY_BUFFER, 0, count * 6 * 4, points);
        GLES30.glDrawArrays(GLES30.GL_POINTS, 0, count);
        GLES30.glBindVertexArray(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glDisable(GLES30.GL_BLEND);
    }

    private static final class Flake {
        float x, y, z, vx, vz, age, size, angle;
        float seed;
        boolean resting, ground;
    }
}
