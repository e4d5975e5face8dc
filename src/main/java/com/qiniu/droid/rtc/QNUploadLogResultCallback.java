package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 日志上传结果回调接口
 */
public interface QNUploadLogResultCallback {

    /**
     * 日志上传进度回调
     *
     * @param logId        日志的 Log Id
     * @param uploadedSize 已上传的日志大小
     * @param totalSize    待上传的日志总大小
     */
    @CalledByNative
    void onUploadProgress(String logId, int uploadedSize, int totalSize);
}
