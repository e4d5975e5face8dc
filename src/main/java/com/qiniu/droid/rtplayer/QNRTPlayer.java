/*
 * Constants and callbacks together form one contract. getPlayerState and onPlayerStateChanged
 * report one of the STATE_ values, numbered 0 for IDLE up to 5 for ERROR. The extra in
 * onPlayerInfo has to be cast according to what. An app supplies settings through initPlayer and
 * configurePlayer, one render window of either type, and a stream through playUrl.
 */
package com.qiniu.droid.rtplayer;

import com.qiniu.droid.rtplayer.render.QNSurfaceView;
import com.qiniu.droid.rtplayer.render.QNTextureView;

/**
 * The player as an app drives it; PlayerImpl implements it. Listener callbacks arrive on the main
 * looper.
 */
public interface QNRTPlayer {
    int STATE_IDLE = 0;
    int STATE_INIT = 1;
    int STATE_READY = 2;
    int STATE_PLAYING = 3;
    int STATE_STOP = 4;
    int STATE_ERROR = 5;

    interface EventListener {
        /**
         * state is one of the STATE_ constants above, so a listener can compare it directly with
         * getPlayerState.
         */
        void onPlayerStateChanged(int state);

        /**
         * what: 0 first video frame, 1 first audio data, 2 video size (extra is a QNSize), 3 audio
         * track, 4 video track, 5 statistics (extra is a QNRTPlayerStats).
         */
        void onPlayerInfo(int what, Object extra);

        void onPlayerError(QNError error);
    }

    void initPlayer(QNRTPlayerSetting setting);

    void setEventListener(EventListener listener);

    void setSurfaceRenderWindow(QNSurfaceView surfaceView);

    void setTextureRenderWindow(QNTextureView textureView);

    void playUrl(QNRTPlayerUrl url);

    boolean isPlaying();

    boolean hasVideo();

    boolean hasAudio();

    int getPlayerState();

    void muteVideo(boolean mute);

    void muteAudio(boolean mute);

    void setVolume(float volume);

    float getVolume();

    void configurePlayer(QNConfiguration configuration);

    QNConfiguration getConfigure();

    void stopPlay();

    void releasePlayer();
}
