package com.gardafen.members.sdk.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Conversions between org.json values and plain Java maps and lists. Nested objects and arrays are
 * converted all the way down, so a JSONObject holding a JSONArray of JSONObjects becomes a
 * HashMap holding an ArrayList of HashMaps, and back.
 */
public final class JSON {

    /**
     * Builds the JSON value for a Java value: a Map becomes a JSONObject (keys through
     * String.valueOf), a Collection or array becomes a JSONArray, null becomes JSONObject.NULL, and
     * strings, numbers, booleans and values already in JSON form are kept as they are. Any other
     * object is stored as its toString(). For example, {a=1, b=[x, {c=true}]} gives
     * {"a":1,"b":["x",{"c":true}]}.
     */
    public static Object toJSON(Object object) throws JSONException {
        if (object == null || object == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        if (object instanceof JSONObject || object instanceof JSONArray) {
            return object;
        }
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Map<?, ?> map = (Map<?, ?>) object;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
            }
            return json;
        }
        if (object instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object value : (Collection<?>) object) {
                json.put(toJSON(value));
            }
            return json;
        }
        if (object.getClass().isArray()) {
            JSONArray json = new JSONArray();
            int length = Array.getLength(object);
            for (int i = 0; i < length; i++) {
                json.put(toJSON(Array.get(object, i)));
            }
            return json;
        }
        if (object instanceof String || object instanceof Number || object instanceof Boolean) {
            return object;
        }
        return object.toString();
    }

    /**
     * Converts a JSONObject to a HashMap whose nested objects and arrays are HashMaps and
     * ArrayLists, and whose JSON nulls are null. A null object gives an empty map.
     */
    public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        if (object == null) {
            return map;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    /**
     * Converts a JSONArray to an ArrayList, converting nested values as toMap does. A null array
     * gives an empty list.
     */
    public static ArrayList<Object> toList(JSONArray array) throws JSONException {
        ArrayList<Object> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    /**
     * Converts one JSON value: JSONObject.NULL gives null, a JSONObject a HashMap, a JSONArray an
     * ArrayList; strings, numbers and booleans are returned as they are.
     */
    public static Object fromJson(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        }
        return json;
    }

    /**
     * Copies every entry of source into destination. A key present in both takes the value from
     * source. A null source or destination leaves destination unchanged.
     */
    public static void addAll(JSONObject source, JSONObject destination) throws JSONException {
        if (source == null || destination == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            destination.put(key, source.get(key));
        }
    }
}
