/*
 * Wraps RTCSurfaceView for local preview and remembers one local video callback, so that restore()
 * can return the view to local mode: the saved callback is reinstalled, any remote callback is
 * cleared and beauty is enabled.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;

import com.qiniu.droid.rtc.renderer.video.RTCSurfaceView;

/**
 * 用于本地视频显示的 SurfaceView 类<p/>
 * 集成 {@link RTCSurfaceView} 的所有功能
 */
@Deprecated
public class QNLocalSurfaceView extends RTCSurfaceView {
    private static final String TAG = "QNLocalSurfaceView";

    /**
     * This is the last callback passed with isSaveCallback true. It stays null until then, so
     * restore() would install null.
     */
    private QNLocalVideoCallback mLocalVideoCallback;

    public QNLocalSurfaceView(Context context) {
        super(context);
    }

    public QNLocalSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QNLocalVideoCallback getLocalVideoCallback() {
        return mLocalVideoCallback;
    }

    @Override
    public void setLocalVideoCallback(QNLocalVideoCallback localVideoCallback) {
        setLocalVideoCallback(localVideoCallback, true);
    }

    /**
     * With isSaveCallback false, the callback reaches the superclass but is not remembered, so a
     * later restore() brings back the saved one.
     */
    public void setLocalVideoCallback(QNLocalVideoCallback localVideoCallback, boolean isSaveCallback) {
        super.setLocalVideoCallback(localVideoCallback);
        if (isSaveCallback) {
            this.mLocalVideoCallback = localVideoCallback;
        }
    }

    /**
     * 恢复状态
     */
    public void restore() {
        setLocalVideoCallback(mLocalVideoCallback);
        setRemoteVideoCallback(null);
        setBeautyEnabled(true);
    }
}
