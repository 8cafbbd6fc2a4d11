/*
 * Asset kinds a VehicleSource opens, each by kind and number.
 */
package com.dravavex.car3dwall;

enum VehicleAsset {
    GEOMETRY,
    MAP,
    SHADOW
}
