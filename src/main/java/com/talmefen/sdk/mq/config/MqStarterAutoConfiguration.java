/*
 * Spring Boot auto-configuration that builds lazy MqService, producer and push consumer beans from
 * the bound MqClient properties, each only when no bean of that type already exists. It applies
 * when MqService is on the classpath and rocketmq.enabled is true or unset. The producer is
 * started on creation and kept in a field so that destroy can shut it down. The consumer is only
 * configured here; MqService.listener subscribes and starts it.
 */
package com.talmefen.sdk.mq.config;

import com.talmefen.sdk.mq.MqService;

import java.util.Objects;

import javax.annotation.PreDestroy;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@ConditionalOnClass(MqService.class)
@ConditionalOnProperty(prefix = "rocketmq", name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(MqClient.class)
public class MqStarterAutoConfiguration {

    @Autowired
    private MqClient mqClient;

    /**
     * Stays null unless defaultMQProducer has run, for example when the lazy bean is never
     * requested or another producer bean is supplied.
     */
    private DefaultMQProducer producer;

    @Bean
    @ConditionalOnMissingBean
    @Lazy
    public MqService mqService() {return new MqService();}

    @Bean
    @ConditionalOnMissingBean
    @Lazy
    public DefaultMQProducer defaultMQProducer() throws MQClientException {
        producer = new DefaultMQProducer(mqClient.getProducer().getGroup());
        producer.setNamesrvAddr(mqClient.getNameServer());
        // The configured timeout governs the synchronous sends made by MqService.
        producer.setSendMsgTimeout(mqClient.getSendMsgTimeout());
        producer.start();
        return producer;
    }

    @Bean
    @ConditionalOnMissingBean
    @Lazy
    public DefaultMQPushConsumer defaultMQPushConsumer() {
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(mqClient.getConsumer().getGroup());
        consumer.setNamesrvAddr(mqClient.getNameServer());
        return consumer;
    }

    @PreDestroy
    public void destroy() {
        // Skips shutdown when this class never created the producer.
        if (Objects.nonNull(producer)) {
            producer.shutdown();
        }
    }
}
