/*
 * Checks MesiboInterface's two static hooks against Mesibo.initResult, which the tests set
 * directly. optimizeSdp passes an SDP through while init succeeds and during the early part of a
 * failure run, then rewrites it into the TUNED text. optimizeRtcConfig changes a configuration
 * only after a failed init has been seen, and then only on some calls. The state behind both hooks
 * is static, so the order of calls inside each test matters, and the second test resets initResult
 * to true at its end.
 */
package org.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mesibo.api.Mesibo;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MesiboInterfaceTest {
  /**
   * Input SDP: an opus audio section and a video section with VP8, VP9, their rtx payloads, a b=AS
   * line and a transport-wide-cc extmap.
   */
  static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
      + "m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\na=mid:0\r\na=rtpmap:111 opus/48000/2\r\n"
      + "a=fmtp:111 minptime=10;useinbandfec=1\r\n"
      + "m=video 9 UDP/TLS/RTP/SAVPF 96 97 100 101\r\na=mid:1\r\nb=AS:2000\r\n"
      + "a=extmap:3 http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01\r\n"
      + "a=rtpmap:96 VP8/90000\r\na=rtcp-fb:96 goog-remb\r\na=rtcp-fb:96 nack\r\n"
      + "a=fmtp:96 max-fs=3600\r\na=rtpmap:97 rtx/90000\r\n"
      + "a=rtpmap:100 VP9/90000\r\na=rtcp-fb:100 nack\r\na=fmtp:100 profile-id=0\r\n"
      + "a=rtpmap:101 rtx/90000\r\n";

  /**
   * Expected rewrite: audio gains b=AS:32 after its mid line, and its fmtp switches in-band FEC
   * off and adds a bitrate cap. Video keeps only the 96 and 97 rtpmaps, loses VP9, the extmap and
   * goog-remb, and gets b=AS:100 plus VP8 start and max bitrates. Its m=video payload list is also
   * replaced.
   */
  static final String TUNED = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
      + "m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\na=mid:0\r\nb=AS:32\r\na=rtpmap:111 opus/48000/2\r\n"
      + "a=fmtp:111 minptime=10;useinbandfec=0;maxaveragebitrate=12000\r\n"
      + "m=video 9 UDP/TLS/RTP/SAVPF 96 97 103 104 107 108 119 120 121\r\na=mid:1\r\nb=AS:100\r\n"
      + "a=rtpmap:96 VP8/90000\r\na=rtcp-fb:96 nack\r\n"
      + "a=fmtp:96 max-fs=3600;x-google-max-bitrate=100000;x-google-start-bitrate=50000\r\n"
      + "a=rtpmap:97 rtx/90000\r\n";

  @Test
  public void sdpIsTunedOnlyWhileInitFails() {
    SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, OFFER);
    Mesibo.initResult = true;
    // assertSame: on success the very same object comes back, not a copy.
    assertSame(offer, MesiboInterface.optimizeSdp(offer));

    Mesibo.initResult = false;
    // The first failure after a success still passes the SDP through.
    assertSame(offer, MesiboInterface.optimizeSdp(offer));
    // From the 101st failure in a row on, every call tunes it.
    for (int i = 2; i <= 100; i++) {
      // Calls 2 to 100 of the failure run; their results are not checked.
      MesiboInterface.optimizeSdp(offer);
    }
    // The 101st call returns a description of the same type carrying the tuned text.
    SessionDescription tuned = MesiboInterface.optimizeSdp(offer);
    assertEquals(SessionDescription.Type.OFFER, tuned.type);
    assertEquals(TUNED, tuned.description);

    // Without b=AS and without a=mid, the audio section gets no b=AS line.
    String bare = "v=0\r\nm=audio 9 RTP/SAVPF 111\r\na=fmtp:111 stereo=1\r\n";
    // The failure run is still going, so this call is tuned too: the audio fmtp is replaced
    // whatever it held (here stereo=1), and the ANSWER type is kept.
    assertEquals("v=0\r\nm=audio 9 RTP/SAVPF 111\r\na=fmtp:111 minptime=10;useinbandfec=0;maxaveragebitrate=12000\r\n",
        MesiboInterface.optimizeSdp(new SessionDescription(SessionDescription.Type.ANSWER, bare)).description);
  }

  @Test
  public void rtcConfigIsTouchedOnlyAfterAFailedInit() {
    Mesibo.initResult = true;
    // Lets the hooks see a successful init before the config call, which must then leave the
    // config at its -1 default.
    MesiboInterface.optimizeSdp(new SessionDescription(SessionDescription.Type.OFFER, OFFER));
    PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(new ArrayList<>());
    MesiboInterface.optimizeRtcConfig(config);
    assertEquals(-1, config.iceConnectionReceivingTimeout);

    Mesibo.initResult = false;
    // A single failed init seen through optimizeSdp is enough for the config hook to start acting.
    MesiboInterface.optimizeSdp(new SessionDescription(SessionDescription.Type.OFFER, OFFER));
    // After a failure about half of the calls apply the settings; each call applies all or none.
    int touched = 0;
    // With 64 tries, a roughly even choice is very unlikely to land all on one side, which the
    // final assertion would reject.
    for (int i = 0; i < 64; i++) {
      config = new PeerConnection.RTCConfiguration(new ArrayList<>());
      // Non-default values are set first so that an untouched config can be told apart from a
      // tuned one.
      config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
      config.iceCandidatePoolSize = 3;
      MesiboInterface.optimizeRtcConfig(config);
      // A receiving timeout of 500 marks a tuned config, and then every other field must be set
      // too, showing all-or-nothing.
      if (config.iceConnectionReceivingTimeout == 500) {
        touched++;
        assertEquals(100, config.iceBackupCandidatePairPingInterval);
        assertEquals(5, config.audioJitterBufferMaxPackets);
        assertFalse(config.audioJitterBufferFastAccelerate);
        assertEquals(50, config.screencastMinBitrate);
        assertEquals(PeerConnection.ContinualGatheringPolicy.GATHER_ONCE, config.continualGatheringPolicy);
        assertEquals(0, config.iceCandidatePoolSize);
      } else {
        assertEquals(-1, config.iceBackupCandidatePairPingInterval);
        assertEquals(3, config.iceCandidatePoolSize);
      }
    }
    assertTrue(touched > 0 && touched < 64);
    // The flag is static, so success is restored for whatever runs next in the same JVM.
    Mesibo.initResult = true;
  }
}
