// Stand-in for the media engine's Camera2Enumerator (the engine library is not rebuilt here): only its
// support check, which asks the platform's CameraManager.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {
  /** True when there is a camera and none of them is a LEGACY (camera1-only) device. */
  public static boolean isSupported(Context context) {
    CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    try {
      String[] ids = manager.getCameraIdList();
      for (String id : ids) {
        Integer level = manager.getCameraCharacteristics(id)
            .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (level == null
            || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
          return false;
        }
      }
      // With no cameras at all this stub returns false, while WebRTC's check returns true because
      // no LEGACY device was found.
      return ids.length > 0;
    } catch (CameraAccessException | RuntimeException e) {
      Logging.e("Camera2Enumerator", "Camera access exception: " + e);
      return false;
    }
  }
}
