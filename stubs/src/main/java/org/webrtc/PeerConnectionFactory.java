// Stand-in for the media engine's PeerConnectionFactory (the engine library is not rebuilt here): keeps the
// options and factories it is given, loads no native library, and runs one signalling thread on which
// its peer connections call their observers back.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
  private static volatile InitializationOptions initializationOptions;
  private static volatile boolean internalTracerRunning;

  public static class InitializationOptions {
    private final Context applicationContext;
    private final String fieldTrials;
    private final boolean enableInternalTracer;

    private InitializationOptions(Context applicationContext, String fieldTrials,
        boolean enableInternalTracer) {
      this.applicationContext = applicationContext;
      this.fieldTrials = fieldTrials;
      this.enableInternalTracer = enableInternalTracer;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder(applicationContext);
    }

    public static class Builder {
      private final Context applicationContext;
      private String fieldTrials = "";
      private boolean enableInternalTracer;

      Builder(Context applicationContext) {
        this.applicationContext = applicationContext;
      }

      public Builder setFieldTrials(String fieldTrials) {
        this.fieldTrials = fieldTrials;
        return this;
      }

      public Builder setEnableInternalTracer(boolean enableInternalTracer) {
        this.enableInternalTracer = enableInternalTracer;
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(applicationContext, fieldTrials, enableInternalTracer);
      }
    }
  }

  /** Network and encryption options; the callers pass none. */
  public static class Options {
  }

  public static class Builder {
    private Options options;
    private JavaAudioDeviceModule audioDeviceModule;
    private VideoEncoderFactory videoEncoderFactory;
    private VideoDecoderFactory videoDecoderFactory;
    private String platformPath;

    private Builder() {
    }

    public Builder setOptions(Options options) {
      this.options = options;
      return this;
    }

    public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
      this.audioDeviceModule = audioDeviceModule;
      return this;
    }

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      this.videoEncoderFactory = videoEncoderFactory;
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      this.videoDecoderFactory = videoDecoderFactory;
      return this;
    }

    public Builder setPlatformPath(String platformPath) {
      this.platformPath = platformPath;
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (initializationOptions == null) {
        throw new IllegalStateException(
            "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory(this);
    }
  }

  private final Builder settings;
  private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "signaling_thread");
    thread.setDaemon(true);
    return thread;
  });
  private boolean disposed;

  private PeerConnectionFactory(Builder settings) {
    this.settings = settings;
  }

  public static void initialize(InitializationOptions options) {
    initializationOptions = options;
    internalTracerRunning = options.enableInternalTracer;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static void enableLogToDebugOutput(Logging.Severity severity) {
    Logging.enableLogToDebugOutput(severity);
  }

  public static void stopInternalTracingCapture() {
    internalTracerRunning = false;
  }

  public static void shutdownInternalTracer() {
    internalTracerRunning = false;
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
      PeerConnection.Observer observer) {
    if (disposed) {
      throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
    return new PeerConnection(rtcConfig, observer, signalingThread);
  }

  /** The native factory's handle; 0, as no native factory exists here. */
  public long getNativeOwnedFactoryAndThreads() {
    return 0;
  }

  public void dispose() {
    // A second dispose does nothing more here; the library's dispose throws IllegalStateException
    // once the factory is already disposed.
    disposed = true;
    signalingThread.shutdown();
  }
}
