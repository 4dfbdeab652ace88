/*
 * Settings bound under dingtalk: the app's credentials and the DingTalk server addresses, which
 * default to the real hosts. getAccessToken asks DingTalk's OAuth2 API for a new app access token on
 * every call.
 */
package com.talmefen.sdk.dingtalk.config;

import com.alibaba.fastjson2.JSONObject;
import com.talmefen.sdk.exception.SdkException;
import com.talmefen.sdk.http.HttpClient;
import com.talmefen.sdk.utils.StringUtils;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 钉钉开放平台应用配置
 */
@Data
@ConfigurationProperties(prefix = "dingtalk")
public class DingTalkClient {
    /**
     * 应用的 AppKey
     */
    private String appKey;

    /**
     * 应用的 AppSecret
     */
    private String appSecret;

    /**
     * 开放平台接口协议
     */
    private String protocol = "https";

    /**
     * 开放平台接口地址
     */
    private String endpoint = "api.dingtalk.com";

    /**
     * 机器人Webhook基地址
     */
    private String webhookUrl = "https://oapi.dingtalk.com/robot/send?";

    /**
     * 获取应用的访问令牌
     */
    public String getAccessToken() {
        JSONObject body = new JSONObject();
        body.put("appKey", appKey);
        body.put("appSecret", appSecret);
        JSONObject reply = HttpClient.doPostJson(protocol + "://" + endpoint + "/v1.0/oauth2/accessToken", body);
        String accessToken = reply == null ? null : reply.getString("accessToken");
        if (StringUtils.isEmpty(accessToken)) {
            throw new SdkException("获取钉钉accessToken失败: " + reply);
        }
        return accessToken;
    }
}
