package com.qiniu.droid.rtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.qiniu.droid.rtc.capture.screen.ScreenCaptureRequester;

import org.webrtc.Logging;

/**
 * 录屏权限申请辅助类
 */
public class QNScreenCaptureUtil {
    private static final String TAG = "QNScreenCaptureUtil";

    /**
     * 录屏权限申请请求码
     * 使用方可用 QNScreenCaptureUtil.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE 过滤回调
     */
    public static final int SCREEN_CAPTURE_PERMISSION_REQUEST_CODE = 8000;

    /**
     * 申请录屏权限的接口
     *
     * @param activity 当前 Activity
     * @return 是否可以开始申请
     *
     */
    public static boolean requestScreenCapture(Activity activity) {
        // Below API 21 nothing is requested. The call only logs and returns false.
        if (isScreenCaptureSupported()) {
            ScreenCaptureRequester.request(activity);
            return true;
        } else {
            Logging.e(TAG, "OS API < 21, unable to use screen capture");
            return false;
        }
    }

    /**
     * 判断是否支持录屏操作
     *
     * @return 是否支持录屏操作
     */
    public static boolean isScreenCaptureSupported() {
        // LOLLIPOP is API 21, the first level that provides MediaProjection screen capture.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 将申请录屏权限操作的 ActivityResult 回传到这里
     *
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 回传的 Intent
     * @return 是否成功传递到 SDK 中
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The handler's result is returned unchanged. It tells whether the SDK took the Activity
        // result.
        return ScreenCaptureRequester.handleActivityResult(requestCode, resultCode, data);
    }
}
