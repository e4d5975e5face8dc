// Part of the media-engine stand-in (the engine library is not rebuilt here): the reference count of a
// frame buffer, which runs its release callback when the count drops to zero.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

class RefCounter {
  private final AtomicInteger refCount = new AtomicInteger(1);
  private final Runnable releaseCallback;

  RefCounter(Runnable releaseCallback) {
    this.releaseCallback = releaseCallback;
  }

  void retain() {
    if (refCount.incrementAndGet() < 2) {
      throw new IllegalStateException("retain() called on an object with refcount < 1");
    }
  }

  void release() {
    int count = refCount.decrementAndGet();
    if (count < 0) {
      throw new IllegalStateException("release() called on an object with refcount < 1");
    }
    if (count == 0 && releaseCallback != null) {
      releaseCallback.run();
    }
  }
}
