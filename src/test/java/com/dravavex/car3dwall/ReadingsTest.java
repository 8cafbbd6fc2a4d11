/*
 * Exercises Readings, which keeps the names it wants from a host's field list and merges incoming
 * value objects into one current object keyed by flat dotted names. Values may arrive flat or
 * nested along the dots, and they are checked against per-field ranges. Tyre pressure is scaled
 * from a raw number and a unit, which may arrive in separate merges and are both remembered
 * between them.
 */
package com.dravavex.car3dwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ReadingsTest {
    private static final String DOOR = "body.doors.frontLeft.state", TYRE = "tyre.frontLeft.pressure";

    /**
     * Builds a Readings whose field list is just the given names, each offered with no
     * subscription mode.
     */
    private static Readings readings(String... names) throws Exception {
        JSONArray all = new JSONArray();
        for (String name : names) all.put(new JSONObject().put("name", name));
        Readings readings = new Readings();
        readings.select(all);
        return readings;
    }

    @Test
    public void selectKeepsWantedSubscribableNamesAcrossCalls() throws Exception {
        Readings readings = new Readings();
        readings.select(new JSONArray("[{\"name\":\"" + DOOR + "\"},{\"name\":\"vendor.extra\"},"
                + "{\"name\":\"light.hazard\",\"subscriptionMode\":\"none\"}]"));
        // The second select adds to the first: the door name kept earlier is still in the returned
        // list, while the vendor name and the hazard offered with mode none were left out.
        JSONArray kept = readings.select(new JSONArray("[{\"name\":\"" + TYRE + "\",\"subscriptionMode\":\"onChange\"}]"));
        assertEquals("[\"" + DOOR + "\",\"" + TYRE + "\"]", kept.toString());
    }

    @Test
    public void flatKeysBeatNestedAndValuesOutsideTheirRangesAreDropped() throws Exception {
        Readings readings = readings(DOOR, "body.windows.frontLeft.position", "tyre.frontLeft.temperature",
                "light.hazard", "light.turnSignal.left");
        // The door is given both as a flat key and nested under body; the flat 1 wins over the
        // nested 0, and the nested window value lands in current under its dotted name.
        JSONObject current = readings.merge(new JSONObject("{\"" + DOOR + "\":1,\"body\":{\"doors\":{\"frontLeft\":{\"state\":0}},"
                + "\"windows\":{\"frontLeft\":{\"position\":100}}},\"tyre.frontLeft.temperature\":-20,"
                + "\"light.hazard\":2,\"light.turnSignal.left\":0}"));
        assertEquals("{\"" + DOOR + "\":1,\"body.windows.frontLeft.position\":100,\"tyre.frontLeft.temperature\":-20,"
                + "\"light.hazard\":2,\"light.turnSignal.left\":0}", current.toString());
        // Each value here is rejected: 2 for the door, 101 against the 100 kept, -21 against -20,
        // 0 for the hazard and the turn signal as a string. A rejected value removes its key
        // instead of leaving the old one, and merge hands back the same object, so current shows
        // the removals.
        readings.merge(new JSONObject("{\"" + DOOR + "\":2,\"body.windows.frontLeft.position\":101,"
                + "\"tyre.frontLeft.temperature\":-21,\"light.hazard\":0,\"light.turnSignal.left\":\"1\"}"));
        assertEquals("{}", current.toString());
    }

    @Test
    public void pressureAndUnitArriveApartAndGiveBar() throws Exception {
        Readings readings = readings(TYRE);
        JSONObject current = readings.merge(new JSONObject("{\"tyre\":{\"frontLeft\":{\"pressure\":320}}}"));
        // With no unit seen yet, the raw 320 is divided by 100.
        assertEquals(3.2, current.getDouble(TYRE), 1e-9);
        // The unit alone is enough: the stored raw 320 is converted again with the factor for unit
        // 2.
        readings.merge(new JSONObject("{\"tyre\":{\"frontLeft\":{\"pressureUnit\":2}}}"));
        assertEquals(320 * .006894757, current.getDouble(TYRE), 1e-9);
        readings.merge(new JSONObject("{\"tyre\":{\"frontLeft\":{\"pressure\":25,\"pressureUnit\":1}}}"));
        assertEquals(2.5, current.getDouble(TYRE), 1e-9);
        // Unit 1 stays set, so raw values scale by a tenth; 4091 and 0 are kept, while 4092 and -1
        // remove the key.
        for (Object[] raw : new Object[][]{{4091, 409.1}, {4092, null}, {0, 0.0}, {-1, null}}) {
            readings.merge(new JSONObject().put(TYRE, raw[0]));
            assertEquals(raw[1], current.opt(TYRE));
        }
        // An unknown unit code removes the pressure even though the raw value is valid.
        readings.merge(new JSONObject("{\"tyre\":{\"frontLeft\":{\"pressure\":25,\"pressureUnit\":4}}}"));
        assertFalse(current.has(TYRE));
    }

    @Test
    public void aNonObjectSegmentDropsTheValueAnAbsentOneKeepsIt() throws Exception {
        Readings readings = readings(DOOR, TYRE);
        JSONObject current = readings.merge(new JSONObject("{\"" + DOOR + "\":1,\"tyre\":{\"frontLeft\":{\"pressure\":25,\"pressureUnit\":1}}}"));
        // An empty body object leaves the door reading in place.
        readings.merge(new JSONObject("{\"body\":{}}"));
        assertEquals(1, current.getInt(DOOR));
        // doors as a number and tyre as a string make both paths unreadable, which drops both
        // values.
        JSONObject off = new JSONObject("{\"body\":{\"doors\":5},\"tyre\":\"off\"}");
        readings.merge(off);
        assertFalse(current.has(DOOR));
        assertFalse(current.has(TYRE));
        // 320 reads as 3.2 again, so the unit 1 set earlier was forgotten when tyre was not an
        // object.
        readings.merge(new JSONObject("{\"tyre\":{\"frontLeft\":{\"pressure\":320}}}"));
        assertEquals(3.2, current.getDouble(TYRE), 1e-9);
        readings.merge(off);
        // The raw pressure was forgotten too, so a unit arriving alone gives no value.
        readings.merge(new JSONObject("{\"tyre\":{\"frontLeft\":{\"pressureUnit\":1}}}"));
        assertFalse(current.has(TYRE));
    }
}
