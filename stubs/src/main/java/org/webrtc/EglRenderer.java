// Stand-in for the media engine's EglRenderer (the engine library is not rebuilt here): renders frames
// onto a surface with EGL; with no GL here it keeps the surface it is given, takes frames on its render
// thread while it has one (and drops them otherwise), and lets go of the surface on request.
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EglRenderer implements VideoSink {
  private final String name;
  private final Object lock = new Object();
  private ExecutorService renderThread;
  private RendererCommon.GlDrawer drawer;
  private Object surface;
  private long framesRendered;

  public EglRenderer(String name) {
    this.name = name;
  }

  public void init(EglBase.Context sharedContext, int[] configAttributes,
      RendererCommon.GlDrawer drawer) {
    synchronized (lock) {
      if (renderThread != null) {
        throw new IllegalStateException(name + "Already initialized");
      }
      this.drawer = drawer;
      renderThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, name + "EglRenderer");
        thread.setDaemon(true);
        return thread;
      });
    }
  }

  public void createEglSurface(android.graphics.SurfaceTexture surfaceTexture) {
    synchronized (lock) {
      surface = surfaceTexture;
    }
  }

  /** Lets go of the surface; the callback runs on the render thread, or at once without one. */
  public void releaseEglSurface(Runnable completionCallback) {
    synchronized (lock) {
      if (renderThread != null) {
        renderThread.execute(() -> {
          synchronized (lock) {
            surface = null;
          }
          completionCallback.run();
        });
        return;
      }
      surface = null;
    }
    completionCallback.run();
  }

  @Override
  public void onFrame(VideoFrame frame) {
    synchronized (lock) {
      if (renderThread == null || surface == null) {
        return;
      }
      frame.retain();
      // Every frame is queued and only counted in this stub; WebRTC's renderer keeps just the
      // newest pending frame and draws it onto the surface.
      renderThread.execute(() -> {
        synchronized (lock) {
          framesRendered++;
        }
        frame.release();
      });
    }
  }

  public void release() {
    synchronized (lock) {
      if (renderThread == null) {
        return;
      }
      // Returns without waiting in this stub; WebRTC's release blocks until the render thread has
      // cleaned up EGL.
      renderThread.shutdown();
      renderThread = null;
      if (drawer != null) {
        drawer.release();
        drawer = null;
      }
      surface = null;
    }
  }
}
