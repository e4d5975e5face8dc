// Stand-in for the media engine's RTCStatsCollectorCallback (the engine library is not rebuilt here):
// receives the report of PeerConnection.getStats.
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
