/*
 * Wraps a native audio-processing module for the factory interface: createNative hands over its
 * native handle, while the other methods forward model loading, disabling, state queries and
 * teardown to static native calls.
 */
package org.webrtc;

public class KrispAudioProcessingImpl implements AudioProcessingFactory {
  private String m_model;

  @Override
  public long createNative() {
    return nativeKrispGetApm();
  }

  public void KrispInit(String model) {
    nativeKrispInit(model);
  }
  /**
   * Takes the model as in-memory bytes instead of a file path.
   */
  public void KrispInitBlob(byte[] model) {
    nativeKrispInitBlob(model);
  }
  /**
   * Passing true disables processing, and IsKrispDisabled reads that flag back.
   */
  public void KrispDisable(boolean disable) {
    nativeKrispDisable(disable);
  }
  public boolean IsKrispDisabled() {
    return nativeIsKrispDisabled();
  }
  public void KrispDestroy() {
    nativeKrispDestroy();
  }

  private static native void nativeKrispDisable(boolean disable);
  private static native boolean nativeIsKrispDisabled();
  private static native void nativeKrispInit(String modelPath);
  private static native void nativeKrispInitBlob(byte[] modelBlob);
  private static native void nativeKrispDestroy();
  private static native long nativeKrispGetApm();
}
