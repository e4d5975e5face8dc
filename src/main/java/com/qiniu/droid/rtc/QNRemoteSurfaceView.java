/*
 * Wraps RTCSurfaceView for remote video and remembers one remote video callback, so that restore()
 * can return the view to remote mode: the local callback is cleared, the saved remote callback is
 * reinstalled and beauty is disabled.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;

import com.qiniu.droid.rtc.renderer.video.RTCSurfaceView;

/**
 * 用于远端视频显示的 SurfaceView 类<p/>
 * 集成 {@link RTCSurfaceView} 的所有功能
 */
@Deprecated
public class QNRemoteSurfaceView extends RTCSurfaceView {
    private static final String TAG = "QNRemoteSurfaceView";

    /**
     * This is the last callback passed with isSaveCallback true. It stays null until then, so
     * restore() would install null.
     */
    private QNRemoteVideoCallback mRemoteVideoCallback;

    public QNRemoteSurfaceView(Context context) {
        super(context);
    }

    public QNRemoteSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QNRemoteVideoCallback getRemoteVideoCallback() {
        return mRemoteVideoCallback;
    }

    @Override
    public void setRemoteVideoCallback(QNRemoteVideoCallback remoteVideoCallback) {
        setRemoteVideoCallback(remoteVideoCallback, true);
    }

    /**
     * With isSaveCallback false, the callback reaches the superclass but is not remembered, so
     * restore() reverts to the last saved one.
     */
    public void setRemoteVideoCallback(QNRemoteVideoCallback remoteVideoCallback, boolean isSaveCallback) {
        super.setRemoteVideoCallback(remoteVideoCallback);
        if (isSaveCallback) {
            this.mRemoteVideoCallback = remoteVideoCallback;
        }
    }

    /**
     * 恢复状态
     */
    public void restore() {
        setLocalVideoCallback(null);
        setRemoteVideoCallback(mRemoteVideoCallback);
        setBeautyEnabled(false);
    }
}
