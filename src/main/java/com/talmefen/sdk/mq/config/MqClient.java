/*
 * Settings bound under the rocketmq prefix: a name server address, a send timeout in milliseconds
 * defaulting to 3000, and producer and consumer groups held in separate nested objects.
 */
package com.talmefen.sdk.mq.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * RocketMQ配置, 前缀 rocketmq
 */
@Data
@ConfigurationProperties(prefix = "rocketmq")
public class MqClient {
    /**
     * 名称服务地址, 如 127.0.0.1:9876
     */
    private String nameServer;

    /**
     * 同步发送超时时间(毫秒), 默认与RocketMQ生产者相同
     */
    private int sendMsgTimeout = 3000;

    /**
     * 生产者配置, 未配置时为空
     */
    private Producer producer;

    /**
     * 消费者配置, 未配置时为空
     */
    private Consumer consumer;

    @Data
    public static class Producer {
        /**
         * 生产者组
         */
        private String group;
    }

    @Data
    public static class Consumer {
        /**
         * 消费者组
         */
        private String group;
    }
}
