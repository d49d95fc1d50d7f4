/*
 * Wraps one shared Gson. fromJson returns null for null or blank text instead of parsing it, and
 * copy makes a deep copy by writing and re-reading JSON.
 */
package com.calletro.ocvpnaio;

import com.google.gson.Gson;

public class JsonUtils {
    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> cls) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return gson.fromJson(json, cls);
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    public static <T> T copy(Object obj, Class<T> cls) {
        return gson.fromJson(gson.toJson(obj), cls);
    }
}
