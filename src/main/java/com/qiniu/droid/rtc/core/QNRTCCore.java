/*
 * Static entry point to the RTC engine. It holds one RtcManager, at most one QNRTCClient, and the
 * render views registered with it. init must run first: it starts file logging, builds the
 * manager, initializes the native engine, records two platform events and applies a default log
 * config. A second init call is ignored. Most other methods check whether the manager exists: the
 * create methods return null before init, and the setters log a warning and do nothing. Client
 * events from native code pass through ClientListenerProxy, which moves them onto the main thread
 * and drops them once their session is no longer valid. deinit undoes init in reverse order, so
 * init can run again afterwards.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNInnerClassUtil;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNLogConfig;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNUploadLogResultCallback;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMixingManager;
import com.qiniu.droid.rtc.renderer.audio.RtcAudioManager;
import com.qiniu.droid.rtc.utils.SharedLibraryNameHelper;
import com.qiniu.droid.rtc.utils.PeerConnectionFactoryUtils;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;

public class QNRTCCore {

    /**
     * Non-null only between a completed init and deinit. Most methods use this null check to tell
     * whether the engine is initialized.
     */
    private static RtcManager manager;

    /**
     * At most one client exists at a time. Because the field is private and only deinit resets it,
     * each createClient call after the first returns null until deinit runs.
     */
    private static QNRTCClient client;

    /**
     * Set last in init and cleared last in deinit. Both methods are synchronized on the class, so
     * two inits cannot interleave.
     */
    private static boolean initialized;

    /**
     * Filled by addRenderView. deinit releases the views and empties the list.
     */
    private static List<QNRenderView> renderViews = new ArrayList<>();

    /**
     * Any later call is logged and ignored until deinit clears the flag, so the setting and
     * listener passed to that call are not applied.
     */
    public static synchronized void init(Context context, QNRTCSetting setting, QNRTCEventListener listener) {
        if (initialized) {
            Logger.warn("QNRTCCore", "Already init QNRTC!");
            return;
        }
        // From here on the SDK's log messages also go to the log files (Logger hands them over).
        QNFileLogHelper.getInstance().init(context);
        Logger.startFileLog();
        // A null setting is replaced by one with default values, so the manager, native init and
        // the library-directory check below all see the same object.
        if (setting == null) {
            setting = new QNRTCSetting();
        }
        manager = new RtcManager(context, setting);
        manager.setEventListener(listener);
        // Native init gets the setting, the app's files directory as its cache directory, and a
        // factory builder carrying the context and setting. QNRTCNative.init also flushes any
        // platform events queued before the engine existed.
        QNRTCNative.init(setting, context.getFilesDir().getPath(),
                new PeerConnectionFactoryUtils.Builder()
                        .setContext(context)
                        .setSetting(setting));
        // Neither of these event types is among the ones QNRTCNative queues, so both go straight
        // to native code now that the engine is up.
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.BaseInfo, new PlatformEvent.EventBaseInfo());
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.PlatInfo, new PlatformEvent.EventPlatformInfoForConfig());
        // Builds a default log config from the context and applies it both to WebRTC's debug
        // output and to native code.
        setLogConfig(new QNLogConfig(context));

        // The value is non-null only if the setter accepted an existing directory.
        if (setting.getCustomSharedLibraryDir() != null) {
            SharedLibraryNameHelper.getInstance().setLibraryDir(setting.getCustomSharedLibraryDir());
        }

        Logger.info("QNRTCCore", "QNRTCCore init, version: WebRTC-7dc51ce88f62;QNDroidRTC-e2792d1c1");
        // If any earlier step throws, the flag stays false and a later init can try again.
        initialized = true;
    }

    /**
     * Must be called between init and deinit. Outside that window manager is null and the call
     * throws NullPointerException.
     */
    public static void setSdkConfig(RTCSdkConfig sdkConfig) {
        manager.initialize(sdkConfig);
    }

    public synchronized static void deinit() {
        // Logged before the check, so even an ignored call leaves a trace.
        Logger.info("QNRTCCore", "QNRTCCore deinit");
        if (!initialized) {
            Logger.warn("QNRTCCore", "deinit without init QNRTC!");
            return;
        }
        // The client leaves its room before its native object is destroyed. The field is then
        // cleared, so createClient works again after the next init.
        if (client != null) {
            client.leave();
            QNInnerClassUtil.innerDestroyClient(client);
            client = null;
        }
        // Only QNSurfaceView and QNTextureView instances are released here; the list is cleared
        // either way.
        for (QNRenderView qnRenderView : renderViews) {
            if (qnRenderView instanceof QNSurfaceView) {
                ((QNSurfaceView) qnRenderView).release();
            } else if (qnRenderView instanceof QNTextureView) {
                ((QNTextureView) qnRenderView).release();
            }
        }
        renderViews.clear();
        // The manager is torn down before native deinit, and native deinit also stops the
        // platform-event thread.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        QNRTCNative.deInit();
        initialized = false;
    }

    /**
     * Returns null when a client already exists or init has not run. Otherwise it wraps the native
     * client handle and binds the listener to the main looper and the manager's current session
     * id.
     */
    public static synchronized QNRTCClient createClient(QNRTCClientConfig clientConfig, QNClientEventListener listener) {
        if (client != null || manager == null) {
            Logger.warn("QNRTCCore", "Create client with manager " + manager + ", client " + client);
            return null;
        }
        client = QNInnerClassUtil.innerCreateRTCClient(QNRTCNative.createClient(clientConfig, new ClientListenerProxy(listener, new Handler(Looper.getMainLooper()), manager.getSessionId())));
        return client;
    }

    /**
     * Each create method returns null with a warning before init and otherwise delegates to the
     * manager.
     */
    public static synchronized QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig trackConfig) {
        if (manager == null) {
            Logger.warn("QNRTCCore", "Create track with null manager.");
            return null;
        }
        return manager.createMicrophoneAudioTrack(trackConfig);
    }

    public static synchronized QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig trackConfig) {
        if (manager == null) {
            Logger.warn("QNRTCCore", "Create track with null manager.");
            return null;
        }
        return manager.createCustomAudioTrack(trackConfig);
    }

    public static synchronized QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig trackConfig) {
        if (manager == null) {
            Logger.warn("QNRTCCore", "Create track with null manager.");
            return null;
        }
        return manager.createCameraVideoTrack(trackConfig);
    }

    public static synchronized QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig trackConfig) {
        if (manager == null) {
            Logger.warn("QNRTCCore", "Create track with null manager.");
            return null;
        }
        return manager.createScreenVideoTrack(trackConfig);
    }

    public static synchronized QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig trackConfig) {
        if (manager == null) {
            Logger.warn("QNRTCCore", "Create track with null manager.");
            return null;
        }
        return manager.createCustomVideoTrack(trackConfig);
    }

    public static synchronized void publishLocalTrack(QNLocalTrack track) {
        if (manager == null) {
            return;
        }
        manager.removeTrack(track);
    }

    /**
     * Unlike the other setters, this one is not synchronized and returns without a warning when
     * the manager is null.
     */
    public static void setAudioScene(QNAudioScene audioScene) {
        if (manager == null) {
            return;
        }
        manager.setAudioScene(audioScene);
    }

    public static synchronized void setAudioRoute(boolean bySpeakerPhone) {
        if (manager == null) {
            Logger.warn("QNRTCCore", "Set audio route with null manager.");
            return;
        }
        manager.setSpeakerEnabled(bySpeakerPhone);
    }

    public static synchronized void setMute(boolean mute) {
        if (manager == null) {
            Logger.warn("QNRTCCore", "Set mute with null manager.");
            return;
        }
        manager.setAudioMuted(mute);
    }

    /**
     * Views can be added before init. They stay in the list until deinit releases them.
     */
    public static void addRenderView(QNRenderView renderView) {
        renderViews.add(renderView);
    }

    /**
     * Forwards client events to the main thread while the owning session is still valid.
     */
    private static class ClientListenerProxy implements QNClientEventListener {

        private final QNClientEventListener listener;
        private final Handler handler;
        /**
         * Captured when the client is created. Events are delivered only while the manager still
         * treats this id as valid.
         */
        private final long sessionId;

        ClientListenerProxy(QNClientEventListener listener, Handler handler, long sessionId) {
            this.listener = listener;
            this.handler = handler;
            this.sessionId = sessionId;
        }

        /**
         * Runs on the main thread when the posted event executes, not when it is posted. For
         * example, if deinit runs between native firing onUserLeft and the posted runnable
         * executing, manager is null by then and the event is dropped.
         */
        boolean isActive() {
            return listener != null && manager != null && manager.isSessionValid(sessionId);
        }

        @Override
        public void onConnectionStateChanged(QNConnectionState state, @Nullable QNConnectionDisconnectedInfo info) {
            // Every callback is posted to the same main-thread Handler, so listener calls arrive
            // in the order native code fired them.
            handler.post(() -> {
                if (isActive()) {
                    listener.onConnectionStateChanged(state, info);
                }
            });
        }

        @Override
        public void onUserJoined(String userId, String userData) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserJoined(userId, userData);
                }
            });
        }

        @Override
        public void onUserReconnecting(String userId) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserReconnecting(userId);
                }
            });
        }

        @Override
        public void onUserReconnected(String userId) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserReconnected(userId);
                }
            });
        }

        @Override
        public void onUserLeft(String userId) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserLeft(userId);
                }
            });
        }

        @Override
        public void onUserPublished(String userId, List<QNRemoteTrack> tracks) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserPublished(userId, tracks);
                }
            });
        }

        @Override
        public void onUserUnpublished(String userId, List<QNRemoteTrack> tracks) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserUnpublished(userId, tracks);
                }
            });
        }

        @Override
        public void onSubscribed(String userId, List<QNRemoteAudioTrack> remoteAudioTracks, List<QNRemoteVideoTrack> remoteVideoTracks) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onSubscribed(userId, remoteAudioTracks, remoteVideoTracks);
                }
            });
        }

        @Override
        public void onMessageReceived(QNCustomMessage message) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onMessageReceived(message);
                }
            });
        }

        @Override
        public void onMediaRelayStateChanged(String targetRoomName, QNMediaRelayState state) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onMediaRelayStateChanged(targetRoomName, state);
                }
            });
        }
    }

    public static void setLogConfig(QNLogConfig config) {
        // The level's ordinal picks the Logging.Severity at the same position, so the two enums
        // must list their levels in matching order, and an ordinal past the end throws
        // ArrayIndexOutOfBoundsException. A null level turns debug output off with LS_NONE.
        PeerConnectionFactory.enableLogToDebugOutput(config.getLogLevel() != null ?
                Logging.Severity.values()[config.getLogLevel().ordinal()] :
                Logging.Severity.LS_NONE);
        QNRTCNative.setLogConfig(config);
    }

    public static void uploadLog(String description, QNUploadLogResultCallback callback) {
        // Native code reports progress through the callback's onUploadProgress. No init check is
        // made here.
        QNRTCNative.uploadLog(description, callback);
    }

    public static void setAudioFrameListener(QNAudioFrameListener mixedListener) {
        if (manager == null) {
            Logger.warn("QNRTCCore", "Set mixed listener with null manager.");
            return;
        }
        manager.setAudioFrameListener(mixedListener);
    }

    public static RTCAudioMixingManager getMixer() {
        if (manager == null) {
            Logger.warn("QNRTCCore", "Get mixed instance with null manager.");
            return null;
        }
        return manager.getAudioRecorder();
    }

    public static void setLogFileEnabled(boolean enable) {
        // A null path prefix is passed on, leaving the location choice to the log helper;
        // setLogFileEnabledWithPath supplies an explicit prefix.
        QNFileLogHelper.getInstance().setLogFileEnabled(enable, null);
    }

    public static void setLogFileEnabledWithPath(boolean enable, String pathPrefix) {
        QNFileLogHelper.getInstance().setLogFileEnabled(enable, pathPrefix);
    }

    public static void setLogFileMaxCount(int count) {
        // Zero or negative counts are rejected with an error log, and the earlier maximum stays in
        // place.
        if (count <= 0) {
            Logger.error("QNRTCCore", "Log file count can not less than or equal to 0");
        } else {
            QNFileLogHelper.getInstance().setLogFileMaxCount(count);
        }
    }

    /**
     * This method and the two getters after it have no null check and so need init to have run.
     */
    public static EglBase.Context getEglContext() {
        return manager.getEglBaseContext();
    }

    public static RtcAudioManager getAudioRenderer() {
        return manager.getAudioEngine();
    }

    public static Context getContext() {
        return manager.getContext();
    }
}
