/*
 * Chooses which vehicle signals to follow from a fixed wanted set, then merges incoming JSON into
 * one validated snapshot keyed by dotted signal names. select() must run first, because merge()
 * only visits the names it kept. A value may arrive either under its full dotted key or nested by
 * path segments. Tyre pressures keep their raw value and unit separately, so either may arrive
 * alone and the bar figure is recomputed from both.
 */
package com.dravavex.car3dwall;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Readings {
    private static final Set<String> NEEDED = keys();
    private final Set<String> fields = new LinkedHashSet<>();
    private final JSONObject current = new JSONObject(), units = new JSONObject(), pressures = new JSONObject();

    private static Set<String> keys() {
        Set<String> keys = new LinkedHashSet<>();
        for (String place : CarState.SIDES)
            keys.add("body.doors." + place + ".state");
        for (String place : CarState.SIDES)
            keys.add("body.windows." + place + ".position");
        for (String place : CarState.SIDES)
            keys.add("tyre." + place + ".pressure");
        for (String place : CarState.SIDES)
            keys.add("tyre." + place + ".temperature");
        keys.add("body.sunroof.position");
        keys.add("body.tailgate.state");
        keys.add("light.turnSignal.left");
        keys.add("light.turnSignal.right");
        keys.add("light.lowBeam");
        keys.add("light.highBeam");
        keys.add("light.hazard");
        keys.add("light.daytimeRunning");
        keys.add("light.side");
        return keys;
    }

    static int count() { return NEEDED.size(); }
    /**
     * Kept names pile up across calls and are never removed, and the returned array lists every
     * name kept so far. Entries whose subscriptionMode is "none" are skipped.
     */
    JSONArray select(JSONArray all) throws JSONException {
        for (int i = 0; i < all.length(); i++) { JSONObject item = all.getJSONObject(i);
            String name = item.optString("name");
            if (NEEDED.contains(name) && !"none".equals(item.optString("subscriptionMode"))) fields.add(name);
        }
        return new JSONArray(fields);
    }
    JSONObject merge(JSONObject data) throws JSONException { return merge(data, false); }
    /**
     * A flat dotted key wins over a nested path; with missingOnly, names that already have a value
     * are left untouched.
     */
    JSONObject merge(JSONObject data, boolean missingOnly) throws JSONException {
        for (String key : fields) {
            if (missingOnly && current.has(key)) continue;
            if (data.has(key)) { update(key, data, key); continue; }
            String[] path = key.split("\\."); JSONObject group = data;
            for (int i = 0; i < path.length - 1 && group != null; i++) {
                if (!group.has(path[i])) { group = null; break; }
                group = group.optJSONObject(path[i]);
                // A path segment that exists but does not hold an object drops the stored value; a
                // segment that is absent leaves it unchanged.
                if (group == null) { current.remove(key); pressures.remove(key); units.remove(key); }
            }
            if (group != null) update(key, group, path[path.length - 1]);
        }
        return current;
    }
    JSONObject current() { return current; }
    private void update(String name, JSONObject group, String leaf) throws JSONException {
        if (name.endsWith(".pressure")) {
            String unit = leaf + "Unit";
            if (group.has(leaf)) pressures.put(name, group.opt(leaf));
            if (group.has(unit)) units.put(name, group.opt(unit));
            // With no unit ever seen, unit 3 applies: a raw 250 becomes 2.5.
            current.put(name, bar(pressures.opt(name), units.optInt(name, 3)));
        } else if (group.has(leaf)) current.put(name, value(name, group.opt(leaf)));
    }

    /**
     * Returns null for non-numbers, raw values outside 0 to 4091 and unknown unit codes; unit 2
     * turns 320 into about 2.21.
     */
    private static Double bar(Object raw, int unit) {
        if (!(raw instanceof Number)) return null; double value = ((Number)raw).doubleValue();
        if (value < 0 || value >= 4092) return null;
        switch (unit) { case 1: return value / 10; case 2: return value * .006894757; case 3: return value / 100; default: return null; }
    }

    /**
     * Returns null outside the accepted range: −20 to 120 for temperatures, 0 to 100 for
     * positions, 1 or 2 for hazard and daytime running, and 0 or 1 for every other signal.
     */
    static Number value(String name, Object raw) {
        if (!(raw instanceof Number)) return null; double value = ((Number)raw).doubleValue();
        if (name.endsWith(".temperature")) return value >= -20 && value <= 120 ? value : null;
        if (name.endsWith(".position")) return value >= 0 && value <= 100 ? value : null;
        if ("light.hazard".equals(name) || "light.daytimeRunning".equals(name)) return value == 1 || value == 2 ? value : null;
        return value == 0 || value == 1 ? value : null;
    }
}
