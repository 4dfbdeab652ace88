/*
 * Spring service bean that checks at startup that the injected DingTalkClient has both an app key
 * and an app secret, and stops startup with an SdkException if either is missing. It then passes
 * webhook, robot-message and card sends to three handler objects that it builds itself and hands
 * the client to. Each send method returns the handler's AjaxResult unchanged.
 */
package com.talmefen.sdk.dingtalk.service;

import com.talmefen.sdk.common.AjaxResult;
import com.talmefen.sdk.dingtalk.config.DingTalkClient;
import com.talmefen.sdk.dingtalk.domain.DingTalkCardRequest;
import com.talmefen.sdk.dingtalk.domain.DingTalkRobotMessageRequest;
import com.talmefen.sdk.dingtalk.domain.DingTalkWebhookMessageRequest;
import com.talmefen.sdk.dingtalk.handler.DingTalkCardService;
import com.talmefen.sdk.dingtalk.handler.DingTalkRobotMessageService;
import com.talmefen.sdk.dingtalk.handler.DingTalkWebHookMessageService;
import com.talmefen.sdk.exception.SdkException;
import com.talmefen.sdk.utils.StringUtils;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 钉钉服务类
 *
 */
@Service
public class DingTalkService implements InitializingBean {

    private final DingTalkClient dingTalkClient;

    private final DingTalkWebHookMessageService webHookMessageService;

    private final DingTalkRobotMessageService robotMessageService;

    private final DingTalkCardService cardService;

    @Autowired
    public DingTalkService(DingTalkClient dingTalkClient) {
        this.dingTalkClient = dingTalkClient;
        // The handlers are created here rather than injected, so each DingTalkService instance owns
        // its own three handlers, and each is handed this service's client.
        this.webHookMessageService = new DingTalkWebHookMessageService(dingTalkClient);
        this.robotMessageService = new DingTalkRobotMessageService(dingTalkClient);
        this.cardService = new DingTalkCardService(dingTalkClient);
    }

    @Override
    public void afterPropertiesSet() {
        if (StringUtils.isEmpty(dingTalkClient.getAppKey())) {
            throw new SdkException("DingTalk appKey is empty");
        }

        if (StringUtils.isEmpty(dingTalkClient.getAppSecret())) {
            throw new SdkException("DingTalk appSecret is empty");
        }
    }

    public AjaxResult sendWebhookMessage(DingTalkWebhookMessageRequest message) {
        return this.webHookMessageService.sendMessage(message);
    }

    public AjaxResult sendRobotMessage(DingTalkRobotMessageRequest message) {
        return this.robotMessageService.sendMessage(message);
    }

    public AjaxResult sendCard(DingTalkCardRequest card) {
        return this.cardService.sendCard(card);
    }
}
