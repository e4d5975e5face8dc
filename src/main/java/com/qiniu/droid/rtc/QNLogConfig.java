/*
 * Holds the log settings that native code reads through the @CalledByNative getters: level, output
 * directory, tag and maximum size. The constructors pick the app-specific external files directory
 * when storage is mounted and that directory exists, and otherwise the internal files directory.
 * The level defaults to INFO and the tag to the app name.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.os.Environment;

import com.qiniu.droid.rtc.utils.AppUtils;

import org.webrtc.CalledByNative;

public class QNLogConfig {
    /**
     * 获取日志输出级别
     */
    @CalledByNative
    public QNLogLevel getLogLevel() {
        return mLogLevel;
    }

    public void setLogLevel(QNLogLevel level) {
        mLogLevel = level;
    }

    /**
     * 获取日志输出目录
     */
    @CalledByNative
    public String getDir() {
        return mDir;
    }

    public void setDir(String dir) {
        mDir = dir;
    }


    /**
     * 获取日志输出前缀
     */
    @CalledByNative
    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    /**
     * 获取日志最大写入容量
     */
    @CalledByNative
    public long getMaxSizeInBytes() {
        return mMaxSizeInBytes;
    }

    public void setMaxSizeInBytes(long maxSizeInBytes) {
        mMaxSizeInBytes = maxSizeInBytes;
    }

    private QNLogLevel mLogLevel;

    private String mDir;

    private String mTag;

    /**
     * Defaults to 3 * 1024 * 1024 = 3,145,728 bytes unless setMaxSizeInBytes changes it.
     */
    private long mMaxSizeInBytes = 3 * 1024 * 1024L;


    public QNLogConfig(Context context) {
        this(context, QNLogLevel.INFO);
    }


    public QNLogConfig(Context context, QNLogLevel logLevel) {
        // getExternalFilesDir can return null even when storage is mounted, hence the second check
        // before its path is used.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && context.getExternalFilesDir(null) != null) {
            mDir = context.getExternalFilesDir(null).getPath();
        } else {
            mDir = context.getFilesDir().getAbsolutePath();
        }
        this.mLogLevel = logLevel;
        this.mTag = AppUtils.getAppName(context);
    }
}
