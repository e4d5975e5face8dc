// Stand-in for the media engine's VideoDecoderFactory (the engine library is not rebuilt here): the source
// of video decoders handed to the peer connection factory.
package org.webrtc;

/**
 * Empty here, unlike the library's interface, which declares createDecoder and getSupportedCodecs.
 */
public interface VideoDecoderFactory {
}
