/*
 * Tests the static HttpClient helpers against a JDK HttpServer on a loopback port. The server
 * answers every request with a JSON echo of the method, the Accept, Content-Type and X-Caller
 * headers, and the body. Each helper comes in a string, a JSONObject and a typed-object form, and
 * the tests read the echo back through each form. A port with nothing listening checks that a
 * connection failure becomes an SdkException with code 500.
 */
package com.talmefen.sdk.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.talmefen.sdk.exception.SdkException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.Data;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The static helpers against a loopback server that echoes what it received.
 */
class HttpClientTest {

    private static HttpServer server;
    private static String url;

    /**
     * The field names match the echo's keys, so doGetObject and doPostObject can map the reply
     * onto this class.
     */
    @Data
    public static class Echo {
        private String method;
        private String accept;
        private String contentType;
        private String caller;
        private String body;
    }

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            JSONObject echo = new JSONObject();
            echo.put("method", exchange.getRequestMethod());
            echo.put("accept", exchange.getRequestHeaders().getFirst("Accept"));
            echo.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
            echo.put("caller", exchange.getRequestHeaders().getFirst("X-Caller"));
            // The body is decoded as UTF-8 so that the Chinese text in the post test comes back
            // intact.
            echo.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = echo.toJSONString().getBytes(StandardCharsets.UTF_8);
            // The exact length is given before the bytes are written, and closing the exchange
            // completes the response.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The URL uses the port the server actually bound.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void getReturnsBodyThreeWaysWithCallerHeaders() {
        assertEquals("GET", JSONObject.parseObject(HttpClient.doGetStr(url)).getString("method"));

        JSONObject json = HttpClient.doGetJson(url, Map.of("Accept", "application/json", "X-Caller", "test"));
        assertEquals("application/json", json.getString("accept"));
        assertEquals("test", json.getString("caller"));

        Echo echo = HttpClient.doGetObject(url, Echo.class);
        assertEquals("GET", echo.getMethod());
        // When no caller headers are given, the Accept header sent is the value of the first entry
        // in REQUEST_HEADER.
        assertEquals(HttpClient.REQUEST_HEADER[0].getValue(), echo.getAccept());
    }

    @Test
    void postSendsJsonBodyAndReturnsReplyThreeWays() {
        Map<String, Object> data = Map.of("name", "钉钉");
        JSONObject reply = JSONObject.parseObject(HttpClient.doPostStr(url, data));
        assertEquals("POST", reply.getString("method"));
        // The POST helpers serialize the map to JSON and send it with this content type.
        assertEquals("application/json;charset=UTF-8", reply.getString("contentType"));
        assertEquals(data, JSONObject.parseObject(reply.getString("body")));

        assertEquals("test", HttpClient.doPostJson(url, data, Map.of("X-Caller", "test")).getString("caller"));

        // The typed form exposes the body exactly as the server received it, as raw JSON text.
        assertEquals("{\"name\":\"钉钉\"}", HttpClient.doPostObject(url, data, Echo.class).getBody());
    }

    @Test
    void unreachableServerIsSdkException500() throws IOException {
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a known port with nothing listening
        // on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String closedUrl = "http://127.0.0.1:" + closedPort + "/echo";
        // Both GET and POST report the refused connection as an SdkException with code 500.
        assertEquals(500, assertThrows(SdkException.class, () -> HttpClient.doGetStr(closedUrl)).getCode());
        assertEquals(500, assertThrows(SdkException.class, () -> HttpClient.doPostJson(closedUrl, Map.of())).getCode());
    }
}
