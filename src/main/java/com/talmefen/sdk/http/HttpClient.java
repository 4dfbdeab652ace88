/*
 * Static helpers that send GET and POST requests through Apache HttpClient and return the response
 * body as a raw string, a fastjson2 JSONObject or a mapped Java object. Each request starts from
 * fixed browser-style headers and 60-second timeouts, and caller headers are applied on top of
 * them. Each call runs on a new default client that is closed when the call ends, and the body is
 * read as UTF-8. POST bodies are the fastjson2 JSON form of the data argument. A response with no
 * entity yields null through every overload, and failed requests are logged and rethrown as
 * SdkException with code 500.
 */
package com.talmefen.sdk.http;

import com.alibaba.fastjson2.JSONObject;
import com.talmefen.sdk.exception.SdkException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于 Apache HttpClient 的 GET/POST 请求工具
 *
 */
public class HttpClient {

    public static final Logger log = LoggerFactory.getLogger(HttpClient.class);

    /**
     * These are the base headers of every request; setHeaders replaces any headers already on the
     * request, and caller headers applied afterwards with setHeader replace a default of the same
     * name.
     */
    public static final BasicHeader[] REQUEST_HEADER = {
            new BasicHeader(HttpHeaders.ACCEPT,
                    "text/html,application/xhtml+xml,application/xml,application/json;q=0.9,image/webp,image/apng,*/*;q=0.8"),
            new BasicHeader(HttpHeaders.USER_AGENT,
                    "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36"),
            new BasicHeader(HttpHeaders.ACCEPT_ENCODING, "gzip, deflate"),
            new BasicHeader(HttpHeaders.ACCEPT_LANGUAGE, "en,zh-CN;q=0.8,zh;q=0.6")
    };

    /**
     * All three limits are 60000 ms, that is 60 seconds: the time to connect, the time to wait for
     * a connection from the manager, and the time to wait for data on the socket.
     */
    public static final RequestConfig REQUEST_CONFIG = RequestConfig.custom().setConnectTimeout(60000)
            .setConnectionRequestTimeout(60000).setSocketTimeout(60000).build();

    /**
     * A new client is made for every call and closed by the caller's try-with-resources, so no
     * connection is reused between calls.
     */
    private static CloseableHttpClient getHttpClient() {
        return HttpClients.createDefault();
    }

