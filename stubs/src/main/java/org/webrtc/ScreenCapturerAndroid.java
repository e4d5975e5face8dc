// Stand-in for the media engine's ScreenCapturerAndroid (the engine library is not rebuilt here): keeps the
// screen-capture permission result and projection callback; starts no MediaProjection, and reports start
// and stop to its CapturerObserver on the capture thread.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;

public class ScreenCapturerAndroid implements VideoCapturer {
  private final Intent mediaProjectionPermissionResultData;
  private final MediaProjection.Callback mediaProjectionCallback;
  private Handler handler;
  private CapturerObserver capturerObserver;
  private boolean capturing;
  private int width;
  private int height;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
      MediaProjection.Callback mediaProjectionCallback) {
    this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    this.mediaProjectionCallback = mediaProjectionCallback;
  }

  private void post(Runnable task) {
    if (handler != null) {
      handler.post(task);
    } else {
      task.run();
    }
  }

  @Override
  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper,
      Context applicationContext, CapturerObserver capturerObserver) {
    if (capturerObserver == null) {
      throw new RuntimeException("capturerObserver not set.");
    }
    this.capturerObserver = capturerObserver;
    this.handler = surfaceTextureHelper != null ? surfaceTextureHelper.getHandler() : null;
  }

  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    this.width = width;
    this.height = height;
    capturing = true;
    final CapturerObserver observer = capturerObserver;
    post(() -> observer.onCapturerStarted(true));
  }

  @Override
  public synchronized void stopCapture() {
    if (!capturing) {
      return;
    }
    capturing = false;
    final CapturerObserver observer = capturerObserver;
    post(observer::onCapturerStopped);
  }

  @Override
  public synchronized void changeCaptureFormat(int width, int height, int framerate) {
    // Only the size is stored; the library's capturer also resizes its virtual display to the new
    // format.
    this.width = width;
    this.height = height;
  }

  @Override
  public void dispose() {
    // Stops capture and tells the observer; the library's dispose only marks the capturer
    // disposed, after which its capture calls throw.
    stopCapture();
  }

  @Override
  public boolean isScreencast() {
    return true;
  }
}
