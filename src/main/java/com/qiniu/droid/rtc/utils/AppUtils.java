/*
 * Stateless static helpers that read app, device and codec facts from Android services.
 * getBundleId, getAppVersion, getAppName and getDeviceId return an empty string for a null Context
 * instead of throwing. getHardwareCodecType scans the codec list for a hardware H.264 encoder, and
 * getPackageInfo turns a missing package into null for getAppVersion.
 */
package com.qiniu.droid.rtc.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.provider.Settings;

/**
 * Package, version, device and permission facts read from the platform.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";

    /**
     * Codec types handed to native: 1 uses the platform's MediaCodec; 2, which native also gets
     * when hardware codecs are disabled, is the software codec.
     */
    private static final int HARDWARE_CODEC_MEDIACODEC = 1;
    private static final int HARDWARE_CODEC_NONE = 2;

    /**
     * Throws even when Java assertions are disabled, because it does not use the assert keyword.
     */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        // Checks against this process's own pid and uid, so it reports what this app holds.
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public static String getBundleId(Context context) {
        return context == null ? "" : context.getPackageName();
    }

    /**
     * The version name of the app's package, or "" when the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getAppName(Context context) {
        if (context == null) {
            return "";
        }
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        CharSequence label = applicationInfo == null ? null : context.getPackageManager().getApplicationLabel(applicationInfo);
        // Falls back to the package name when no label is found.
        return label == null ? context.getPackageName() : label.toString();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The platform's ANDROID_ID, or "" when it is not available.
     */
    public static String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * MediaCodec when the device lists an H.264 encoder that is not a software one, otherwise the
     * software codec.
     */
    public static int getHardwareCodecType() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            // Skips decoders and the platform's software encoders, which are named with the
            // OMX.google. or c2.android. prefix.
            if (!info.isEncoder() || info.getName().startsWith("OMX.google.") || info.getName().startsWith("c2.android.")) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // The first matching encoder decides the result, and the type match ignores case.
                if (MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(type)) {
                    return HARDWARE_CODEC_MEDIACODEC;
                }
            }
        }
        return HARDWARE_CODEC_NONE;
    }

    /**
     * The app's private data directory, e.g. /data/user/0/<package>.
     */
    public static String getDataDir(Context context) {
        return context.getApplicationInfo().dataDir;
    }

    /**
     * External OES textures need OpenGL ES 2.0 or newer, as reported by the activity manager.
     */
    public static boolean isOesSupported(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in the upper 16 bits and the minor version in the
        // lower 16, so 0x20000 is 2.0, and 0x30000 (3.0) also passes.
        return info != null && info.reqGlEsVersion >= 0x20000;
    }

    private static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // Flags 0 requests only the basic package fields, which include versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w(TAG, "package info not found: " + e.getMessage());
            return null;
        }
    }
}
