/*
 * Runs the WebRTC stack end to end under Robolectric and prints what it gets, asserting nothing. A
 * peer connection creates a real offer, which goes to MesiboInterface.optimizeSdp again and again
 * until a new description comes back. optimizeRtcConfig then adjusts the configuration the
 * connection was built from. Finally a 64x48 I420 frame with a horizontal luma ramp is captured
 * through VideoFrameCapturer, whose observer prints the JPEG's path and size.
 */
package org.webrtc;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Tunes an offer with MesiboInterface and writes a captured frame to a JPEG, printing both. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegYuvImageShadow.class)
public class WebrtcExample {
  @Test
  public void tuneOfferAndCaptureFrame() throws Exception {
    // Initialization must come before the builder creates a factory; RuntimeEnvironment supplies
    // the Robolectric application context.
    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
        .builder(RuntimeEnvironment.getApplication()).createInitializationOptions());
    PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(new ArrayList<>());
    // A null observer: no connection events are needed here, only the offer.
    PeerConnection pc = factory.createPeerConnection(config, null);
    MediaConstraints constraints = new MediaConstraints();
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    AtomicReference<SessionDescription> offer = new AtomicReference<>();
    // Counted down on success and on failure alike, so await returns either way; after a failure,
    // offer stays null.
    CountDownLatch created = new CountDownLatch(1);
    pc.createOffer(new SdpObserver() {
      @Override public void onCreateSuccess(SessionDescription sdp) {
        offer.set(sdp);
        created.countDown();
      }

      @Override public void onSetSuccess() { }

      @Override public void onCreateFailure(String error) {
        created.countDown();
      }

      @Override public void onSetFailure(String error) { }
    }, constraints);
    created.await();
    // The factory is disposed of once the offer is in hand; everything after this works on the
    // SessionDescription and the config alone.
    factory.dispose();

    // The SDK's test double reports a failed init. Without a working init the SDP passes through at first and is tuned later (see its failure math).
    com.mesibo.api.Mesibo.initResult = false;
    // The loop compares identity, counting calls until optimizeSdp returns a different object from
    // the offer it was given.
    int calls = 1;
    SessionDescription tuned = MesiboInterface.optimizeSdp(offer.get());
    while (tuned == offer.get()) {
      calls++;
      tuned = MesiboInterface.optimizeSdp(offer.get());
    }
    // Changes config in place; the two fields printed next are read back from it.
    MesiboInterface.optimizeRtcConfig(config);
    System.out.println("Offer tuned on call " + calls + ":\n" + tuned.description);
    System.out.println("RTC config: iceConnectionReceivingTimeout=" + config.iceConnectionReceivingTimeout
        + " audioJitterBufferMaxPackets=" + config.audioJitterBufferMaxPackets);

    int width = 64;
    int height = 48;
    // Plane sizes for 64x48: Y is 3072 bytes, and U and V are 768 each, a quarter of Y because
    // chroma is halved in both directions.
    ByteBuffer y = ByteBuffer.allocate(width * height);
    ByteBuffer u = ByteBuffer.allocate(width * height / 4);
    ByteBuffer v = ByteBuffer.allocate(width * height / 4);
    for (int i = 0; i < width * height; i++) {
      // A ramp across each row: column x gets 4x, so 0 at the left edge and 252 at column 63,
      // repeated on all 48 rows.
      y.put((byte) (i % width * 4));
    }
    for (int i = 0; i < width * height / 4; i++) {
      // Chroma is constant, so only brightness varies across the image.
      u.put((byte) 90);
      v.put((byte) 240);
    }
    // After the puts, each position is at the end; flip sets the limit there and moves the
    // position back to 0, so each plane is read from its first byte.
    y.flip();
    u.flip();
    v.flip();
    // Strides equal the plane widths (64, 32, 32), so the rows carry no padding.
    VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(width, height,
        new int[] {width, width / 2, width / 2}, new ByteBuffer[] {y, u, v});
    // A fixed name in the system temp folder, so every run writes to the same file.
    File jpg = new File(System.getProperty("java.io.tmpdir"), "webrtc-example.jpg");
    VideoFrameCapturer capturer = new VideoFrameCapturer();
    capturer.requestCaptureFrame(jpg.getPath(),
        path -> System.out.println("Frame captured to " + path + " (" + new File(path).length() + " bytes)"));
    capturer.checkCaptureFrame(frame);
  }
}
