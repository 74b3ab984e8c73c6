/*
 * Null-tolerant readers for org.json values plus form-value encoding, used where API answers are
 * parsed and request bodies are built.
 */
package com.FrameWork.URLRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lookups in parsed JSON that never throw: a missing int is 0, a missing or null string is "",
 * a missing object or array is null.
 */
public class JSON {

    public static int getIntegerFromJSON(JSONObject json, String key) {
        // optInt gives 0 for a missing key or a value that is not a number, and parses a numeric
        // string, so "12" gives 12.
        return json.optInt(key);
    }

    public static String getStringfromJSON(JSONObject json, String key) {
        // An absent key and JSON null both give ""; any other value is turned into text, so 5
        // gives "5".
        return json.isNull(key) ? "" : json.optString(key);
    }

    public static JSONArray getJSONArrayfromJSON(JSONObject json, String key) {
        return json.optJSONArray(key);
    }

    public static JSONObject getObjectFromJSON(JSONObject json, String key) {
        return json.optJSONObject(key);
    }

    public static JSONObject getObjectFromJSON(JSONArray json, int index) {
        return json.optJSONObject(index);
    }

    /** URL-encodes a value for a form body. */
    public static String encodeValue(String value) {
        try {
            // Spaces become '+' and reserved characters %XX, so "a b&c" gives "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
