// Stand-in for the media engine's camera capturer (the engine library is not rebuilt here): opens no
// device; it keeps the controls it is given and reports start, stop and switch to its observer and
// events handler on the capture thread, with the requested format as the camera's offer.
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class Camera1Capturer implements CameraVideoCapturer {
  private final CameraEnumerator enumerator;
  private final CameraEventsHandler eventsHandler;
  private String deviceName;
  private Handler cameraThreadHandler;
  private CapturerObserver observer;
  private CapturerObserver captureListener;
  private boolean capturing;
  private boolean light;
  private boolean mirror;
  private int exposureCompensation;
  private int zoom;

  Camera1Capturer(String deviceName, CameraEventsHandler eventsHandler,
      CameraEnumerator enumerator) {
    this.deviceName = deviceName;
    this.eventsHandler = eventsHandler;
    this.enumerator = enumerator;
  }

  private void post(Runnable task) {
    if (cameraThreadHandler != null) {
      cameraThreadHandler.post(task);
    } else {
      task.run();
    }
  }

  private CapturerObserver target() {
    return captureListener != null ? captureListener : observer;
  }

  @Override
  public void setCaptureListener(CapturerObserver listener) {
    captureListener = listener;
  }

  /**
   * A null helper makes every report run inline on the caller's thread in this stub; WebRTC's
   * capturer always takes its camera thread from the helper.
   */
  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver) {
    cameraThreadHandler = surfaceTextureHelper != null ? surfaceTextureHelper.getHandler() : null;
    observer = capturerObserver;
  }

  /**
   * Opens no camera and never calls onFrameCaptured, so no frames ever flow in this stub; WebRTC's
   * capturer opens the device and hands each captured frame to its observer.
   */
  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    capturing = true;
    final String name = deviceName;
    post(() -> {
      if (eventsHandler != null) {
        eventsHandler.onCameraOpening(name);
        List<Size> sizes = new ArrayList<>(Collections.singletonList(new Size(width, height)));
        eventsHandler.onCameraOpened(sizes, new ArrayList<>(Collections.singletonList(framerate)));
      }
      if (target() != null) {
        target().onCapturerStarted(true);
      }
    });
  }

  @Override
  public synchronized void stopCapture() throws InterruptedException {
    if (!capturing) {
      return;
    }
    capturing = false;
    post(() -> {
      if (target() != null) {
        target().onCapturerStoppedInCapturerThread();
        target().onCapturerStopped();
      }
      if (eventsHandler != null) {
        eventsHandler.onCameraClosed();
      }
    });
  }

  @Override
  public void changeCaptureFormat(int width, int height, int framerate) {
    try {
      stopCapture();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    startCapture(width, height, framerate);
  }

  @Override
  public void dispose() {
    try {
      stopCapture();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public boolean isScreencast() {
    return false;
  }

  /** The torch can be set only while capturing. */
  @Override
  public synchronized boolean turnLight(boolean on) {
    if (!capturing) {
      return false;
    }
    light = on;
    return true;
  }

  @Override
  public void manualFocus(float xPercent, float yPercent, int viewWidth, int viewHeight) {
  }

  @Override
  public void setExposureCompensation(int value) {
    exposureCompensation = value;
  }

  /** No camera parameters are read, so the range is 0..0. */
  @Override
  public int getMaxExposureCompensation() {
    return 0;
  }

  @Override
  public int getMinExposureCompensation() {
    return 0;
  }

  @Override
  public void setZoom(int value) {
    zoom = value;
  }

  /** No camera parameters are read, so the only ratio is 1x (100). */
  @Override
  public List<Integer> getZoomRatios() {
    return new ArrayList<>(Collections.singletonList(100));
  }

  @Override
  public void setMirror(boolean mirror) {
    this.mirror = mirror;
  }

  /** Moves to the next device of the enumerator and reports its facing. */
  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler) {
    String[] names = enumerator.getDeviceNames();
    if (names.length < 2) {
      if (switchEventsHandler != null) {
        switchEventsHandler.onCameraSwitchError("No camera to switch to.");
      }
      return;
    }
    int index = 0;
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(deviceName)) {
        index = i;
      }
    }
    deviceName = names[(index + 1) % names.length];
    final boolean front = enumerator.isFrontFacing(deviceName);
    post(() -> {
      if (switchEventsHandler != null) {
        switchEventsHandler.onCameraSwitchDone(front);
      }
    });
  }
}
