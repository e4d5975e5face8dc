// Stand-in for the host program's live-player plug-in interface (not rebuilt here): the members the plug-in overrides.
package com.syvonix.lib.applet.interfaces;

import android.content.Context;
import android.view.View;

import com.syvonix.lib.applet.model.LivePlayerParams;
import com.syvonix.lib.applet.model.ShowNativeViewParams;

import java.util.Map;

public interface ILivePlayer {

    int getState();

    boolean getBooleanValue(String key);

    void setBooleanValue(String key, boolean value);

    LivePlayerParams getLivePlayerParams();

    ShowNativeViewParams getShowNativeViewParams();

    EventHandler onCreateEventHandler(Context context, String nativeViewId, View view);

    View onCreateLivePlayer(Context context, LivePlayerParams params, ShowNativeViewParams nativeViewParams, Callback callback);

    void onUpdateLivePlayer(Context context, LivePlayerParams params, ShowNativeViewParams nativeViewParams, View view);

    void onDestroyLivePlayer(Context context, String nativeViewId, View view);

    void onPagePause(boolean isByNavigate);

    void onPageResume(boolean isByNavigate);

    /** The control events of a live-player view. */
    interface EventHandler {
        void livePlayerExitFullScreen(Map<String, Object> data, INativeView.ICallback callback);

        void livePlayerExitPictureInPicture(Map<String, Object> data, INativeView.ICallback callback);

        void livePlayerMute(Map<String, Object> data, INativeView.ICallback callback);

        void livePlayerPlay(Map<String, Object> data, INativeView.ICallback callback);

        void liveplayerPause(Map<String, Object> data, INativeView.ICallback callback);

        void liveplayerRequestFullScreen(Map<String, Object> data, INativeView.ICallback callback);

        void liveplayerResume(Map<String, Object> data, INativeView.ICallback callback);

        void liveplayerSnapshot(Map<String, Object> data, INativeView.ICallback callback);

        void liveplayerStop(Map<String, Object> data, INativeView.ICallback callback);
    }

    /** The reports of a live-player view to the page. */
    interface Callback {
        void onStateChange(Map<String, Object> status);

        void onNetStatus(Map<String, Object> status);

        void onAudioVolumeNotify(Map<String, Object> status);

        void onSameLayerSurfaceSizeChange(Map<String, Object> size);
    }
}
