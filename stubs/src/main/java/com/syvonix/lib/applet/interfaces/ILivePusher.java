// Stand-in for the host program's live-pusher plug-in interface (not rebuilt here): the members the plug-in overrides.
package com.syvonix.lib.applet.interfaces;

import android.content.Context;
import android.view.View;

import com.syvonix.lib.applet.model.LivePusherParams;
import com.syvonix.lib.applet.model.ShowNativeViewParams;

import java.util.Map;

public interface ILivePusher {

    boolean getBooleanValue(String key);

    void setBooleanValue(String key, boolean value);

    LivePusherParams getLivePusherParams();

    ShowNativeViewParams getShowNativeViewParams();

    EventHandler onCreateEventHandler(Context context, String nativeViewId, View view);

    View onCreateLivePusher(Context context, LivePusherParams params, ShowNativeViewParams nativeViewParams, Callback callback);

    void onUpdateLivePusher(Context context, LivePusherParams params, ShowNativeViewParams nativeViewParams, View view);

    void onDestroyLivePusher(Context context, String nativeViewId, View view);

    void onPagePause(boolean isByNavigate);

    void onPageResume(boolean isByNavigate);

    /** The control events of a live-pusher view. */
    interface EventHandler {
        void livePusherStart(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherStop(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherPause(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherResume(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherStartPreview(Map<String, Object> data, INativeView.ICallback callback);

        void livePusherStopPreview(Map<String, Object> data, INativeView.ICallback callback);
    }

    /** The reports of a live-pusher view to the page. */
    interface Callback {
        void onStateChange(Map<String, Object> status);

        void onNetStatus(Map<String, Object> status);

        void onError(Map<String, Object> status);
    }
}
