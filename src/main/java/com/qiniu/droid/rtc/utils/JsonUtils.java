/*
 * Wraps JSONObject.put so that a rejected value costs only that one field plus a warning naming
 * its key. Callers building an object field by field need no try block at each call.
 */
package com.qiniu.droid.rtc.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject.put without the checked exception: a value JSON cannot hold (NaN, infinity) is
 * logged and left out.
 */
public class JsonUtils {
    private static final String TAG = "JsonUtils";

    /**
     * Primitives arrive boxed, so a float is kept as a Float: 0.1f is written as 0.1 and not as
     * its double expansion.
     */
    public static void put(JSONObject jsonObject, String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            Logger.w(TAG, "put " + key + " failed: " + e.getMessage());
        }
    }
}
