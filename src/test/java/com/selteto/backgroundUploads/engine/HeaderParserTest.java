/*
 * Tests HeaderParser's conversion of React Native maps to JSON, and of JSON headers to a string
 * map.
 */
package com.selteto.backgroundUploads.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class HeaderParserTest {

    @Test
    public void toJsonObjectKeepsEveryTypeAtAnyDepth() throws Exception {
        // Covers strings, doubles, booleans, null, a nested map and a nested array, including null
        // and false inside the nested values.
        JSONObject json = HeaderParser.toJsonObject(JavaOnlyMap.of(
                "text", "x", "count", 3.0, "on", true, "nothing", null,
                "map", JavaOnlyMap.of("rate", 1.5),
                "list", JavaOnlyArray.of(1.0, "two", JavaOnlyMap.of("inner", null), JavaOnlyArray.of(false))));

        assertEquals("x", json.getString("text"));
        assertEquals(3.0, json.getDouble("count"), 0);
        assertTrue(json.getBoolean("on"));
        // A null value has to survive as a JSON null key, not be dropped.
        assertTrue(json.has("nothing") && json.isNull("nothing"));
        assertEquals(1.5, json.getJSONObject("map").getDouble("rate"), 0);
        JSONArray list = json.getJSONArray("list");
        assertEquals("two", list.getString(1));
        assertTrue(list.getJSONObject(2).isNull("inner"));
        assertEquals(false, list.getJSONArray(3).getBoolean(0));
    }

    @Test
    public void headersBecomeStringsWithWholeNumbersAndNoNulls() throws Exception {
        // Once normalized, whole doubles lose their fraction (3.0 to "3", -2.0 to "-2"), 1.5 stays
        // "1.5", true becomes "true", and the null header disappears.
        JSONObject headers = HeaderParser.toJsonObject(JavaOnlyMap.of(
                "Authorization", "Bearer t", "X-Count", 3.0, "X-Below", -2.0, "X-Rate", 1.5,
                "X-Flag", true, "X-None", null));

        // Map equality ignores order, so the LinkedHashMap only makes the expected headers easier
        // to read.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("Authorization", "Bearer t");
        expected.put("X-Count", "3");
        expected.put("X-Below", "-2");
        expected.put("X-Rate", "1.5");
        expected.put("X-Flag", "true");
        assertEquals(expected, HeaderParser.toMap(HeaderParser.normalize(headers)));
    }
}
