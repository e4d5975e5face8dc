/*
 * Adds camera control to a local video track. The exposure bounds and zoom list are read from the
 * track, and values passed to the matching setters can be kept within them.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import java.util.List;

/**
 * 摄像头视频轨道
 */
public interface QNCameraVideoTrack extends QNLocalVideoTrack {

    void startCapture();

    void stopCapture();

    void switchCamera(QNCameraSwitchResultCallback callback);

    boolean turnLightOn();

    boolean turnLightOff();

    /**
     * The tap point comes with the view's width and height, so it is read relative to that view;
     * for example, (540, 960) in a 1080x1920 view is its centre.
     */
    void manualFocus(float x, float y, int viewWidth, int viewHeight);

    void setExposureCompensation(int value);

    int getMaxExposureCompensation();

    int getMinExposureCompensation();

    void setZoom(float zoom);

    List<Float> getZooms();

    void setMirror(boolean mirror);

    void setPreviewEnabled(boolean enabled);

    void setBeauty(QNBeautySetting beautySetting);

    void setWaterMark(QNVideoWaterMark waterMark);

    void pushImage(QNImage image);

    void setCameraEventListener(QNCameraEventListener listener);
}
