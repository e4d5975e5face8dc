// Stand-in for the rtc log collection service that QNFileLogHelper uploads log files to (QosReporter's upload
// URL), which can't be had here: an https server on loopback that keeps each report POSTed to /v1/logs.
package com.qiniu.droid.rtc.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import example.service.RoomServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

/**
 * A report is one JSON object (gzip when the request's Content-Encoding says so) that names its log
 * file ("log_name") and holds its lines ("content"). It is kept and answered 200 {"code": 0};
 * another body gets 400 and another method 405.
 */
public class LogCollector {
    private final HttpServer server;
    private final List<JSONObject> reports = new ArrayList<>();

    public LogCollector(InetSocketAddress address, SSLContext sslContext) throws IOException {
        server = RoomServer.create(address, sslContext);
        server.createContext("/v1/logs", this::upload);
        server.start();
    }

    /** The reports kept so far, oldest first. */
    public synchronized List<JSONObject> getReports() {
        return new ArrayList<>(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            try {
                JSONObject report = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                report.getString("log_name");
                report.getString("content");
                synchronized (this) {
                    reports.add(report);
                }
                status = 200;
            } catch (JSONException | IOException e) {
                status = 400;
            }
        }
        RoomServer.reply(exchange, status, new JSONObject(Map.of("code", status == 200 ? 0 : status)));
    }
}
