// Stand-in for the media engine's ThreadUtils (the engine library is not rebuilt here): runs a task on a
// handler's thread ahead of its queue and waits for it, ignoring interrupts until it is done.
package org.webrtc;

import android.os.Handler;
import java.util.concurrent.CountDownLatch;

public class ThreadUtils {
  public static void invokeAtFrontUninterruptibly(Handler handler, Runnable runnable) {
    if (handler.getLooper().getThread() == Thread.currentThread()) {
      runnable.run();
      return;
    }
    final RuntimeException[] thrown = new RuntimeException[1];
    final CountDownLatch done = new CountDownLatch(1);
    handler.postAtFrontOfQueue(() -> {
      try {
        runnable.run();
      } catch (RuntimeException e) {
        thrown[0] = e;
      }
      done.countDown();
    });
    boolean interrupted = false;
    while (true) {
      try {
        done.await();
        break;
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
    if (thrown[0] != null) {
      // The library also sets a combined stack trace from both threads on this wrapper; here only
      // the cause carries the task's trace.
      throw new RuntimeException(thrown[0]);
    }
  }
}
