/*
 * Parses a vehicle manifest JSON into camera, layout and per-mesh rendering settings. The
 * constructor reads the top-level numbers and arrays, then builds one Mesh per entry of meshes. It
 * passes the parsed origin in, so each mesh offset is already placed in render space. Every key is
 * required: a missing key or wrong type raises JSONException from the org.json getters, and no
 * profile is built.
 */
package com.dravavex.car3dwall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VehicleProfile {
    /**
     * One mesh entry. Integer fields are copied as given, glass and strip come from kind, and coat
     * is 0.5 only for paint.
     */
    static final class Mesh {
        final String name;
        final String kind;
        final int first;
        final int type;
        final int count;
        final int compact;
        final int pos;
        final int norm;
        final int uv;
        final int uvType;
        final int stride;
        final int tex;
        final boolean blend;
        final boolean twoSided;
        final boolean glass;
        final boolean strip;
        final float metal;
        final float rough;
        final float coat;
        final float[] color;
        final float[] offset;

        Mesh(JSONObject entry, float[] origin) throws JSONException {
            name = entry.getString("name");
            kind = entry.getString("kind");
            first = entry.getInt("first");
            type = entry.getInt("type");
            count = entry.getInt("count");
            compact = entry.getInt("compact");
            pos = entry.getInt("pos");
            norm = entry.getInt("norm");
            uv = entry.getInt("uv");
            uvType = entry.getInt("uvType");
            stride = entry.getInt("stride");
            tex = entry.getInt("tex");
            blend = entry.getBoolean("blend");
            // Read from the manifest key "double".
            twoSided = entry.getBoolean("double");
            glass = kind.equals("glass");
            strip = kind.equals("strip");
            metal = (float) entry.getDouble("metal");
            rough = (float) entry.getDouble("rough");
            coat = kind.equals("paint") ? 0.5f : 0f;
            color = VehicleProfile.floats(entry.getJSONArray("color"));
            float[] source = VehicleProfile.floats(entry.getJSONArray("offset"));
            // Source axes are swapped into the renderer's frame around the origin.
            offset = new float[]{
                    origin[0] + source[2], origin[1] + source[1], origin[2] - source[0],
            };
        }
    }

    final String id;
    final int version;
    final float yaw;
    final float pitch;
    final float distance;
    final float center;
    final float scale;
    final float length;
    final float[] origin;
    final float[] wheels;
    final float[][] mounts;
    final JSONObject parts;
    final JSONObject hinges;
    final int maps;
    final List<Mesh> meshes = new ArrayList<>();

    VehicleProfile(JSONObject manifest) throws JSONException {
        id = manifest.getString("id");
        version = manifest.getInt("version");
        yaw = (float) manifest.getDouble("yaw");
        pitch = (float) manifest.getDouble("pitch");
        distance = (float) manifest.getDouble("distance");
        center = (float) manifest.getDouble("center");
        scale = (float) manifest.getDouble("scale");
        length = (float) manifest.getDouble("length");
        wheels = floats(manifest.getJSONArray("wheels"));
        // Must be parsed before the mesh loop, because every Mesh reads it.
        origin = floats(manifest.getJSONArray("origin"));
        parts = manifest.getJSONObject("parts");
        hinges = manifest.getJSONObject("hinges");
        maps = manifest.getInt("maps");
        JSONArray mountList = manifest.getJSONArray("mounts");
        // One float array per mount, each of whatever length the manifest gives.
        mounts = new float[mountList.length()][];
        for (int i = 0; i < mounts.length; i++) {
            mounts[i] = floats(mountList.getJSONArray(i));
        }
        JSONArray array = manifest.getJSONArray("meshes");
        for (int i = 0; i < array.length(); i++) {
            meshes.add(new Mesh(array.getJSONObject(i), origin));
        }
    }

    /**
     * Shared by both classes. An empty array yields an empty result, and an entry not convertible
     * to a number throws JSONException.
     */
    static float[] floats(JSONArray array) throws JSONException {
        float[] values = new float[array.length()];
        for (int i = 0; i < values.length; i++) values[i] = (float) array.getDouble(i);
        return values;
    }
}
