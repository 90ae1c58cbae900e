/*
 * Sends one form POST with java.net.HttpURLConnection and packs the status code and response body
 * into a JsonResponse.
 */
package com.lanretro.aquasmart.ws;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stateless: each call opens and closes its own connection.
 */
public class HttpUrlConnectionUtil {

    /**
     * POSTs the map form-urlencoded and returns the status and body; throws when the server
     * cannot be reached.
     */
    public static JsonResponse postperform(String url, HashMap<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        // Pairs follow HashMap order, so their order in the body is not fixed; {"a":"x y"} gives
        // "a=x+y", and a null value is sent as "a=".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.append(body.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect and read each time out after 15 seconds with an exception, not an empty
            // response.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // getInputStream throws for 4xx and 5xx codes, so the error stream is read instead; it
            // may be null, which gives an empty body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
                in.close();
            }
            return new JsonResponse(code, text.toString("UTF-8"));
        } finally {
            // Runs on success and on any exception, so the connection is always released.
            connection.disconnect();
        }
    }
}
