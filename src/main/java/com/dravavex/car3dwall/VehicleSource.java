/*
 * Supplies a vehicle profile and opens its numbered asset streams, either of which can fail.
 */
package com.dravavex.car3dwall;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

interface VehicleSource {
    VehicleProfile profile() throws IOException, JSONException;

    InputStream open(VehicleAsset asset, int number) throws IOException;
}
