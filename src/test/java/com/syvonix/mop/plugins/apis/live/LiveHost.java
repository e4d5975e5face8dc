/*
 * Acts as the host side of the live views. It builds player and pusher params by splicing a server
 * URL and extra fields into lenient JSON for Gson. Every player, pusher and native-view callback
 * becomes one short string appended to events in arrival order. Tests assert on these strings with
 * has, count or whole-list equality, and move time forward with until and idle, which advance the
 * Robolectric main looper. Server is a loopback socket server that accepts the engine's
 * connections, lets tests read from or drop them, and closes them all on close.
 */
package com.syvonix.mop.plugins.apis.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.syvonix.lib.applet.interfaces.ILivePlayer;
import com.syvonix.lib.applet.interfaces.ILivePusher;
import com.syvonix.lib.applet.interfaces.INativeView;
import com.syvonix.lib.applet.model.LivePlayerParams;
import com.syvonix.lib.applet.model.LivePusherParams;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The host's side for the tests and the example: params from JSON, and every report of the views kept in order. */
class LiveHost implements ILivePlayer.Callback, ILivePusher.Callback, INativeView.ICallback {
    private static final Gson GSON = new Gson();
    /**
     * Holds strings such as "state 2003", "volume 100", "error 10002", "ok" or "fail"; tests clear
     * it between phases.
     */
    final List<String> events = new ArrayList<>();
    private final boolean print;

    LiveHost(boolean print) {
        this.print = print;
    }

    LivePlayerParams player(Server server, String fields) {
        return GSON.fromJson("{src:'" + server.url() + "'," + fields + "}", LivePlayerParams.class);
    }

    LivePusherParams pusher(Server server, String fields) {
        return GSON.fromJson("{url:'" + server.url() + "'," + fields + "}", LivePusherParams.class);
    }

    boolean has(String event) {
        return events.contains(event);
    }

    int count(String event) {
        return Collections.frequency(events, event);
    }

    /** Runs the main looper 100 ms at a time (the engine's connections also run there) until done. */
    void until(BooleanSupplier done) throws InterruptedException {
        // Each round runs 100 ms of looper time and sleeps 10 ms of real time, so the socket
        // thread and the network get real time too. At most about 40 s of looper time pass.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(10);
        }
        // Checks once more after the loop so that a timeout fails with the whole event list in its
        // message.
        assertTrue("events: " + events, done.getAsBoolean());
    }

    void idle(long ms) {
        // Moves the paused main looper's clock forward by ms, running every task posted or falling
        // due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void add(String event, Object what) {
        events.add(event);
        if (print) System.out.println(event + "  " + what);
    }

    @Override
    public void onStateChange(Map<String, Object> status) {
        Object code = status.get("code");
        // A status without a code is recorded as "complete".
        add(code != null ? "state " + code : "complete", status);
    }

    @Override
    public void onNetStatus(Map<String, Object> status) {
        add("net", status);
    }

    @Override
    public void onAudioVolumeNotify(Map<String, Object> status) {
        // The volume is part of the string, for example "volume 100", so tests can wait for a
        // particular level.
        add("volume " + status.get("volume"), status);
    }

    @Override
    public void onSameLayerSurfaceSizeChange(Map<String, Object> size) {
        add("size", size);
    }

    @Override
    public void onError(Map<String, Object> status) {
        // errCode wins whenever the key is present. If its value is null, errno is not consulted,
        // and errMsg becomes the text instead.
        Object code = status.containsKey("errCode") ? status.get("errCode") : status.get("errno");
        add("error " + (code != null ? code : status.get("errMsg")), status);
    }

    @Override
    public void onSuccess(Map<String, Object> result) {
        add("ok", result);
    }

    @Override
    public void onFail(Map<String, Object> result) {
        add("fail", result);
    }

    /** A stream server on 127.0.0.1: sends 4 KB to each connection and keeps it open. */
    static final class Server implements Closeable {
        /**
         * Port 0 lets the system pick a free port, bound only to loopback with a backlog of 50;
         * url reads the chosen port back.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        /**
         * Copy-on-write, because the accept thread adds to this list while test threads index and
         * iterate it.
         */
        final List<Socket> clients = new CopyOnWriteArrayList<>();

        final Thread thread;

        Server() throws IOException {
            // Each accepted connection is sent 4096 zero bytes and is then neither read nor closed
            // by this thread. The loop ends only when accept or the write throws, for example once
            // the listening socket is closed.
            thread = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = socket.accept();
                        clients.add(client);
                        client.getOutputStream().write(new byte[4096]);
                    }
                } catch (IOException closed) {
                }
            });
            // Daemon, so a server that is never closed does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        String url() {
            return "rtmp://127.0.0.1:" + socket.getLocalPort() + "/live/stream";
        }

        /** The next byte from connection i: -1 once the engine closed it. */
        int read(int i) throws IOException {
            // The 3 s timeout makes read throw SocketTimeoutException if the engine keeps the
            // connection open, instead of blocking the test.
            clients.get(i).setSoTimeout(3000);
            return clients.get(i).getInputStream().read();
        }

        void drop() throws IOException {
            // Closes only the accepted connections. The listening socket stays open, so the engine
            // sees its peer go away while reconnects are still accepted.
            for (Socket client : clients) client.close();
        }

        @Override
        public void close() throws IOException {
            socket.close();
            // The socket stops listening only once the accept thread has left accept; a
            // connection it still takes is then dropped too.
            try {
                // Joining waits until the accept thread has left its loop, so clients no longer
                // grows before drop closes them.
                thread.join();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            drop();
        }
    }
}
