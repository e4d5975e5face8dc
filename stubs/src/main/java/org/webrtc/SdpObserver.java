// Stand-in for the media engine's SdpObserver (the engine library is not rebuilt here):
// the callbacks of PeerConnection's SDP calls.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
