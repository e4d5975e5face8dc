// Stand-in for the media engine's Camera1Enumerator (the engine library is not rebuilt here): lists the
// platform's cameras (android.hardware.Camera) and creates stand-in capturers for them.
package org.webrtc;

import android.hardware.Camera;
import java.util.ArrayList;
import java.util.List;

public class Camera1Enumerator implements CameraEnumerator {
  private final boolean captureToTexture;
  private boolean needPreviewCallback;

  public Camera1Enumerator(boolean captureToTexture) {
    this.captureToTexture = captureToTexture;
  }

  public void setNeedPreviewCallback(boolean needPreviewCallback) {
    this.needPreviewCallback = needPreviewCallback;
  }

  @Override
  public String[] getDeviceNames() {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(i, info);
      names.add("Camera " + i + ", Facing "
          + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
          + ", Orientation " + info.orientation);
    }
    return names.toArray(new String[0]);
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return deviceName.contains("Facing front");
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return deviceName.contains("Facing back");
  }

  /** The stand-in opens no camera, so it knows no formats. */
  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    return new ArrayList<>();
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName,
      CameraVideoCapturer.CameraEventsHandler eventsHandler,
      CameraVideoCapturer.CameraSessionCallback sessionCallback) {
    // The captureToTexture flag kept by this enumerator never reaches the capturer in this stub,
    // whereas WebRTC's enumerator passes it on to the capturer it creates.
    return new Camera1Capturer(deviceName, eventsHandler, this);
  }
}
