/*
 * Sends a single HTTP request with an optional UTF-8 body, which can be gzip-compressed, and
 * returns the response text only when the status is 200. On any other status or an I/O failure,
 * send returns null and stores a status code and message; the message can be read through
 * getErrorMessage. setContentType and setContentEncoding must be called before send to take
 * effect.
 */
package com.qiniu.droid.rtplayer.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

/**
 * HTTP Request
 */
public class HttpRequest {

    /**
     * HTTP request's parameter
     */
    private final String method;
    private final String url;
    private final String body;

    private String contentType;

    /**
     * Content encoding, sent as a header when not null
     */
    private String contentEncoding;

    /**
     * HTTP response parameters
     */
    private int statusCode;     // 0 on success, HTTP status code or -1 on failure
    private String errorMessage; // error message

    public HttpRequest(String method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public String send(boolean gzip) {
        String response = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) (new URL(url)).openConnection();
            boolean output = false;
            // An empty array stands in for a null body, so the length is zero and the write step
            // below is skipped.
            byte[] bodyBytes = new byte[0];
            if (body != null) {
                bodyBytes = body.getBytes("UTF-8");
            }
            conn.setRequestMethod(method);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            // Only the exact string "POST" turns on output, so other methods never send a body
            // even when one was given.
            if (method.equals("POST")) {
                output = true;
                conn.setDoOutput(true);

                int contentLength = bodyBytes.length;

                // The fixed length is the uncompressed size, so it is set only without gzip; the
                // compressed size differs and is left for the connection to work out.
                if (!gzip) {
                    conn.setFixedLengthStreamingMode(contentLength);
                }
            }

            if (contentType == null) {
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            } else {
                conn.setRequestProperty("Content-Type", contentType);
            }

            // send(true) does not add this header itself, so a caller that compresses must also
            // set the content encoding.
            if (contentEncoding != null) {
                conn.setRequestProperty("Content-Encoding", contentEncoding);
            }

            // write request body
            if (output && bodyBytes.length > 0) {
                OutputStream os = conn.getOutputStream();
                if (gzip) {
                    // The body is compressed into memory first, and closing the gzip stream writes
                    // its trailer before the bytes are taken out.
                    ByteArrayOutputStream compressedStream = new ByteArrayOutputStream();
                    GZIPOutputStream gzipStream = new GZIPOutputStream(compressedStream);
                    gzipStream.write(bodyBytes);
                    gzipStream.close();
                    os.write(compressedStream.toByteArray());
                } else {
                    os.write(bodyBytes);
                }
                os.flush();
                os.close();
            }
            int responseCode = conn.getResponseCode();

            // Any status other than 200 counts as a failure here, including other 2xx codes such
            // as 201 or 204.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // The error stream can be null when the server sent no body, so a fallback message
                // naming the URL is used instead.
                InputStream errorStream = conn.getErrorStream();
                String errorResponse;
                if (errorStream != null) {
                    errorResponse = readStream(errorStream);
                    errorStream.close();
                } else {
                    errorResponse = "NO ERROR RESPONSE FOR " + url;
                }
                statusCode = responseCode;
                errorMessage = errorResponse;
                RTPlayerLog.error("sendHttpMessage: response code = " + responseCode + ", response = " + errorResponse);
            } else {
                // Success is recorded as 0 rather than 200.
                statusCode = 0;
                InputStream inputStream = conn.getInputStream();
                response = readStream(inputStream);
                inputStream.close();
            }
        } catch (SocketTimeoutException e) {
            statusCode = -1;
            errorMessage = e.getMessage();
            RTPlayerLog.error("SocketTimeoutException: " + e.getMessage());
        } catch (IOException e) {
            statusCode = -1;
            errorMessage = e.getMessage();
            RTPlayerLog.error("IOException: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private String readStream(InputStream inputStream) {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // stream as one token, and an empty stream gives "".
        Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
