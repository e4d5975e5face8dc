// Stand-in for the media engine's SurfaceTextureHelper (the engine library is not rebuilt here): owns the
// capture thread (a HandlerThread) that capturers work on; no SurfaceTexture or GL context is made.
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
  private final HandlerThread thread;
  private final Handler handler;
  /**
   * Kept but never used; the library's helper builds its EGL context on it.
   */
  private final EglBase.Context sharedContext;

  private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
    this.sharedContext = sharedContext;
    thread = new HandlerThread(threadName);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName, sharedContext);
  }

  public Handler getHandler() {
    return handler;
  }

  public void dispose() {
    thread.quitSafely();
  }
}
