// Stand-in for the media engine's PeerConnection (the engine library is not rebuilt here): sends no media;
// on the factory's signalling thread it builds offers from the constraints, keeps the local and remote
// descriptions (with the signalling-state rules), adds a remote track for each sending section of the
// remote description, and reports stats built from those tracks and what was delivered to them.
package org.webrtc;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnection {
  /**
   * Empty in this stub, so no gathering state can ever be reported; WebRTC's enum holds NEW,
   * GATHERING and COMPLETE.
   */
  public enum IceGatheringState {}

  /**
   * This stub reports only CLOSED, from dispose; WebRTC's enum also has NEW, CHECKING, CONNECTED,
   * COMPLETED and DISCONNECTED, which it reports as connectivity checks run.
   */
  public enum IceConnectionState { FAILED, CLOSED }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

  public enum BundlePolicy { BALANCED, MAXBUNDLE }

  public enum IceTransportsType { ALL }

  public enum KeyType { ECDSA }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  /** A STUN/TURN server; the stand-in contacts none. */
  public static class IceServer {
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public KeyType keyType = KeyType.ECDSA;
    public int iceConnectionReceivingTimeout = -1;
    public int iceBackupCandidatePairPingInterval = -1;
    public int audioJitterBufferMaxPackets = 50;
    public boolean audioJitterBufferFastAccelerate = false;
    public int screencastMinBitrate = -1;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public int iceCandidatePoolSize = 0;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
  }

  private static final SecureRandom random = new SecureRandom();

  /**
   * Kept but never read in this stub; WebRTC applies these settings to ICE gathering, bundling and
   * the certificate it generates.
   */
  private final RTCConfiguration config;
  private final Observer observer;
  private final ExecutorService signalingThread;
  private SignalingState signalingState = SignalingState.STABLE;
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private final List<MediaStreamTrack> remoteTracks = new ArrayList<>();
  private final List<Long> remoteSsrcs = new ArrayList<>();
  private volatile boolean closed;

  PeerConnection(RTCConfiguration config, Observer observer, ExecutorService signalingThread) {
    this.config = config;
    this.observer = observer;
    this.signalingThread = signalingThread;
  }

  private void onSignalingThread(Runnable task, Runnable onRejected) {
    try {
      signalingThread.execute(task);
    } catch (RejectedExecutionException e) {
      onRejected.run();
    }
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    onSignalingThread(() -> {
      if (closed) {
        sdpObserver.onCreateFailure("CreateOffer failed because the session was shut down");
        return;
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
          buildOffer(constraints)));
    }, () -> sdpObserver.onCreateFailure("The factory of this PeerConnection was disposed"));
  }

  /**
   * Sections come only from the two OfferToReceive constraints and are always recvonly; WebRTC's
   * offer also carries sections for the tracks it sends.
   */
  private String buildOffer(MediaConstraints constraints) {
    boolean audio = "true".equals(constraints != null ? constraints.findValue("OfferToReceiveAudio") : null);
    boolean video = "true".equals(constraints != null ? constraints.findValue("OfferToReceiveVideo") : null);
    String ufrag = randomToken(4);
    // Passwords are 22 characters in this stub, where WebRTC makes 24; ufrags are 4 characters in
    // both.
    String pwd = randomToken(22);
    // A hash of the ICE credentials, not of a certificate; WebRTC's fingerprint is the SHA-256
    // digest of the connection's DTLS certificate.
    String fingerprint = fingerprint(ufrag + pwd);
    StringBuilder sdp = new StringBuilder();
    sdp.append("v=0\r\n")
        .append("o=- ").append(Math.abs(random.nextLong())).append(" 2 IN IP4 127.0.0.1\r\n")
        .append("s=-\r\n")
        .append("t=0 0\r\n");
    if (audio || video) {
      sdp.append("a=group:BUNDLE").append(audio ? " 0" : "").append(video ? (audio ? " 1" : " 0") : "")
          .append("\r\n");
    }
    sdp.append("a=msid-semantic: WMS\r\n");
    int mid = 0;
    if (audio) {
      sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111 103 0 8\r\n");
      appendTransport(sdp, ufrag, pwd, fingerprint, mid++);
      sdp.append("a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n")
          .append("a=recvonly\r\n")
          .append("a=rtcp-mux\r\n")
          .append("a=rtpmap:111 opus/48000/2\r\n")
          .append("a=rtcp-fb:111 transport-cc\r\n")
          .append("a=fmtp:111 minptime=10;useinbandfec=1\r\n")
          .append("a=rtpmap:103 ISAC/16000\r\n")
          .append("a=rtpmap:0 PCMU/8000\r\n")
          .append("a=rtpmap:8 PCMA/8000\r\n");
    }
    if (video) {
      sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 103\r\n");
      appendTransport(sdp, ufrag, pwd, fingerprint, mid++);
      sdp.append("a=extmap:3 http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01\r\n")
          .append("a=recvonly\r\n")
          .append("a=rtcp-mux\r\n")
          .append("a=rtcp-rsize\r\n");
      appendVideoCodec(sdp, 96, "VP8/90000", null);
      appendVideoCodec(sdp, 102, "H264/90000",
          "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f");
    }
    return sdp.toString();
  }

  private void appendTransport(StringBuilder sdp, String ufrag, String pwd, String fingerprint,
      int mid) {
    sdp.append("c=IN IP4 0.0.0.0\r\n")
        .append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
        .append("a=ice-ufrag:").append(ufrag).append("\r\n")
        .append("a=ice-pwd:").append(pwd).append("\r\n")
        .append("a=ice-options:trickle\r\n")
        .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
        .append("a=setup:actpass\r\n")
        .append("a=mid:").append(mid).append("\r\n");
  }

  private static void appendVideoCodec(StringBuilder sdp, int payload, String codec, String fmtp) {
    sdp.append("a=rtpmap:").append(payload).append(' ').append(codec).append("\r\n");
    for (String feedback : new String[] {"goog-remb", "transport-cc", "ccm fir", "nack", "nack pli"}) {
      sdp.append("a=rtcp-fb:").append(payload).append(' ').append(feedback).append("\r\n");
    }
    if (fmtp != null) {
      sdp.append("a=fmtp:").append(payload).append(' ').append(fmtp).append("\r\n");
    }
    sdp.append("a=rtpmap:").append(payload + 1).append(" rtx/90000\r\n")
        .append("a=fmtp:").append(payload + 1).append(" apt=").append(payload).append("\r\n");
  }

  private static String randomToken(int length) {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder token = new StringBuilder();
    for (int i = 0; i < length; i++) {
      token.append(chars.charAt(random.nextInt(chars.length())));
    }
    return token.toString();
  }

  private static String fingerprint(String seed) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The kinds of the m-sections, in order. */
  private static List<String> sectionKinds(String sdp) {
    List<String> kinds = new ArrayList<>();
    for (String section : sdp.split("(?=m=)")) {
      if (section.startsWith("m=")) {
        kinds.add(section.substring(2, section.indexOf(' ')));
      }
    }
    return kinds;
  }

  /** Null when the text parses as SDP; else the error. */
  private static String parseError(SessionDescription sdp) {
    if (sdp == null) {
      return "SessionDescription is NULL.";
    }
    if (sdp.description == null || !sdp.description.startsWith("v=0")) {
      String text = sdp.description == null ? "" : sdp.description;
      int end = text.indexOf('\n');
      return "Failed to parse SessionDescription. " + (end < 0 ? text : text.substring(0, end))
          + " Expect line: v=";
    }
    return null;
  }

  /**
   * No ICE gathering ever starts in this stub, so onIceCandidate never fires; WebRTC starts
   * gathering once a local description is set.
   */
  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    onSignalingThread(() -> {
      String error = closed ? "Called in wrong state: closed" : parseError(sdp);
      SignalingState next = null;
      if (error == null) {
        if (sdp.type == SessionDescription.Type.OFFER
            && (signalingState == SignalingState.STABLE
                || signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
          next = SignalingState.HAVE_LOCAL_OFFER;
        } else if (sdp.type != SessionDescription.Type.OFFER
            && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
          next = SignalingState.STABLE;
        } else {
          error = "Called in wrong state: " + signalingState;
        }
      }
      if (error != null) {
        sdpObserver.onSetFailure("SetLocalDescription failed: " + error);
        return;
      }
      localDescription = sdp;
      changeState(next);
      sdpObserver.onSetSuccess();
    }, () -> sdpObserver.onSetFailure("The factory of this PeerConnection was disposed"));
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    onSignalingThread(() -> {
      String error = closed ? "Called in wrong state: closed" : parseError(sdp);
      SignalingState next = null;
      if (error == null) {
        if (sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
          next = SignalingState.HAVE_REMOTE_OFFER;
        } else if (sdp.type != SessionDescription.Type.OFFER
            && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
          next = SignalingState.STABLE;
          if (!sectionKinds(sdp.description).equals(sectionKinds(localDescription.description))) {
            error = "The order of m-lines in answer doesn't match order in offer. Rejecting answer.";
          }
        } else {
          error = "Called in wrong state: " + signalingState;
        }
      }
      if (error != null) {
        sdpObserver.onSetFailure("SetRemoteDescription failed: " + error);
        return;
      }
      remoteDescription = sdp;
      changeState(next);
      addRemoteTracks(sdp.description);
      sdpObserver.onSetSuccess();
    }, () -> sdpObserver.onSetFailure("The factory of this PeerConnection was disposed"));
  }

  private void changeState(SignalingState next) {
    if (next != signalingState) {
      signalingState = next;
      observer.onSignalingChange(next);
    }
  }

  /** A track for each section that sends to us (sendrecv or sendonly, port not 0). */
  private void addRemoteTracks(String sdp) {
    int mid = 0;
    for (String section : sdp.split("(?=m=)")) {
      if (!section.startsWith("m=")) {
        continue;
      }
      String[] mline = section.substring(0, section.indexOf('\n') < 0 ? section.length()
          : section.indexOf('\n')).trim().split(" ");
      String kind = mline[0].substring(2);
      boolean sends = !section.contains("a=recvonly") && !section.contains("a=inactive")
          && mline.length > 1 && !"0".equals(mline[1]);
      String trackId = kind + mid++;
      String streamId = "stream";
      long ssrc = 0;
      for (String line : section.split("\r?\n")) {
        if (line.startsWith("a=msid:")) {
          String[] ids = line.substring("a=msid:".length()).split(" ");
          streamId = ids[0];
          if (ids.length > 1) {
            trackId = ids[1];
          }
        } else if (line.startsWith("a=ssrc:") && ssrc == 0) {
          ssrc = Long.parseLong(line.substring("a=ssrc:".length()).split(" ")[0]);
        }
      }
      if (!sends || !("audio".equals(kind) || "video".equals(kind))) {
        continue;
      }
      MediaStreamTrack track = "audio".equals(kind) ? new AudioTrack(trackId) : new VideoTrack(trackId);
      MediaStream stream = new MediaStream(streamId);
      if (track instanceof AudioTrack) {
        stream.audioTracks.add((AudioTrack) track);
      } else {
        stream.videoTracks.add((VideoTrack) track);
      }
      synchronized (remoteTracks) {
        remoteTracks.add(track);
        remoteSsrcs.add(ssrc);
      }
      observer.onAddTrack(new RtpReceiver(track), new MediaStream[] {stream});
    }
  }

  /**
   * For each remote track a "track" stats object (trackIdentifier, kind, framesReceived) and an
   * "inbound-rtp" one (ssrc, mediaType, trackId, bytesReceived) with what was delivered to the track.
   */
  public void getStats(RTCStatsCollectorCallback callback) {
    onSignalingThread(() -> {
      long timestampUs = System.currentTimeMillis() * 1000;
      // Only track and inbound-rtp entries, for remote tracks alone; WebRTC's report also holds
      // outbound, codec, transport and candidate-pair stats.
      Map<String, RTCStats> stats = new LinkedHashMap<>();
      synchronized (remoteTracks) {
        for (int i = 0; i < remoteTracks.size(); i++) {
          MediaStreamTrack track = remoteTracks.get(i);
          String trackStatsId = "RTCMediaStreamTrack_receiver_" + i;
          Map<String, Object> trackMembers = new LinkedHashMap<>();
          trackMembers.put("trackIdentifier", track.id());
          trackMembers.put("remoteSource", true);
          trackMembers.put("kind", track.kind());
          long bytes;
          if (track instanceof VideoTrack) {
            trackMembers.put("framesReceived", ((VideoTrack) track).framesReceived());
            bytes = ((VideoTrack) track).bytesReceived();
          } else {
            bytes = ((AudioTrack) track).bytesReceived();
          }
          stats.put(trackStatsId, new RTCStats(timestampUs, "track", trackStatsId, trackMembers));
          String inboundId = "RTCInboundRTP" + (track instanceof VideoTrack ? "Video" : "Audio")
              + "Stream_" + remoteSsrcs.get(i);
          Map<String, Object> inboundMembers = new LinkedHashMap<>();
          inboundMembers.put("ssrc", remoteSsrcs.get(i));
          inboundMembers.put("isRemote", false);
          inboundMembers.put("mediaType", track.kind());
          inboundMembers.put("kind", track.kind());
          inboundMembers.put("trackId", trackStatsId);
          inboundMembers.put("bytesReceived", BigInteger.valueOf(bytes));
          stats.put(inboundId, new RTCStats(timestampUs, "inbound-rtp", inboundId, inboundMembers));
        }
      }
      callback.onStatsDelivered(new RTCStatsReport(timestampUs, stats));
    }, () -> { });
  }

  /** Closes the connection; the observer hears the closed states before this returns. */
  public void dispose() {
    if (closed) {
      return;
    }
    closed = true;
    signalingState = SignalingState.CLOSED;
    observer.onSignalingChange(SignalingState.CLOSED);
    observer.onIceConnectionChange(IceConnectionState.CLOSED);
    synchronized (remoteTracks) {
      remoteTracks.clear();
      remoteSsrcs.clear();
    }
  }
}
