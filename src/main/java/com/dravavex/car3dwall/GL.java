/*
 * Static helpers that create OpenGL ES 3 textures, buffers and shader programs; every call needs a
 * current GL context on the calling thread. texture() makes and binds a texture with its filtering
 * set, and bitmap() and data() upload into it while it is still bound. Program compiles and links
 * a vertex and a fragment shader from assets, caches uniform locations by name, and sets uniforms
 * on whichever program use() last made current.
 */
package com.dravavex.car3dwall;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

final class GL {
    /**
     * Leaves the new texture bound to GL_TEXTURE_2D, which bitmap() and data() rely on for their
     * upload. repeat picks trilinear mipmap filtering with wrapping; otherwise filtering is linear
     * and clamped at the edges, which needs no mipmaps.
     */
    static int texture(boolean repeat) {
        int[] handle = new int[1];
        GLES30.glGenTextures(1, handle, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, handle[0]);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,
                repeat ? GLES30.GL_LINEAR_MIPMAP_LINEAR : GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S,
                repeat ? GLES30.GL_REPEAT : GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T,
                repeat ? GLES30.GL_REPEAT : GLES30.GL_CLAMP_TO_EDGE);
        return handle[0];
    }

    static int bitmap(Bitmap bitmap, boolean mipmaps, boolean srgb) {
        int texture = texture(mipmaps);
        if (srgb) {
            // The sRGB path uploads the raw bitmap bytes as 8-bit RGBA into an sRGB internal
            // format; otherwise GLUtils uploads the bitmap.
            ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(pixels);
            ((Buffer) pixels).flip();
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_SRGB8_ALPHA8, bitmap.getWidth(),
                    bitmap.getHeight(), 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixels);
        } else GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
        // Mipmaps are built only when requested, matching the mipmap filter that texture(true)
        // set.
        if (mipmaps) GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
        // The bitmap is recycled here, so callers must not use it afterwards.
        bitmap.recycle();
        return texture;
    }

    static int data(int internal, int format, int type, int width, int height, ByteBuffer bytes) {
        // No mipmaps are made, so the single uploaded level is enough for the linear filter.
        int texture = texture(false);
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, internal, width, height, 0,
                format, type, bytes);
        return texture;
    }

    static int buffer(int target, ByteBuffer bytes) {
        int[] handle = new int[1];
        GLES30.glGenBuffers(1, handle, 0);
        GLES30.glBindBuffer(target, handle[0]);
        // Uploads from the buffer's position to its limit; the buffer object stays bound to
        // target.
        GLES30.glBufferData(target, bytes.remaining(), bytes, GLES30.GL_STATIC_DRAW);
        return handle[0];
    }

    static final class Program {
        private final HashMap<String, Integer> uniforms = new HashMap<>();
        /**
         * Created during field initialisation, so constructing a Program needs a current context.
         */
        private final int id = GLES30.glCreateProgram();

        Program(AssetManager assets, String vertex, String fragment) throws IOException {
            // Shader sources are asset files named by the given name plus ".vert" or ".frag".
            int vertexShader = 0;
            int fragmentShader;
            try {
                vertexShader = compile(GLES30.GL_VERTEX_SHADER,
                        Assets.text(assets, vertex + ".vert"), vertex);
                fragmentShader = compile(GLES30.GL_FRAGMENT_SHADER,
                        Assets.text(assets, fragment + ".frag"), fragment);
            } catch (IOException | RuntimeException error) {
                // A failure frees the vertex shader, if made, and the program; GL ignores name 0.
                GLES30.glDeleteShader(vertexShader);
                GLES30.glDeleteProgram(id);
                throw error;
            }
            GLES30.glAttachShader(id, vertexShader);
            GLES30.glAttachShader(id, fragmentShader);
            GLES30.glLinkProgram(id);
            // Attached shaders are only flagged for deletion here and are freed together with the
            // program.
            GLES30.glDeleteShader(vertexShader);
            GLES30.glDeleteShader(fragmentShader);
            int[] linked = new int[1];
            GLES30.glGetProgramiv(id, GLES30.GL_LINK_STATUS, linked, 0);
            // A link failure deletes the program, which frees its shaders, and throws with the
            // fragment name and GL's link log.
            if (linked[0] == 0) {
                String log = GLES30.glGetProgramInfoLog(id);
                GLES30.glDeleteProgram(id);
                throw new IllegalStateException(fragment + " " + log);
            }
        }

        private static int compile(int type, String source, String name) {
            int shader = GLES30.glCreateShader(type);
            GLES30.glShaderSource(shader, source);
            GLES30.glCompileShader(shader);
            int[] ok = new int[1];
            GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, ok, 0);
            // A compile failure deletes the shader and throws with its name and GL's compile log.
            if (ok[0] == 0) {
                String log = GLES30.glGetShaderInfoLog(shader);
                GLES30.glDeleteShader(shader);
                throw new IllegalStateException(name + " " + log);
            }
            return shader;
        }

        void use() {
            GLES30.glUseProgram(id);
        }

        void close() {
            GLES30.glDeleteProgram(id);
        }

        // Looks up a uniform location once and caches it.
        int location(String name) {
            Integer location = uniforms.get(name);
            if (location == null) {
                // The -1 location of a missing uniform is cached too, and GL ignores uniform calls
                // at -1.
                location = GLES30.glGetUniformLocation(id, name);
                uniforms.put(name, location);
            }
            return location;
        }

        /**
         * The setters write to the program currently in use, so use() must come first.
         */
        void scalar(String name, float value) {
            GLES30.glUniform1f(location(name), value);
        }

        void integer(String name, int value) {
            GLES30.glUniform1i(location(name), value);
        }

        void vec3(String name, float[] value) {
            GLES30.glUniform3fv(location(name), 1, value, 0);
        }

        void matrix(String name, float[] value) {
            // Matrices are passed untransposed, so the array must be column-major.
            GLES30.glUniformMatrix4fv(location(name), 1, false, value, 0);
        }
    }
}
