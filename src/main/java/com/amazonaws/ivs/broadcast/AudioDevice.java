/*
 * Sets out what an audio device managed by a session must do. Callers can set its gain and feed it
 * PCM buffers stamped with microsecond presentation times. They can also register a callback that
 * receives its peak and RMS levels. The PCM layout itself is set through a package-private
 * configure call, so only library code chooses it.
 */
package com.amazonaws.ivs.broadcast;

import java.nio.ByteBuffer;

/**
 * Represents an audio device to be managed by the BroadcastSession.
 */
public abstract class AudioDevice extends Device {

    /**
     * The sample format of PCM audio. The native side receives the ordinal.
     */
    public enum Format {
        /** 16-bit signed integer samples. */
        INT16,
        /** 32-bit float samples. */
        FLOAT32
    }

    /**
     * Receives the audio level of the device.
     */
    public interface StatsCallback {
        /**
         * @param peak the peak level
         * @param rms the RMS level
         */
        void op(float peak, float rms);
    }

    /**
     * Sets the gain for just this device.
     * @param gain Gain to apply
     */
    public abstract void setGain(Float gain);

    /**
     * Sets the PCM layout the device should expect: the channel count, the sample rate and one of
     * the two sample formats. Only classes in this package can call it.
     */
    abstract void configure(int channelCount, BroadcastConfiguration.AudioSampleRate sampleRate, AudioDevice.Format format);

    /**
     * Sends a PCM audio buffer to the device.
     * @param buffer Direct buffer holding the audio
     * @param byteSize Size of the data in the buffer to use
     * @param timeUs Presentation time for this buffer, in microseconds
     * @return Result of the append, or -1 if the buffer is rejected
     */
    public abstract int appendBuffer(ByteBuffer buffer, long byteSize, long timeUs);

    /**
     * Sets the callback that receives the device's audio level, or null to stop it.
     */
    public abstract void setStatsCallback(AudioDevice.StatsCallback statsCallback);
}
