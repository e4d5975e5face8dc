// Stand-in for the media engine's JavaAudioDeviceModule (the engine library is not rebuilt here): opens no
// AudioRecord/AudioTrack; it keeps the settings and callbacks it is given (sample rates, channels,
// communication mode, mute, external record) for the peer connection factory.
package org.webrtc.audio;

import android.content.Context;
import java.nio.ByteBuffer;

public class JavaAudioDeviceModule {
  private static final int DEFAULT_SAMPLE_RATE = 48000;
  private static final int BYTES_PER_SAMPLE = 2;

  /**
   * Empty here; the library's enum has AUDIO_RECORD_START_EXCEPTION and
   * AUDIO_RECORD_START_STATE_MISMATCH.
   */
  public enum AudioRecordStartErrorCode {}

  /**
   * Empty here; the library's enum has AUDIO_TRACK_START_EXCEPTION and
   * AUDIO_TRACK_START_STATE_MISMATCH.
   */
  public enum AudioTrackStartErrorCode {}

  public interface AudioRecordErrorCallback {
    void onWebRtcAudioRecordInitError(String errorMessage);

    void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioRecordError(String errorMessage);
  }

  public interface AudioRecordEventListener {
    void onWebRtcAudioRecordInitDone();

    void onWebRtcAudioRecordReleased();
  }

  public interface AudioTrackErrorCallback {
    void onWebRtcAudioTrackInitError(String errorMessage);

    void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioTrackError(String errorMessage);
  }

  public interface AudioTrackEventListener {
    void onWebRtcAudioTrackInitDone();

    void onWebRtcAudioTrackReleased();
  }

  /** Recorded audio (microphone or external source), 16-bit PCM. */
  public interface AudioSourceCallback {
    void onAudioSourceAvailable(ByteBuffer buffer, int size, long timestamp);
  }

  /** Audio about to be played out. */
  public interface AudioDataCallback {
    void onAudioDataAvailable(ByteBuffer buffer, int size, int bitsPerSample, int sampleRate,
        int numberOfChannels, long timestamp);
  }

  public static class Builder {
    private final Context context;
    private int audioSource = android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    /**
     * The library's Builder reads its default input and output rates from the device's
     * AudioManager; this stub fixes both at 48000 Hz.
     */
    private int inputSampleRate = DEFAULT_SAMPLE_RATE;
    private int outputSampleRate = DEFAULT_SAMPLE_RATE;
    /**
     * The library defaults both to whether the device has that built-in effect; here both start
     * true on every device.
     */
    private boolean useHardwareAcousticEchoCanceler = true;
    private boolean useHardwareNoiseSuppressor = true;
    private boolean useCommunicationMode;
    /**
     * These callbacks and listeners are stored but never called, since no AudioRecord or
     * AudioTrack is opened; the library calls them from its recorder and player.
     */
    private AudioTrackErrorCallback audioTrackErrorCallback;
    private AudioTrackEventListener audioTrackEventListener;
    private AudioRecordErrorCallback audioRecordErrorCallback;
    private AudioRecordEventListener audioRecordEventListener;

    private Builder(Context context) {
      this.context = context;
    }

    public Builder setAudioSource(int audioSource) {
      this.audioSource = audioSource;
      return this;
    }

    public Builder setInputSampleRate(int inputSampleRate) {
      this.inputSampleRate = inputSampleRate;
      return this;
    }

    public Builder setOutputSampleRate(int outputSampleRate) {
      this.outputSampleRate = outputSampleRate;
      return this;
    }

    public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
      this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
      this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
      return this;
    }

    public Builder setUseCommunicationMode(boolean useCommunicationMode) {
      this.useCommunicationMode = useCommunicationMode;
      return this;
    }

    public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback audioTrackErrorCallback) {
      this.audioTrackErrorCallback = audioTrackErrorCallback;
      return this;
    }

    public Builder setAudioTrackEventListener(AudioTrackEventListener audioTrackEventListener) {
      this.audioTrackEventListener = audioTrackEventListener;
      return this;
    }

    public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback audioRecordErrorCallback) {
      this.audioRecordErrorCallback = audioRecordErrorCallback;
      return this;
    }

    public Builder setAudioRecordEventListener(AudioRecordEventListener audioRecordEventListener) {
      this.audioRecordEventListener = audioRecordEventListener;
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(this);
    }
  }

  private final Builder settings;
  private volatile int inputSampleRate;
  private volatile boolean inputStereo;
  private volatile boolean useCommunicationMode;
  private volatile boolean speakerMute;
  private volatile boolean externalAudioRecord;
  private volatile AudioSourceCallback microphoneAudioSourceCallback;
  private volatile AudioSourceCallback audioSourceCallback;
  private volatile AudioDataCallback playDataCallback;
  private volatile boolean released;

  private JavaAudioDeviceModule(Builder settings) {
    this.settings = settings;
    this.inputSampleRate = settings.inputSampleRate;
    this.useCommunicationMode = settings.useCommunicationMode;
  }

  public static Builder builder(Context context) {
    return new Builder(context);
  }

  public void enableExternalAudioRecord(boolean enable) {
    externalAudioRecord = enable;
  }

  public void setMicrophoneAudioSourceCallback(AudioSourceCallback callback) {
    microphoneAudioSourceCallback = callback;
  }

  public void setAudioSourceCallback(AudioSourceCallback callback) {
    audioSourceCallback = callback;
  }

  public void setPlayDataCallback(AudioDataCallback callback) {
    playDataCallback = callback;
  }

  /** The recording format: sample rate and channel count (2 is stereo). */
  public void setInputAudioParams(int sampleRate, int channels) {
    inputSampleRate = sampleRate;
    inputStereo = channels == 2;
  }

  public boolean isUseInputStereo() {
    return inputStereo;
  }

  public int getInputSamplerate() {
    return inputSampleRate;
  }

  /** Bytes per recorded sample (16-bit PCM). */
  public int getAudioFormat() {
    return BYTES_PER_SAMPLE;
  }

  /**
   * Only stored; the library's setSpeakerMute silences its player's output, and here nothing
   * plays.
   */
  public void setSpeakerMute(boolean mute) {
    speakerMute = mute;
  }

  public void setUseCommunicationMode(boolean useCommunicationMode) {
    this.useCommunicationMode = useCommunicationMode;
  }

  /**
   * Only sets a flag; the library's release frees the native audio device module.
   */
  public void release() {
    released = true;
  }
}
