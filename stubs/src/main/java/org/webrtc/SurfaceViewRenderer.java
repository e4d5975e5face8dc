// Stand-in for the media engine's SurfaceViewRenderer (the engine library is not rebuilt here): an android
// SurfaceView that takes frames as a VideoSink; with no GL it draws nothing, but its render thread takes
// the frames and runs posted tasks. Same-layer rendering (used by the 001 plug-in): the listener hears of
// the surface once the view's surface exists.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SurfaceViewRenderer extends SurfaceView implements SurfaceHolder.Callback, VideoSink {
  public interface SameLayerRenderSetListener {
    void setSameLayerRenderSuccess(boolean success, Surface surface);
  }

  private final Object lock = new Object();
  private ExecutorService renderThread;
  private boolean sameLayerRender;
  private SameLayerRenderSetListener sameLayerRenderSetListener;
  private Surface surface;

  public SurfaceViewRenderer(Context context) {
    super(context);
    getHolder().addCallback(this);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
    getHolder().addCallback(this);
  }

  /** Starts the render thread; frames before init, or after release, are dropped. */
  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    synchronized (lock) {
      if (renderThread != null) {
        throw new IllegalStateException("Already initialized");
      }
      renderThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SurfaceViewRenderer");
        thread.setDaemon(true);
        return thread;
      });
    }
  }

  public void release() {
    synchronized (lock) {
      if (renderThread != null) {
        // Returns without waiting for queued frames to be released, whereas the library's release
        // blocks until its render thread has finished.
        renderThread.shutdown();
        renderThread = null;
      }
    }
  }

  /** Runs the task on the render thread; dropped when the renderer is not initialized. */
  public void postToRenderThread(Runnable runnable) {
    synchronized (lock) {
      if (renderThread != null) {
        renderThread.execute(runnable);
      }
    }
  }

  @Override
  public void onFrame(VideoFrame frame) {
    synchronized (lock) {
      if (renderThread == null) {
        return;
      }
      frame.retain();
      renderThread.execute(frame::release);
    }
  }

  public void setSameLayerRender(boolean enable) {
    sameLayerRender = enable;
  }

  /** The listener is told at once when the surface already exists, else when it is created. */
  public void setSameLayerRenderSetListener(SameLayerRenderSetListener listener) {
    Surface current;
    synchronized (lock) {
      sameLayerRenderSetListener = listener;
      current = surface;
    }
    if (listener != null && current != null) {
      listener.setSameLayerRenderSuccess(true, current);
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    SameLayerRenderSetListener listener;
    synchronized (lock) {
      surface = holder.getSurface();
      listener = sameLayerRenderSetListener;
    }
    if (listener != null) {
      listener.setSameLayerRenderSuccess(true, holder.getSurface());
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    synchronized (lock) {
      surface = null;
    }
  }
}
