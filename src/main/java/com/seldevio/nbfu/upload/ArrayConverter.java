/*
 * Converts data between React Native arrays, org.json arrays and plain Object arrays. Nested maps
 * are handed to HeaderParser, and nested arrays recurse back into the same method. toJsonArray
 * reads each element by its ReadableType and writes it at the same index. toObjectArray then
 * unwraps a JSONArray into Java values, element by element.
 */
package com.seldevio.nbfu.upload;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.selteto.backgroundUploads.engine.HeaderParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayConverter {

    public static JSONArray toJsonArray(ReadableArray data) throws JSONException {
        JSONArray arrayJson = new JSONArray();
        // Each value is written at its own index rather than appended, so positions in the output
        // match the input.
        for (int indexData = 0; indexData < data.size(); indexData++) {
            ReadableType type = data.getType(indexData);
            switch (type) {
                case Null:
                    arrayJson.put(indexData, null);
                    break;
                case Boolean:
                    boolean valueBoolean = data.getBoolean(indexData);
                    arrayJson.put(indexData, valueBoolean);
                    break;
                case Number:
                    // Every number is read as a double, so an integer such as 3 is stored as the
                    // Double 3.0, and the int-versus-float distinction is lost.
                    double valueDouble = data.getDouble(indexData);
                    arrayJson.put(indexData, valueDouble);
                    break;
                case String:
                    String valueString = data.getString(indexData);
                    arrayJson.put(indexData, valueString);
                    break;
                case Map:
                    JSONObject valueJsonObject = HeaderParser.toJsonObject(data.getMap(indexData));
                    arrayJson.put(indexData, valueJsonObject);
                    break;
                case Array:
                    JSONArray valueJsonArray = toJsonArray(data.getArray(indexData));
                    arrayJson.put(indexData, valueJsonArray);
                    break;
                // Any other ReadableType writes nothing at this index.
                default:
                    break;
            }
        }
        return arrayJson;
    }

    /**
     * Nested objects become maps through HeaderParser and nested arrays become Object[], at any
     * depth.
     */
    public static Object[] toObjectArray(JSONArray data) throws JSONException {
        Object[] valuesObj = new Object[data.length()];
        for (int indexData = 0; indexData < data.length(); indexData++) {
            // A nested JSONObject is converted first. The JSONArray test that follows then only
            // matches values that were arrays to begin with.
            Object value = data.get(indexData);
            if (value instanceof JSONObject) {
                value = HeaderParser.toMap((JSONObject) value);
            }
            if (value instanceof JSONArray) {
                value = toObjectArray((JSONArray) value);
            }
            valuesObj[indexData] = value;
        }
        return valuesObj;
    }

}
