/*
 * Holds the video codec and audio capture choices that native code passes in when the SDK is set
 * up, as enums plus an object of software echo-cancellation settings. Each enum maps a native
 * integer to a constant by adding one before indexing values(). The fields are package-private, so
 * PeerConnectionFactoryUtils reads encoderType and decoderType directly, while the audio settings
 * are read through getters and the two AEC checks.
 */
package com.qiniu.droid.rtc.utils;

import org.webrtc.CalledByNative;

public class RTCSdkConfig {
    
    // Native indices start at -1 for Invalid.
    public enum VideoEncoderType {
        Invalid,
        HardwareH264,
        SoftwareH264,
        SoftwareH264WithFallback;

        @CalledByNative("VideoEncoderType")
        static VideoEncoderType fromNativeIndex(int nativeIndex) {
            // Example: native 0 gives values()[1], HardwareH264. A native index outside -1..2
            // throws ArrayIndexOutOfBoundsException.
            return VideoEncoderType.values()[nativeIndex + 1];
        }
    }

    public enum VideoDecoderType {
        Invalid,
        HardwareH264,
        SoftwareH264;

        @CalledByNative("VideoDecoderType")
        static VideoDecoderType fromNativeIndex(int nativeIndex) {
            // Valid native range is -1..1; native 1 gives SoftwareH264.
            return VideoDecoderType.values()[nativeIndex + 1];
        }
    }

    public enum AudioRecordSampleRate {
        Invalid,
        SampleRate16k,
        SampleRate48k;

        @CalledByNative("AudioRecordSampleRate")
        static AudioRecordSampleRate fromNativeIndex(int nativeIndex) {
            // Valid native range is -1..1; native 0 gives SampleRate16k.
            return AudioRecordSampleRate.values()[nativeIndex + 1];
        }
    }

    public enum AudioRecordChannel {
        Invalid,
        Mono,
        Stereo;

        @CalledByNative("AudioRecordChannel")
        static AudioRecordChannel fromNativeIndex(int nativeIndex) {
            // Valid native range is -1..1; native 1 gives Stereo.
            return AudioRecordChannel.values()[nativeIndex + 1];
        }
    }

    public enum AudioAECMode {
        Invalid,
        Hardware,
        SoftAEC,
        HardwareSoftAEC,
        None;

        @CalledByNative("AudioAECMode")
        static AudioAECMode fromNativeIndex(int nativeIndex) {
            // Valid native range is -1..3; native 3 gives None and native 2 gives HardwareSoftAEC.
            return AudioAECMode.values()[nativeIndex + 1];
        }
    }

    /**
     * Switches and two float levels for software echo cancellation, built by native code; the
     * fields are public and can be changed after construction.
     */
    public static class AudioSoftAECConfig {
        public boolean enableQiniu;
        public boolean enablePaoPao;
        public boolean enableDenoise;
        public boolean enableHowl;
        public boolean enableRtcDenoise;
        public boolean enableDenoiseByScene;
        public float nlpTarget;
        public float reverbCoef;

        @CalledByNative("AudioSoftAECConfig")
        AudioSoftAECConfig(boolean enableQiniu, boolean enablePaoPao, boolean enableDenoise, boolean enableHowl, boolean enableRtcDenoise, boolean enableDenoiseByScene, float nlpTarget, float reverbCoef) {
            this.enableQiniu = enableQiniu;
            this.enablePaoPao = enablePaoPao;
            this.enableDenoise = enableDenoise;
            this.enableHowl = enableHowl;
            this.enableRtcDenoise = enableRtcDenoise;
            this.enableDenoiseByScene = enableDenoiseByScene;
            this.nlpTarget = nlpTarget;
            this.reverbCoef = reverbCoef;
        }

        @Override
        public String toString() {
            return "{ enableqiniu: " + this.enableQiniu + ", panpao: " + this.enablePaoPao +
                    ", denoise: " + this.enableDenoise + ", howl: " + this.enableHowl + ", rtcdenoise: " + this.enableRtcDenoise +
                    ", scenedenoise: " + this.enableDenoiseByScene + ", nlp: " + this.nlpTarget + ", reverb: " + this.reverbCoef;
        }
    }

    VideoEncoderType encoderType;
    VideoDecoderType decoderType;
    AudioRecordSampleRate sampleRate;
    AudioRecordChannel audioChannel;
    AudioAECMode aecMode;
    AudioSoftAECConfig aecConfig;
    boolean autoUploadLog;


    @CalledByNative
    RTCSdkConfig(VideoEncoderType encoderType, VideoDecoderType decoderType, AudioRecordSampleRate sampleRate, AudioRecordChannel channel, AudioAECMode aecMode, AudioSoftAECConfig aecConfig, boolean autoUploadLog) {
        this.encoderType = encoderType;
        this.decoderType = decoderType;
        this.sampleRate = sampleRate;
        this.audioChannel = channel;
        this.aecMode = aecMode;
        this.aecConfig = aecConfig;
        this.autoUploadLog = autoUploadLog;
    }

    public AudioRecordSampleRate getAudioRecordSampleRate() {
        return sampleRate;
    }

    public AudioRecordChannel getAudioRecordChannel() {
        return audioChannel;
    }

    public AudioAECMode getAudioAECMode() {
        return aecMode;
    }

    /**
     * HardwareSoftAEC counts as both soft and hardware, so both checks can be true at once; None
     * and Invalid make both false.
     */
    public boolean isAudioAECSoft() {
        return aecMode == AudioAECMode.HardwareSoftAEC || aecMode == AudioAECMode.SoftAEC;
    }

    public boolean isAudioAECHardware() {
        return aecMode == AudioAECMode.HardwareSoftAEC || aecMode == AudioAECMode.Hardware;
    }

    public boolean isAutoUploadLog() {
        return autoUploadLog;
    }

    public AudioSoftAECConfig getAudioSoftAECConfig() {
        return aecConfig;
    }

    @Override
    public String toString() {
        // Calls name() on each enum and toString() on aecConfig, so any null field throws
        // NullPointerException. PeerConnectionFactoryUtils logs this string first in its
        // constructor, so such a throw stops factory creation.
        return "{ encoder: " + encoderType.name() + ", decoder: " + decoderType.name() + ", samplerate: " + sampleRate.name() + ", channel: " + audioChannel.name() + ", aecmode: " + aecMode.name() + ", aecconfig: " + aecConfig.toString() + ", autouploadlog: " + autoUploadLog + " }";
    }
}
