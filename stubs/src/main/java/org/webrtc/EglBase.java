// Stand-in for the media engine's EglBase (the engine library is not rebuilt here): an EGL context holder;
// no EGL display or surface is made, the context is a plain token shared with decoders and renderers.
package org.webrtc;

public class EglBase {
  public interface Context {
  }

  /** EGL config attributes of a plain RGB surface (the engine's EGL constants). */
  public static final int[] CONFIG_PLAIN = {
      0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, 0x0004, 0x3038};

  private final Context context = new Context() {};
  private boolean released;

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    if (released) {
      throw new IllegalStateException("EglBase released");
    }
    return context;
  }

  /**
   * Only marks the holder released in this stub; WebRTC's release frees the EGL context and
   * display.
   */
  public void release() {
    released = true;
  }
}
