/*
 * Stand-in for the cloud storage service that CloudstorageClient talks to: a balancer that hands out
 * tokens and names a storage server, and one storage server that keeps segments in memory.
 * It is not the real service. JDK only; start it with
 *     java stubs/CloudstorageServer.java <balancerPort> <channelId> <password>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class CloudstorageServer {
    private static final String SEGMENT_URL = "/cloudstorage/segment/";

    // tokens are issued on the balancer's thread and read on the storage server's
    private static final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    // segments are only used on the storage server's thread
    private static final Map<String, byte[]> segments = new HashMap<>();

    public static void main(String[] args) throws IOException {
        String channelId = args[1];
        String password = args[2];
        InetAddress loopback = InetAddress.getLoopbackAddress();

        HttpServer storage = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        storage.createContext(SEGMENT_URL, CloudstorageServer::segment);
        storage.start();
        int storagePort = storage.getAddress().getPort();

        HttpServer balancer = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[0])), 0);
        balancer.createContext("/cloudstorage/requestToken/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) {
                    form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
                }
            }
            if (channelId.equals(form.get("channelId")) && password.equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(exchange, "{\"code\":\"0\",\"data\":{\"token\":\"" + token + "\"}}");
            } else {
                fail(exchange, "wrong channelId or password");
            }
        });
        balancer.createContext("/cloudstorage/server/", exchange -> send(exchange, "{\"code\":\"0\",\"data\":{\"serverIp\":\""
                + loopback.getHostAddress() + "\",\"serverPort\":\"" + storagePort + "\"}}"));
        balancer.start();

        System.out.println("balancer on " + loopback.getHostAddress() + ":" + args[0]
                + ", storage server on " + loopback.getHostAddress() + ":" + storagePort);
    }

    private static void segment(HttpExchange exchange) throws IOException {
        String rowKey = exchange.getRequestURI().getPath().substring(SEGMENT_URL.length());
        if (!tokens.contains(exchange.getRequestHeaders().getFirst("token"))) {
            fail(exchange, "bad token");
        } else if ("POST".equals(exchange.getRequestMethod())) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).split(";")[0];
            // ISO-8859-1 keeps one char a byte, so the binary part comes back unchanged
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            rowKey = UUID.randomUUID().toString();
            for (String part : body.split(Pattern.quote(boundary))) {
                int start = part.indexOf("\r\n\r\n");
                if (start >= 0 && part.substring(0, start).contains("name=\"segment\"")) {
                    segments.put(rowKey, part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            send(exchange, "{\"code\":\"0\",\"data\":{\"rowKey\":\"" + rowKey + "\"}}");
        } else if (!segments.containsKey(rowKey)) {
            fail(exchange, "unknown rowKey " + rowKey);
        } else if ("GET".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("resultHeaderCode", "0");
            exchange.getResponseHeaders().set("resultHeaderMsg", "ok");
            send(exchange, segments.get(rowKey));
        } else {
            segments.remove(rowKey);
            send(exchange, "{\"code\":\"0\",\"msg\":\"deleted\"}");
        }
    }

    // a JSON answer for the calls that read the body, the same in headers for the download
    private static void fail(HttpExchange exchange, String msg) throws IOException {
        exchange.getResponseHeaders().set("resultHeaderCode", "1");
        exchange.getResponseHeaders().set("resultHeaderMsg", msg);
        send(exchange, "{\"code\":\"1\",\"msg\":\"" + msg + "\"}");
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        send(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
