/*
 * Holds player settings as string keys mapped to arbitrary objects; setConfigure logs each pair
 * and overwrites any earlier value for the key, and getConfigure returns null for keys never set.
 */
package com.qiniu.droid.rtplayer;

import com.qiniu.droid.rtplayer.util.RTPlayerLog;

import java.util.HashMap;
import java.util.Map;

public class QNConfiguration {

    public static final String CONF_PLAY_STAT = "QNPlayConfStat";
    public static final String CONF_DEBUG_FILE = "QNPlayConfDebugFile";

    private Map<String, Object> mConfigures = new HashMap<>();

    public void setConfigure(String key, Object value) {
        RTPlayerLog.info("key: " + key + "; value: " + value + " in " + this);
        mConfigures.put(key, value);
    }

    public Object getConfigure(String key) {
        return mConfigures.get(key);
    }
}
