/*
 * Converts an org.json object into a HashMap by walking its keys and recursing into nested
 * objects.
 */
package com.obrinex.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DictionaryUtils {

    private DictionaryUtils() {
    }

    /**
     * Nested objects become maps too; every other value is kept as org.json holds it.
     */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        // Being a HashMap, the result does not keep the JSON key order; arrays stay JSONArray, and
        // a JSON null stays the org.json null value.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return map;
    }
}
