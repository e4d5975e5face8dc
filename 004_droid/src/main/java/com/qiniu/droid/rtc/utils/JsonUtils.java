package com.qiniu.droid.rtc.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject.put without the checked exception: a value JSON cannot hold (NaN, infinity) is
 * logged and left out.
 */
public class JsonUtils {
    private static final String TAG = "JsonUtils";

    public static void put(JSONObject jsonObject, String key, String value) {
        putObject(jsonObject, key, value);
    }

    public static void put(JSONObject jsonObject, String key, boolean value) {
        putObject(jsonObject, key, value);
    }

    public static void put(JSONObject jsonObject, String key, int value) {
        putObject(jsonObject, key, value);
    }

    public static void put(JSONObject jsonObject, String key, long value) {
        putObject(jsonObject, key, value);
    }

    /**
     * Kept as a Float, so 0.1f is written as 0.1 and not as its double expansion.
     */
    public static void put(JSONObject jsonObject, String key, float value) {
        putObject(jsonObject, key, value);
    }

    public static void put(JSONObject jsonObject, String key, double value) {
        putObject(jsonObject, key, value);
    }

    public static void put(JSONObject jsonObject, String key, JSONArray value) {
        putObject(jsonObject, key, value);
    }

    private static void putObject(JSONObject jsonObject, String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            Logger.w(TAG, "put " + key + " failed: " + e.getMessage());
        }
    }
}
