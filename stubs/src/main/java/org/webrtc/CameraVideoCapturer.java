// Stand-in for the media engine's CameraVideoCapturer (the engine library is not rebuilt here): a camera
// capturer with the camera controls and event interfaces the rtc client (004) uses.
package org.webrtc;

import java.util.List;

public interface CameraVideoCapturer extends VideoCapturer {
  interface CameraEventsHandler {
    void onCameraError(String errorDescription);

    void onCameraDisconnected();

    void onCameraFreezed(String errorDescription);

    void onCameraOpening(String cameraName);

    /** Offered sizes and frame rates; the handler may return its choice, or null. */
    int[] onCameraOpened(List<Size> sizes, List<Integer> framerates);

    void onFirstFrameAvailable(Size frameSize);

    void onCameraClosed();
  }

  /** The engine's per-session camera callback; the stand-in capturer has no session to report. */
  interface CameraSessionCallback {
  }

  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorDescription);
  }

  /** Where started/stopped/frame events go instead of the observer given to initialize. */
  void setCaptureListener(CapturerObserver listener);

  boolean turnLight(boolean on);

  void manualFocus(float xPercent, float yPercent, int viewWidth, int viewHeight);

  void setExposureCompensation(int value);

  int getMaxExposureCompensation();

  int getMinExposureCompensation();

  void setZoom(int value);

  List<Integer> getZoomRatios();

  void setMirror(boolean mirror);

  void switchCamera(CameraSwitchHandler switchEventsHandler);
}
