// Stand-in for the call room server that the call screen joins, which can't be had here: POST /join/<room id> adds a
// client to the room (two at most) and POST /leave/<room id>/<client id> removes it again.
package example.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

/**
 * Keeps each room as a list of joined client ids in one map, read and changed only under the
 * instance lock, since the handlers run on the server's threads while getClients is called from
 * others. A join gets an id of eight hex digits, or FULL once ROOM_SIZE clients are in; a leave
 * drops the id and removes a room left empty. The static create, json and reply serve
 * CallCenterServer as well.
 */
public class RoomServer {
    private static final int ROOM_SIZE = 2;

    private final HttpServer server;
    private final Map<String, List<String>> rooms = new HashMap<>();

    /**
     * Serves on the given address, over https when sslContext is given.
     */
    public RoomServer(InetSocketAddress address, SSLContext sslContext) throws IOException {
        server = create(address, sslContext);
        server.createContext("/join/", this::join);
        server.createContext("/leave/", this::leave);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The clients now in the room.
     */
    public synchronized List<String> getClients(String roomId) {
        List<String> clients = rooms.get(roomId);
        return clients == null ? new ArrayList<String>() : new ArrayList<>(clients);
    }

    private void join(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (!"POST".equals(exchange.getRequestMethod()) || path.length != 3) {
            reply(exchange, 404, new JSONObject());
            return;
        }
        String roomId = path[2];
        String clientId = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        synchronized (this) {
            List<String> clients = rooms.computeIfAbsent(roomId, id -> new ArrayList<>());
            if (clients.size() >= ROOM_SIZE) {
                clientId = null;
            } else {
                clients.add(clientId);
            }
        }
        if (clientId == null) {
            reply(exchange, 200, json("result", "FULL"));
            return;
        }
        try {
            JSONObject params = new JSONObject().put("client_id", clientId);
            reply(exchange, 200, json("result", "SUCCESS").put("params", params));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void leave(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (!"POST".equals(exchange.getRequestMethod()) || path.length != 4) {
            reply(exchange, 404, new JSONObject());
            return;
        }
        boolean left;
        synchronized (this) {
            List<String> clients = rooms.get(path[2]);
            left = clients != null && clients.remove(path[3]);
            if (clients != null && clients.isEmpty()) {
                rooms.remove(path[2]);
            }
        }
        reply(exchange, 200, json("result", left ? "SUCCESS" : "UNKNOWN_CLIENT"));
    }

    public static HttpServer create(InetSocketAddress address, SSLContext sslContext) throws IOException {
        if (sslContext == null) {
            return HttpServer.create(address, 0);
        }
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        return server;
    }

    static JSONObject json(String name, String value) {
        try {
            return new JSONObject().put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
