/*
 * Singleton that returns a fixed upload URL and turns one log file plus its base info lines into a
 * single JSON string. buildReport reads the file and merges every key of each base info line into
 * one object, then adds the file name and content. A bad info line is logged and left out, while
 * any other JSON failure drops the whole report.
 */
package com.qiniu.droid.rtc.qos;

import com.qiniu.droid.rtc.utils.FileUtils;
import com.qiniu.droid.rtc.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;

/**
 * Builds the log report that QNFileLogHelper uploads, and holds the address it goes to.
 */
public class QosReporter {
    private static final String TAG = "QosReporter";

    /**
     * The log collection service. Its real host is not part of these files; a run maps this name
     * to the collector it uses (e.g. with -Djdk.net.hosts.file), on this port.
     */
    private static final String UPLOAD_URL = "https://rtc-log.qos.invalid:8443/v1/logs";

    /**
     * The JVM initializes the holder class once, on the first getInstance call, so exactly one
     * instance is built, and only when it is first needed.
     */
    private static class InstanceHolder {
        private static final QosReporter INSTANCE = new QosReporter();
    }

    public static QosReporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private QosReporter() {
    }

    public String getUploadUrl() {
        return UPLOAD_URL;
    }

    /**
     * One JSON object: every field of the base info lines (one JSON object per line, as the
     * info file holds them; later lines win), the log file name as "log_name" and its lines as
     * "content". Returns null when the log file cannot be read or is empty.
     */
    public String buildReport(File logFile, String baseInfoContent) {
        String content = FileUtils.readFile(logFile, true);
        if (content == null || content.isEmpty()) {
            return null;
        }
        JSONObject report = new JSONObject();
        try {
            if (baseInfoContent != null) {
                // Duplicate keys across lines overwrite each other: {"a":1} followed by {"a":2}
                // gives a = 2.
                for (String line : baseInfoContent.split("\n")) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    try {
                        JSONObject info = new JSONObject(line);
                        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            report.put(key, info.get(key));
                        }
                    } catch (JSONException e) {
                        Logger.w(TAG, "skip bad info line: " + e.getMessage());
                    }
                }
            }
            // These are written after the info fields, so these two keys win over any info field
            // with the same name.
            report.put("log_name", logFile.getName());
            report.put("content", content);
        } catch (JSONException e) {
            Logger.e(TAG, "build report failed: " + e.getMessage());
            return null;
        }
        return report.toString();
    }
}
