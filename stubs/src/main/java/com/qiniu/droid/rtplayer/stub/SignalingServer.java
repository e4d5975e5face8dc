// Stand-in for the stream player's signalling server (POST /rtc/v1/play), which cannot be had here:
// a small loopback HTTP server that answers {sdp, streamurl, clientip} with {code, sdp}.
package com.qiniu.droid.rtplayer.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Streams are published by path ("/live/room") with an optional token. A play request gets
 * code 0 and an answer SDP built from its offer, 404 for a stream that is not published, 403 when
 * the stream URL lacks the stream's token (query "token=..."), and 400 for a request that is not
 * JSON, whose stream URL is not webrtc:// or whose SDP has no media section.
 */
public class SignalingServer {
    private final HttpServer server;
    private final Map<String, String> streams = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String lastOffer;

    public SignalingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rtc/v1/play", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A stream URL for the given path on this server, e.g. webrtc://127.0.0.1:port/live/room. */
    public String streamUrl(String path) {
        return "webrtc://127.0.0.1:" + getPort() + path;
    }

    /** Publishes a stream; a non-null token must then appear in the play URL's query. */
    public SignalingServer publish(String path, String token) {
        streams.put(path, token == null ? "" : token);
        return this;
    }

    /** The SDP of the last play request, or null. */
    public String getLastOffer() {
        return lastOffer;
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        try (InputStream in = exchange.getRequestBody()) {
            reply = play(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply.addProperty("code", 400);
            reply.addProperty("msg", String.valueOf(e.getMessage()));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject play(String body) {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String offer = request.get("sdp").getAsString();
        URI stream = URI.create(request.get("streamurl").getAsString());
        lastOffer = offer;
        JsonObject reply = new JsonObject();
        String token = streams.get(stream.getPath());
        if (!"webrtc".equals(stream.getScheme()) || !offer.contains("\nm=")) {
            reply.addProperty("code", 400);
        } else if (token == null) {
            reply.addProperty("code", 404);
        } else if (!token.isEmpty() && (stream.getQuery() == null
                || !("&" + stream.getQuery() + "&").contains("&token=" + token + "&"))) {
            reply.addProperty("code", 403);
        } else {
            reply.addProperty("code", 0);
            reply.addProperty("sdp", answer(offer, stream.getPath()));
        }
        return reply;
    }

    /**
     * Answers each media section of the offer in turn with the same mid, codecs and rtcp-mux,
     * the opposite direction (this server only sends on a play), its own ICE credentials and
     * fingerprint, and the DTLS role the offer leaves to it.
     */
    private String answer(String offer, String streamPath) {
        String ufrag = hex(4);
        String pwd = hex(12);
        String fingerprint = fingerprint();
        StringBuilder media = new StringBuilder();
        List<String> mids = new ArrayList<>();
        String streamId = streamPath.substring(streamPath.lastIndexOf('/') + 1);
        String[] lines = offer.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].startsWith("m=")) {
                continue;
            }
            String[] m = lines[i].substring(2).split(" ");
            String kind = m[0];
            String mid = null;
            String direction = "sendonly";
            String setup = "passive";
            StringBuilder section = new StringBuilder();
            section.append("m=").append(kind).append(" 9 ")
                    .append(String.join(" ", Arrays.copyOfRange(m, 2, m.length))).append("\r\n");
            section.append("c=IN IP4 0.0.0.0\r\n");
            for (int j = i + 1; j < lines.length && !lines[j].startsWith("m="); j++) {
                String a = lines[j];
                if (a.startsWith("a=mid:")) {
                    mid = a.substring(6);
                } else if (a.equals("a=sendonly")) {
                    direction = "recvonly";
                } else if (a.equals("a=inactive")) {
                    direction = "inactive";
                } else if (a.equals("a=setup:passive")) {
                    setup = "active";
                } else if (a.equals("a=rtcp-mux") || a.startsWith("a=rtpmap:") || a.startsWith("a=fmtp:")
                        || a.startsWith("a=rtcp-fb:") || a.startsWith("a=extmap:")) {
                    section.append(a).append("\r\n");
                }
            }
            if (mid == null) {
                mid = String.valueOf(mids.size());
            }
            mids.add(mid);
            section.append("a=mid:").append(mid).append("\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append("a=ice-pwd:").append(pwd).append("\r\n")
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                    .append("a=setup:").append(setup).append("\r\n")
                    .append("a=").append(direction).append("\r\n");
            if (direction.equals("sendonly")) {
                long ssrc = random.nextInt() & 0xffffffffL;
                section.append("a=msid:").append(streamId).append(' ').append(streamId).append('-').append(kind).append("\r\n")
                        .append("a=ssrc:").append(ssrc).append(" cname:").append(streamId).append("\r\n");
            }
            media.append(section);
        }
        // The answer lists no a=candidate lines and this server runs no ICE or DTLS, so no media
        // can follow it, unlike the answer of a real play service.
        return "v=0\r\n"
                + "o=- " + (random.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=" + streamPath + "\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE " + String.join(" ", mids) + "\r\n"
                + media;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /**
     * A hash of random bytes rather than of a DTLS certificate, which is what a real endpoint's
     * a=fingerprint hashes, so it matches no certificate.
     */
    private String fingerprint() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
            StringBuilder sb = new StringBuilder();
            for (byte x : digest) {
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", x));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
