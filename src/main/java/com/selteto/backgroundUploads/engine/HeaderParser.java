package com.selteto.backgroundUploads.engine;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts React Native bridge maps to org.json objects, handing arrays to ArrayConverter, and
 * turns a header object into the string map that OkHttp's Headers.of takes.
 */
public class HeaderParser {

  public static JSONObject toJsonObject(ReadableMap readableMap) throws JSONException {
    JSONObject object = new JSONObject();
    ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      switch (readableMap.getType(key)) {
        case Null:
          object.put(key, JSONObject.NULL);
          break;
        case Boolean:
          object.put(key, readableMap.getBoolean(key));
          break;
        case Number:
          // JavaScript numbers arrive as doubles, so an integer 3 is stored as 3.0.
          object.put(key, readableMap.getDouble(key));
          break;
        case String:
          object.put(key, readableMap.getString(key));
          break;
        case Map:
          object.put(key, toJsonObject(readableMap.getMap(key)));
          break;
        case Array:
          object.put(key, ArrayConverter.toJsonArray(readableMap.getArray(key)));
          break;
      }
    }
    return object;
  }

  /**
   * Every value becomes a string: a whole number loses its ".0" (3.0 gives "3"), maps and arrays
   * give their JSON text, and JSON nulls are left out.
   */
  public static JSONObject normalize(JSONObject headers) throws JSONException {
    JSONObject normalized = new JSONObject();
    Iterator<String> keys = headers.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object value = headers.get(key);
      if (value == JSONObject.NULL) {
        continue;
      }
      if (value instanceof Number) {
        double number = ((Number) value).doubleValue();
        if (number == Math.rint(number) && !Double.isInfinite(number)) {
          value = (long) number;
        }
      }
      normalized.put(key, String.valueOf(value));
    }
    return normalized;
  }

  public static Map<String, String> toMap(JSONObject object) throws JSONException {
    Map<String, String> map = new LinkedHashMap<>();
    Iterator<String> keys = object.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      map.put(key, object.getString(key));
    }
    return map;
  }
}
