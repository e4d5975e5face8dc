// Stand-in for the media engine's FrameEncryptor (the engine library is not rebuilt here):
// hands the engine a native frame encryptor.
package org.webrtc;

public interface FrameEncryptor {
  long getNativeFrameEncryptor();
}
