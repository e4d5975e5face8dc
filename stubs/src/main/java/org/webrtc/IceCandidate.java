// Stand-in for the media engine's IceCandidate (the engine library is not rebuilt here): one ICE candidate
// line of an m-section. The stand-in gathers no candidates.
package org.webrtc;

public class IceCandidate {
}
