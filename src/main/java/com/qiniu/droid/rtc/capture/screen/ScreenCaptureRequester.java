/*
 * Keeps screen-capture consent in one piece of static state: request opens the system consent
 * activity, handleActivityResult stores the returned Intent when the user agrees, and
 * getPermissionData hands that Intent to the capturer factory in the same package. The caller must
 * pass its activity's onActivityResult into handleActivityResult, or nothing is ever stored. Reads
 * and writes both lock on the class object.
 */
package com.qiniu.droid.rtc.capture.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.qiniu.droid.rtc.QNScreenCaptureUtil;
import com.qiniu.droid.rtc.utils.Logger;

/**
 * Asks the platform for the screen-capture permission and keeps the granted result, which
 * ScreenCapturerFactory needs to build a screen capturer.
 */
public class ScreenCaptureRequester {
    private static final String TAG = "ScreenCaptureRequester";

    /**
     * Holds the last granted result. A later grant replaces it, and a denial returns before the
     * assignment, so an earlier grant is kept.
     */
    private static Intent permissionData;

    /**
     * Shows the system's screen-capture dialog. Its result comes back to the activity's
     * onActivityResult with QNScreenCaptureUtil.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE.
     */
    public static void request(Activity activity) {
        MediaProjectionManager manager =
                (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Without the service no dialog appears, and no result ever arrives.
        if (manager == null) {
            Logger.e(TAG, "no MediaProjectionManager");
            return;
        }
        activity.startActivityForResult(manager.createScreenCaptureIntent(),
                QNScreenCaptureUtil.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE);
    }

    /**
     * Returns true only for this request code with a granted result; the result data is then kept
     * for the next screen capturer. Any other request code is not ours and is left alone.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != QNScreenCaptureUtil.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            Logger.w(TAG, "screen capture permission denied");
            return false;
        }
        synchronized (ScreenCaptureRequester.class) {
            permissionData = data;
        }
        Logger.i(TAG, "screen capture permission granted");
        return true;
    }

    static synchronized Intent getPermissionData() {
        return permissionData;
    }
}
