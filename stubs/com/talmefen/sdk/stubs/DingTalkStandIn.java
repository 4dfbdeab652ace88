/*
 * Stands in for DingTalk's servers, which this machine can't reach: one HTTP server on loopback
 * that serves the OAuth2 token, the robot webhook, the robot group and one-to-one messages and the
 * card create-and-deliver APIs at their real paths. It checks what it receives, answers from it,
 * prints each message that it accepts and keeps it in received.
 */
package com.talmefen.sdk.stubs;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DingTalkStandIn implements AutoCloseable {

    private static final Set<String> WEBHOOK_TYPES = Set.of("text", "markdown", "link", "actionCard", "feedCard");

    private static final Pattern OPEN_SPACE_ID = Pattern.compile("dtv1\\.card//im_(group|robot)\\.(.+)");

    private final HttpServer server;

    /**
     * Webhook robots: access token to secret, an empty secret for a keyword robot.
     */
    private final Map<String, String> robots;

    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    /**
     * Every message accepted, as the JSON that arrived, in order.
     */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    /**
     * Serves on 127.0.0.1:port (0 picks a free port) the webhook robots given.
     */
    public DingTalkStandIn(int port, Map<String, String> robots) throws IOException {
        this.robots = robots;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1.0/oauth2/accessToken", exchange -> serve(exchange, this::accessToken));
        server.createContext("/robot/send", exchange -> serve(exchange, this::webhook));
        server.createContext("/v1.0/robot/groupMessages/send", exchange -> serve(exchange, this::robotMessage));
        server.createContext("/v1.0/robot/oToMessages/batchSend", exchange -> serve(exchange, this::robotMessage));
        server.createContext("/v1.0/card/instances/createAndDeliver", exchange -> serve(exchange, this::card));
        server.start();
    }

    /**
     * The host and port to set as dingtalk.endpoint.
     */
    public String getEndpoint() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private interface Route {
        Reply answer(HttpExchange exchange, JSONObject body) throws Exception;
    }

    private static class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply refuse(int status, String code, String message) {
        return new Reply(status, JSONObject.of("code", code, "message", message));
    }

    private void serve(HttpExchange exchange, Route route) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route.answer(exchange, body.isEmpty() ? new JSONObject() : JSON.parseObject(body));
        } catch (Exception e) {
            reply = refuse(400, "InvalidParameter", String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void accept(String api, JSONObject body) {
        received.add(body);
        System.out.println("[DingTalk stand-in] " + api + ": " + body.toJSONString());
    }

    private Reply accessToken(HttpExchange exchange, JSONObject body) {
        // Any non-blank appKey and appSecret get a token here, whereas DingTalk also checks that
        // the pair belongs to a registered app and refuses unknown credentials.
        if (isBlank(body.getString("appKey")) || isBlank(body.getString("appSecret"))) {
            return refuse(400, "MissingParameter", "appKey and appSecret are required");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        // Issued tokens stay valid until close, even though the reply says they expire in 7200
        // seconds as DingTalk's do.
        issuedTokens.add(token);
        return new Reply(200, JSONObject.of("accessToken", token, "expireIn", 7200));
    }

    private Reply webhook(HttpExchange exchange, JSONObject body) throws Exception {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.putIfAbsent(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String secret = robots.get(query.get("access_token"));
        if (secret == null) {
            return webhookError(300001, "token is not exist");
        }
        // A robot with an empty secret is accepted with no further check, whereas DingTalk's
        // keyword robots refuse a message that contains none of their keywords.
        if (!secret.isEmpty()) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sign = mac.doFinal((query.get("timestamp") + "\n" + secret).getBytes(StandardCharsets.UTF_8));
            if (!Base64.getEncoder().encodeToString(sign).equals(query.get("sign"))) {
                return webhookError(310000, "sign not match");
            }
        }
        String type = body.getString("msgtype");
        if (!WEBHOOK_TYPES.contains(type) || body.get(type) == null) {
            return webhookError(40035, "missing or unknown msgtype body");
        }
        accept("webhook " + type, body);
        return webhookError(0, "ok");
    }

    private static Reply webhookError(int code, String message) {
        return new Reply(200, JSONObject.of("errcode", code, "errmsg", message));
    }

    private Reply checkToken(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("x-acs-dingtalk-access-token");
        return token != null && issuedTokens.contains(token)
                ? null : refuse(401, "InvalidAuthentication", "access token is invalid or missing");
    }

    private Reply robotMessage(HttpExchange exchange, JSONObject body) {
        Reply refused = checkToken(exchange);
        if (refused != null) {
            return refused;
        }
        boolean group = exchange.getRequestURI().getPath().endsWith("/groupMessages/send");
        if (isBlank(body.getString("robotCode")) || isBlank(body.getString("msgKey"))
                || !JSON.isValidObject(body.getString("msgParam"))
                || (group ? isBlank(body.getString("openConversationId")) : body.getJSONArray("userIds") == null)) {
            return refuse(400, "MissingParameter", "robotCode, msgKey, msgParam and the target are required");
        }
        accept(group ? "robot group message" : "robot one-to-one message", body);
        JSONObject reply = JSONObject.of("processQueryKey", UUID.randomUUID().toString());
        if (!group) {
            reply.put("invalidStaffIdList", new JSONArray());
            reply.put("flowControlledStaffIdList", new JSONArray());
        }
        return new Reply(200, reply);
    }

    private Reply card(HttpExchange exchange, JSONObject body) {
        Reply refused = checkToken(exchange);
        if (refused != null) {
            return refused;
        }
        String openSpaceId = body.getString("openSpaceId");
        if (isBlank(body.getString("outTrackId")) || isBlank(body.getString("cardTemplateId")) || isBlank(openSpaceId)) {
            return refuse(400, "MissingParameter", "outTrackId, cardTemplateId and openSpaceId are required");
        }
        Matcher space = OPEN_SPACE_ID.matcher(openSpaceId);
        JSONObject deliver = new JSONObject();
        if (space.matches()) {
            deliver.put("spaceType", "IM_" + space.group(1).toUpperCase());
            deliver.put("spaceId", space.group(2));
            deliver.put("success", true);
            accept("card", body);
        } else {
            deliver.put("success", false);
            deliver.put("errorMsg", "openSpaceId is invalid: " + openSpaceId);
        }
        JSONObject result = JSONObject.of("outTrackId", body.getString("outTrackId"), "deliverResults", JSONArray.of(deliver));
        return new Reply(200, JSONObject.of("success", true, "result", result));
    }

    private static boolean isBlank(String value) {
        return value == null || value.isEmpty();
    }
}
