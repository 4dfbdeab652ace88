package com.talmefen.sdk.mq.domain;

import lombok.Data;

/**
 * MQ消息
 */
@Data
public class Message {
    /**
     * 消息主题
     */
    private String topic;

    /**
     * 消息唯一键
     */
    private String key;

    /**
     * 消息标签
     */
    private String tag;

    /**
     * 消息主体
     */
    private String message;
}
