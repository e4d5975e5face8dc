// Stand-in for the call-center API server at service.example, which can't be had here: POST {"userName": ...} to
// /api/v1.0/Call/Connect opens a new room for the caller and answers {"url": "<room server>/r/<room id>"}.
package example.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

public class CallCenterServer {
    private final HttpServer server;
    private final String roomServerUrl;
    private final SecureRandom random = new SecureRandom();

    /**
     * Serves on the given address, over https when sslContext is given. Rooms are on roomServerUrl.
     */
    public CallCenterServer(InetSocketAddress address, SSLContext sslContext, String roomServerUrl) throws IOException {
        this.server = RoomServer.create(address, sslContext);
        this.roomServerUrl = roomServerUrl;
        server.createContext("/api/v1.0/Call/Connect", this::connect);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void connect(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            RoomServer.reply(exchange, 405, new JSONObject());
            return;
        }
        String userName;
        try {
            userName = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getString("userName");
        } catch (JSONException e) {
            userName = "";
        }
        if (userName.isEmpty()) {
            RoomServer.reply(exchange, 400, RoomServer.json("error", "userName missing"));
            return;
        }
        String roomId = String.valueOf(100000000 + random.nextInt(900000000));
        RoomServer.reply(exchange, 200, RoomServer.json("url", roomServerUrl + "/r/" + roomId));
    }
}
