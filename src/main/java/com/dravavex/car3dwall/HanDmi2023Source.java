/*
 * Supplies vehicle data from fixed files in the app's assets: profile() parses profile.json into a
 * VehicleProfile, and open() maps each VehicleAsset kind to one asset stream, using index only for
 * maps.
 */
package com.dravavex.car3dwall;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class HanDmi2023Source implements VehicleSource {
    private final AssetManager assets;

    HanDmi2023Source(AssetManager assets) {
        this.assets = assets;
    }

    @Override
    public VehicleProfile profile() throws IOException, JSONException {
        return new VehicleProfile(new JSONObject(Assets.text(assets, "profile.json")));
    }

    @Override
    public InputStream open(VehicleAsset asset, int index) throws IOException {
        switch (asset) {
            case MAP:
                // Index 2, for example, opens map2.png.
                return assets.open("map" + index + ".png");
            case GEOMETRY:
                return assets.open("geometry.bin");
            case SHADOW:
                return assets.open("shadow.bin");
            default:
                throw new AssertionError(asset);
        }
    }
}
