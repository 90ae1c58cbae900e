package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A small working stand-in of the AquaSmart cloud server (JDK HTTP server, loopback only), for tests
 * and runs on this machine. Under /service/buyerInfo/ it takes POST addAppInfo and addDeviceInfo
 * (form-urlencoded fields, or a JSON body) and addLogs (the JSON log upload), keeps each body it
 * received (a form as a JSON object of its fields, JSON as sent) and answers 200 with
 * {"status":"success"}. GET on the same path lists what that path stored as a JSON array.
 * Point the app at it with -Daquasmart.cloud.url=http://127.0.0.1:PORT (the base URL).
 */
public class CloudStandIn {

    public final List<String> appInfo = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> deviceInfo = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    /** Serves on a loopback port (0 = any free port) and returns the bound port. */
    public int serve(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/service/buyerInfo/addAppInfo", exchange -> handle(exchange, appInfo));
        server.createContext("/service/buyerInfo/addDeviceInfo", exchange -> handle(exchange, deviceInfo));
        server.createContext("/service/buyerInfo/addLogs", exchange -> handle(exchange, logs));
        server.start();
        return server.getAddress().getPort();
    }

    public void close() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange, List<String> store) throws IOException {
        String answer;
        if (exchange.getRequestMethod().equals("POST")) {
            String body = read(exchange.getRequestBody()).trim();
            store.add(body.startsWith("{") ? body : formToJson(body));
            answer = "{\"status\":\"success\"}";
        } else {
            synchronized (store) {
                answer = "[" + String.join(",", store) + "]";
            }
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String formToJson(String form) throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            json.append(json.length() > 1 ? "," : "").append(quote(URLDecoder.decode(kv[0], "UTF-8")))
                    .append(':').append(quote(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : ""));
        }
        return json.append('}').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }

    /** Serves until stopped. Option: --port N (default 8080). */
    public static void main(String[] args) throws Exception {
        int port = args.length == 2 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 8080;
        System.out.println("CloudStandIn serving on http://127.0.0.1:" + new CloudStandIn().serve(port));
        Thread.currentThread().join();
    }
}
