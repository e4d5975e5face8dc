/*
 * Static helpers that list a directory or read a whole text file as UTF-8. Each returns null
 * instead of throwing when the input is absent or reading fails, and a failed read is also logged
 * as a warning through Logger.
 */
package com.qiniu.droid.rtc.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Returns null when the directory is null, missing or cannot be listed.
     */
    public static File[] listFiles(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return null;
        }
        return dir.listFiles();
    }

    /**
     * Reads a text file. With keepLineBreaks each line ends with "\n"; otherwise the lines are
     * joined without separators. Returns null when the file is missing or cannot be read.
     */
    public static String readFile(File file, boolean keepLineBreaks) {
        if (file == null || !file.isFile()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Try-with-resources closes the reader, and with it the FileInputStream it wraps, whether
        // the loop ends normally or throws.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            // readLine strips each terminator (\n, \r or \r\n). So "a\r\nb" becomes "ab", or
            // "a\nb\n" with keepLineBreaks, and an empty file gives an empty string rather than
            // null.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                if (keepLineBreaks) {
                    sb.append('\n');
                }
            }
        } catch (IOException e) {
            Logger.w(TAG, "read " + file.getName() + " failed: " + e.getMessage());
            return null;
        }
        return sb.toString();
    }
}