    private static HttpGet getHttpGet(String url, Map<String, Object> headers) {
        final HttpGet httpGet = new HttpGet(url);
        httpGet.setHeaders(REQUEST_HEADER);
        if (headers != null) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                // setHeader replaces a header of the same name, so passing "Accept" overrides the
                // default Accept. Every value must be non-null because toString is called on it.
                httpGet.setHeader(entry.getKey(), entry.getValue().toString());
            }
        }
        httpGet.setConfig(REQUEST_CONFIG);
        return httpGet;
    }

    private static HttpPost getHttpPost(String url, Map<String, Object> headers) {
        final HttpPost httpPost = new HttpPost(url);
        httpPost.setHeaders(REQUEST_HEADER);
        // The JSON content type is set before the caller headers, so a caller can still override
        // it with its own Content-Type.
        httpPost.setHeader(HttpHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");
        if (headers != null) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                httpPost.setHeader(entry.getKey(), entry.getValue().toString());
            }
        }
        httpPost.setConfig(REQUEST_CONFIG);
        return httpPost;
    }

    public static String sendGet(String url, Map<String, Object> headers) {
        final HttpGet httpGet = getHttpGet(url, headers);
        String result = null;
        // Resources close in reverse order, so the response closes first and then the client.
        try (CloseableHttpClient httpClient = getHttpClient();
             CloseableHttpResponse response = httpClient.execute(httpGet);) { // 执行请求

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // If the response has no entity, result stays null, and the JSON and object
                // helpers then return null as well.
                result = EntityUtils.toString(entity, "UTF-8");
            }

        } catch (final Exception e) {
            // Any exception, whether from connecting, executing or reading the body, is logged
            // with the URL and rethrown as SdkException 500 carrying the original message.
            log.error("【GET -> {}】请求失败:{}", url, e.getMessage());
            throw new SdkException(500, e.getMessage());
        }
        return result;
    }

    public static String sendPost(String url, Object data, Map<String, Object> headers) {
        final HttpPost httpPost = getHttpPost(url, headers);
        String result = null;
        try (CloseableHttpClient httpClient = getHttpClient()) {

            // The whole data argument is serialized as the request body, so the target class
            // decides the JSON field names.
            String dataJson = JSONObject.toJSONString(data);
            final StringEntity payload = new StringEntity(dataJson, StandardCharsets.UTF_8);
            httpPost.setEntity(payload);

            // The response is closed in its own nested try, so it is released before the enclosing
            // client is closed.
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) { // 执行请求
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = EntityUtils.toString(entity, "UTF-8");
                }
            }
        } catch (IOException e) {
            log.error("【POST -> {}】请求失败:{}", url, e.getMessage());
            throw new SdkException(500, e.getMessage());
        }
        return result;
    }

    public static String doGetStr(String url) {
        return sendGet(url, null);
    }

    public static String doGetStr(String url, Map<String, Object> headers) {
        return sendGet(url, headers);
    }

    public static String doPostStr(String url) {
        // No data argument is passed, so the body is whatever fastjson2 produces for null.
        return sendPost(url, null, null);
    }

    public static String doPostStr(String url, Object data) {
        return sendPost(url, data, null);
    }

    public static String doPostStr(String url, Object data, Map<String, Object> headers) {
        return sendPost(url, data, headers);
    }

    public static JSONObject doGetJson(String url) {
        final String ret = sendGet(url, null);
        // A missing body returns null instead of being parsed, because parseObject is only reached
        // with a non-null string.
        if (ret == null) {
            return null;
        }
        return JSONObject.parseObject(ret);
    }

    public static JSONObject doGetJson(String url, Map<String, Object> headers) {
        final String ret = sendGet(url, headers);
        if (ret == null) {
            return null;
        }
        return JSONObject.parseObject(ret);
    }

    public static JSONObject doPostJson(String url) {
        final String ret = sendPost(url, null, null);
        if (ret == null) {
            return null;
        }
        return JSONObject.parseObject(ret);
    }

    public static JSONObject doPostJson(String url, Object data) {
        final String ret = sendPost(url, data, null);
        if (ret == null) {
            return null;
        }
        return JSONObject.parseObject(ret);
    }

    public static JSONObject doPostJson(String url, Object data, Map<String, Object> headers) {
        final String ret = sendPost(url, data, headers);
        if (ret == null) {
            return null;
        }
        return JSONObject.parseObject(ret);
    }

    public static <T> T doGetObject(String url, Class<T> clazz) {
        final String ret = sendGet(url, null);
        if (ret == null) {
            return null;
        }
        // The body is first parsed as a JSON object and then mapped onto clazz by field name.
        return JSONObject.parseObject(ret).toJavaObject(clazz);
    }

    public static <T> T doGetObject(String url, Map<String, Object> headers, Class<T> clazz) {
        final String ret = sendGet(url, headers);
        if (ret == null) {
            return null;
        }
        return JSONObject.parseObject(ret).toJavaObject(clazz);
    }

    public static <T> T doPostObject(String url, Class<T> clazz) {
        final String ret = sendPost(url, null, null);
        if (ret == null) {
            return null;
        }
        return JSONObject.parseObject(ret).toJavaObject(clazz);
    }

    public static <T> T doPostObject(String url, Object data, Class<T> clazz) {
        final String ret = sendPost(url, data, null);
        if (ret == null) {
            return null;
        }
        return JSONObject.parseObject(ret).toJavaObject(clazz);
    }

    /**
     * This is the most general POST overload, and the shorter doPostObject overloads are the same
     * call with null data or null headers.
     */
    public static <T> T doPostObject(String url, Object data, Map<String, Object> headers, Class<T> clazz) {
        final String ret = sendPost(url, data, headers);
        if (ret == null) {
            return null;
        }
        return JSONObject.parseObject(ret).toJavaObject(clazz);
    }
}
