// Stand-in for the media engine's FrameDecryptor (the engine library is not rebuilt here):
// hands the engine a native frame decryptor.
package org.webrtc;

public interface FrameDecryptor {
  long getNativeFrameDecryptor();
}
