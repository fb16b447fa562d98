/*
 * Converts React Native bridge arrays into org.json arrays, and org.json arrays into plain Object
 * arrays. Nested arrays are handled by recursion here, and nested maps or objects go to
 * HeaderParser.
 */
package com.selteto.backgroundUploads.engine;

import com.facebook.react.bridge.ReadableArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayConverter {

  /**
   * Each element is put back at its own index, so the order and count of elements are kept.
   */
  public static JSONArray toJsonArray(ReadableArray readableArray) throws JSONException {
    JSONArray array = new JSONArray();
    for (int i = 0; i < readableArray.size(); i++) {
      switch (readableArray.getType(i)) {
        case Null:
          array.put(i, null);
          break;
        case Boolean:
          array.put(i, readableArray.getBoolean(i));
          break;
        case Number:
          // The bridge type does not separate integers from fractions, so every number is read as
          // a double, and an integer 3 is stored as the Double 3.0.
          array.put(i, readableArray.getDouble(i));
          break;
        case String:
          array.put(i, readableArray.getString(i));
          break;
        case Map:
          array.put(i, HeaderParser.toJsonObject(readableArray.getMap(i)));
          break;
        case Array:
          array.put(i, toJsonArray(readableArray.getArray(i)));
          break;
      }
    }
    return array;
  }

  public static Object[] toObjectArray(JSONArray jsonArray) throws JSONException{
    Object[] objectArray = new Object[jsonArray.length()];
    for (int i=0; i<jsonArray.length(); i++) {
      Object value = jsonArray.get(i);
      // Values that are neither JSONObject nor JSONArray, including JSONObject.NULL, are copied
      // unchanged.
      if(value instanceof JSONObject) {
        value = HeaderParser.toMap((JSONObject) value);
      }

      if(value instanceof JSONArray) {
        value = toObjectArray((JSONArray) value);
      }

      objectArray[i] = value;
    }

    return objectArray;
  }

}
