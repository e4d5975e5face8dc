// Stand-in for the media engine's DataChannel (the engine library is not rebuilt here): the stand-in peer
// connection opens no data channels.
package org.webrtc;

public class DataChannel {
}
