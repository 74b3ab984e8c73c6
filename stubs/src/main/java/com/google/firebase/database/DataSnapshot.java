// Stand-in for Firebase Realtime Database's DataSnapshot: the JSON value as Maps, Lists, String,
// Long, Double and Boolean, as the real getValue gives it.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object json) {
        value = convert(json);
    }

    /**
     * Only casts, so a bean class throws ClassCastException here, where Firebase maps the value
     * onto that class's fields.
     */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }

    private static Object convert(Object json) {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, convert(o.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(convert(a.opt(i)));
            return list;
        }
        if (json instanceof Integer) return ((Integer) json).longValue();
        return json == JSONObject.NULL ? null : json;
    }
}
