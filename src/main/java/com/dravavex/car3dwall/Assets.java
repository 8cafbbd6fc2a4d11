/*
 * Loads bundled files into memory: text decoded as UTF-8, raw bytes into a direct buffer ready for
 * reading, and images through BitmapFactory. Every helper closes the stream it reads, so a caller
 * hands over each stream and must not use it afterwards.
 */
package com.dravavex.car3dwall;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

final class Assets {
    static String text(AssetManager assets, String path) throws IOException {
        try (InputStream input = assets.open(path)) {
            // The array is sized from the stream's reported available count, and readFully then
            // fills exactly that many bytes.
            byte[] bytes = new byte[input.available()];
            new DataInputStream(input).readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    static ByteBuffer buffer(InputStream input) throws IOException {
        try (InputStream source = input) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(source.available());
            byte[] chunk = new byte[32_768];
            // Chunks are copied in until end of stream, then the buffer is flipped so its limit
            // marks the bytes loaded and reading starts at position zero.
            for (int read; (read = source.read(chunk)) != -1;) buffer.put(chunk, 0, read);
            ((Buffer) buffer).flip();
            return buffer;
        }
    }

    static Bitmap image(InputStream input) throws IOException {
        try (InputStream source = input) {
            return BitmapFactory.decodeStream(source);
        }
    }
}
