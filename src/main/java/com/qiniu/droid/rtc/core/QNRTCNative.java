/*
 * Bridges the Java side to the native engine through JNI. It holds the engine pointer, which init
 * sets and deInit clears. Most methods forward directly to their native counterpart. Platform
 * events of the types APIFired, DeviceChanged and AudioModeChanged instead go through a lazily
 * created "QNRTC" HandlerThread. There they are recorded if the pointer is non-zero and buffered
 * otherwise, and init sends a flush message so the buffered events get recorded. All other event
 * types go to native code at once, on the calling thread.
 */
package com.qiniu.droid.rtc.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNLogConfig;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNUploadLogResultCallback;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;
import com.qiniu.droid.rtc.utils.AppUtils;
import com.qiniu.droid.rtc.utils.PeerConnectionFactoryUtils;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class QNRTCNative {

    /**
     * Created and cleared only while holding the class lock. It is volatile so that init, which
     * reads it without the lock, sees the current handler.
     */
    private static volatile NativeEventHandler eventHandler;
    /**
     * Zero means no engine. The handler thread reads it to choose between recording and buffering,
     * so writes must be visible across threads.
     */
    private static volatile long nativePtr;

    public static void init(QNRTCSetting setting, String cacheDir, PeerConnectionFactoryUtils.Builder factoryBuilder) {
        // The hardware-codec flag chooses between the device codec type from AppUtils and the
        // fixed value 2.
        nativePtr = nativeInit(setting,
                setting.isHWCodecEnabled() ? AppUtils.getHardwareCodecType() : 2,
                cacheDir, factoryBuilder);
        // A handler exists only if a queued-type event was recorded earlier. Message 1 makes the
        // handler thread replay its buffer now that nativePtr is set.
        if (eventHandler != null) {
            eventHandler.sendEmptyMessage(1);
        }
    }

    public static void deInit() {
        // nativePtr is reset before native teardown, so events handled from then on are queued
        // again instead of reaching an engine being released.
        long ptr = nativePtr;
        nativePtr = 0;
        nativeDeInit(ptr);
        // Uses the same lock as recordPlatformEvent, so no event can be posted to a handler that
        // is being quit. Quitting the looper discards messages still in its queue.
        synchronized (QNRTCNative.class) {
            if (eventHandler != null) {
                eventHandler.getLooper().quit();
                eventHandler = null;
            }
        }
    }

    public static long createClient(QNRTCClientConfig clientConfig, QNClientEventListener listener) {
        return nativeCreateClient(clientConfig, listener);
    }

    public static void recordPlatformEvent(PlatformEvent.PlatformEventType type, Object eventData) {
        // Only these three types are routed through the handler thread and can be buffered before
        // init.
        if (type == PlatformEvent.PlatformEventType.APIFired || type == PlatformEvent.PlatformEventType.DeviceChanged || type == PlatformEvent.PlatformEventType.AudioModeChanged) {
            // The handler thread is created lazily, on the first event that needs queuing. The lock
            // keeps deInit and other callers from nulling or replacing it meanwhile.
            synchronized (QNRTCNative.class) {
                if (eventHandler == null) {
                    HandlerThread ht = new HandlerThread("QNRTC");
                    ht.start();
                    eventHandler = new NativeEventHandler(ht.getLooper());
                }
                // What 0 asks the handler to record the event, or buffer it if the engine does not
                // exist yet.
                eventHandler.sendMessage(eventHandler.obtainMessage(0, new NativeEventHandler.PendingEvent(type, eventData)));
            }
        } else {
            nativeRecordPlatformEvent(type, eventData);
        }
    }

    public static void platformErrorHappened(PlatformEvent.EventSDKError sdkError) {
        nativePlatformErrorHappened(sdkError);
    }

    public static MicrophoneAudioTrackImpl createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig trackConfig) {
        return nativeCreateMicrophoneAudioTrack(trackConfig);
    }

    public static CustomAudioTrackImpl createCustomAudioTrack(QNCustomAudioTrackConfig trackConfig) {
        return nativeCreateCustomAudioTrack(trackConfig);
    }

    public static CameraVideoTrackImpl createCameraVideoTrack(QNCameraVideoTrackConfig trackConfig) {
        return nativeCreateCameraVideoTrack(trackConfig);
    }

    public static ScreenVideoTrackImpl createScreenVideoTrack(QNScreenVideoTrackConfig trackConfig) {
        return nativeCreateScreenVideoTrack(trackConfig);
    }

    public static CustomVideoTrackImpl createCustomVideoTrack(QNCustomVideoTrackConfig trackConfig) {
        return nativeCreateCustomVideoTrack(trackConfig);
    }

    public static void setLogConfig(QNLogConfig logConfig) {
        nativeSetLogConfig(logConfig);
    }

    public static void uploadLog(String description, QNUploadLogResultCallback callback) {
        nativeUploadLog(description, callback);
    }

    /**
     * Measures the volume of the given audio bytes using the native client the pointer refers to.
     */
    public static float getVolumeLevel(byte[] data, long nativeClientPtr) {
        return nativeGetVolumeLevel(data, nativeClientPtr);
    }

    private native static long nativeInit(QNRTCSetting setting, int customHwCodec, String cacheDir, PeerConnectionFactoryUtils.Builder factoryBuilder);

    private native static void nativeDeInit(long nativePtr);

    private native static long nativeCreateClient(QNRTCClientConfig clientConfig, QNClientEventListener listener);

    private native static void nativeRecordPlatformEvent(PlatformEvent.PlatformEventType eventType, Object object);

    private native static void nativePlatformErrorHappened(PlatformEvent.EventSDKError sdkError);

    private native static MicrophoneAudioTrackImpl nativeCreateMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig trackConfig);

    private native static CustomAudioTrackImpl nativeCreateCustomAudioTrack(QNCustomAudioTrackConfig trackConfig);

    private native static CameraVideoTrackImpl nativeCreateCameraVideoTrack(QNCameraVideoTrackConfig trackConfig);

    private native static ScreenVideoTrackImpl nativeCreateScreenVideoTrack(QNScreenVideoTrackConfig trackConfig);

    private native static CustomVideoTrackImpl nativeCreateCustomVideoTrack(QNCustomVideoTrackConfig trackConfig);

    private native static void nativeSetLogConfig(QNLogConfig logConfig);

    private native static void nativeUploadLog(String description, QNUploadLogResultCallback callback);

    private native static float nativeGetVolumeLevel(byte[] data, long nativeClientPtr);

    /**
     * Runs on the "QNRTC" thread, so all buffering and replay of queued platform events happens on
     * that one thread.
     */
    private static class NativeEventHandler extends Handler {

        static class PendingEvent {
            PlatformEvent.PlatformEventType eventType;
            Object eventData;

            PendingEvent(PlatformEvent.PlatformEventType type, Object data) {
                eventType = type;
                eventData = data;
            }
        }

        /**
         * Created on first use and touched only inside handleMessage. Because it is static, it is
         * shared by every handler instance created while the class is loaded.
         */
        private static List<PendingEvent> pendingEvents;

        public NativeEventHandler(@NonNull Looper looper) {
            super(looper);
        }

        // 0: record an event, or queue it until native init; 1: flush queued events
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    PendingEvent data = (PendingEvent) msg.obj;
                    // nativePtr is read when the message is handled, not when it was sent. An
                    // event sent before init but handled after it is therefore recorded directly.
                    if (nativePtr == 0) {
                        if (pendingEvents == null) {
                            pendingEvents = new ArrayList<>();
                        }
                        pendingEvents.add(data);
                        Logger.warn("QNRTC", "pending report event before init");
                    } else {
                        nativeRecordPlatformEvent(data.eventType, data.eventData);
                    }
                    break;
                case 1:
                    // With nothing buffered, the flush does nothing.
                    if (pendingEvents == null) {
                        break;
                    }
                    for (PendingEvent pendingEvent : pendingEvents) {
                        nativeRecordPlatformEvent(pendingEvent.eventType, pendingEvent.eventData);
                    }
                    // Clearing after the replay means a later flush, after a repeated init, does
                    // not record the same events twice.
                    pendingEvents.clear();
                    break;
            }
        }
    }
}
