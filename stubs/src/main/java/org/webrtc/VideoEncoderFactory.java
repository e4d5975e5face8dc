// Stand-in for the media engine's VideoEncoderFactory (the engine library is not rebuilt here): the source
// of video encoders handed to the peer connection factory.
package org.webrtc;

/**
 * Empty here, unlike the library's interface, which declares createEncoder and getSupportedCodecs.
 */
public interface VideoEncoderFactory {
}
