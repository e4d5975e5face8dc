/*
 * Builds and owns a WebRTC PeerConnectionFactory from an app setting and a config that native code
 * supplies, and hands the factory's native pointer back to native code. Builder gathers the
 * context, setting and config, and create() passes them to the constructor. The constructor
 * initializes the WebRTC library, picks encoder and decoder factories, attaches the SDK's audio
 * device module and builds the factory. dispose() stops tracing and releases the factory, after
 * which getPeerConnectionFactory() returns 0.
 */
package com.qiniu.droid.rtc.utils;

import android.content.Context;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.core.QNRTCCore;

import org.webrtc.CalledByNative;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

public class PeerConnectionFactoryUtils {
    private static final String TAG = "PeerConnectionFactoryUtils";

    private PeerConnectionFactory peerConnectionFactory;

    /**
     * The constructor dereferences all three inputs, so each must be set before create() is
     * called.
     */
    public static class Builder {
        private Context context;
        private QNRTCSetting setting;
        private RTCSdkConfig config;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setSetting(QNRTCSetting setting) {
            this.setting = setting;
            return this;
        }

        @CalledByNative("Builder")
        public Builder setConfig(RTCSdkConfig config) {
            this.config = config;
            return this;
        }

        @CalledByNative("Builder")
        PeerConnectionFactoryUtils create() {
            return new PeerConnectionFactoryUtils(context, setting, config);
        }
    }

    PeerConnectionFactoryUtils(Context context, QNRTCSetting setting, RTCSdkConfig config) {
        Logger.info(TAG, "config: " + config.toString());
        // WebRTC requires PeerConnectionFactory.initialize to run before any factory is built, so
        // it comes first.
        initialize(context, setting, config);
        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;
        // Options stay null, so the builder is given null options.
        PeerConnectionFactory.Options options = null;

        PeerConnectionFactory.Builder factoryBuilder = PeerConnectionFactory.builder();
        factoryBuilder.setPlatformPath(context.getFilesDir().getPath());

        boolean isHWDisabled = !setting.isHWCodecEnabled();
        Logger.info(TAG, "config encoder: " + config.encoderType + ", decoder: " + config.decoderType + ", settingHwEnabled:" + setting.isHWCodecEnabled());
        // With no encoder type chosen, the app setting decides the fourth argument: it is true
        // when hardware codecs are disabled. HardwareH264 passes false and
        // SoftwareH264WithFallback passes true. SoftwareH264 sets no encoder factory, so the
        // builder's default applies.
        if (config.encoderType == RTCSdkConfig.VideoEncoderType.Invalid) {
            encoderFactory = new DefaultVideoEncoderFactory(QNRTCCore.getEglContext(), false, true, isHWDisabled);
        } else if (config.encoderType == RTCSdkConfig.VideoEncoderType.HardwareH264 ||
                config.encoderType == RTCSdkConfig.VideoEncoderType.SoftwareH264WithFallback){
            encoderFactory = new DefaultVideoEncoderFactory(QNRTCCore.getEglContext(), false, true, config.encoderType == RTCSdkConfig.VideoEncoderType.SoftwareH264WithFallback);
        } else {
            encoderFactory = null;
        }
        if (encoderFactory != null) {
            factoryBuilder.setVideoEncoderFactory(encoderFactory);
        }
        // A decoder factory is installed only for Invalid or HardwareH264; SoftwareH264 keeps the
        // builder's default.
        if (config.decoderType == RTCSdkConfig.VideoDecoderType.Invalid ||
                config.decoderType == RTCSdkConfig.VideoDecoderType.HardwareH264) {
            decoderFactory = new DefaultVideoDecoderFactory(QNRTCCore.getEglContext());
            factoryBuilder.setVideoDecoderFactory(decoderFactory);
        }
        // The config is stored in QNRTCCore before the factory is built.
        QNRTCCore.setSdkConfig(config);
        factoryBuilder.setOptions(options);
        factoryBuilder.setAudioDeviceModule(QNRTCCore.getAudioRenderer().getAudioDeviceModule());
        peerConnectionFactory = factoryBuilder.createPeerConnectionFactory();
        Logger.info(TAG, "Peer connection factory created.");
    }

    @CalledByNative
    long getPeerConnectionFactory() {
        // Stays 0 when no factory exists, for example after dispose().
        long peerConnectionFactoryPtr = 0;
        if (peerConnectionFactory != null) {
            peerConnectionFactoryPtr = peerConnectionFactory.getNativeOwnedFactoryAndThreads();
        }
        return peerConnectionFactoryPtr;
    }

    private void initialize(Context context, QNRTCSetting setting, RTCSdkConfig config) {
        // Quality mode is switched on for MediaCodecVideoEncoder before the library is
        // initialized, and the internal tracer stays disabled.
        if (setting.isEncoderQualityMode()) {
            Logger.info(TAG, "Encoder Quality mode");
            MediaCodecVideoEncoder.setEncodeQualityMode();
        }
        PeerConnectionFactory.initialize(PeerConnectionFactory
                .InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions());
    }

    @CalledByNative
    void dispose() {
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
        // Nulling the field makes a second dispose() skip the release and makes
        // getPeerConnectionFactory() return 0.
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
    }
}
