/*
 * Wraps a RocketMQ producer and push consumer so callers can send string messages and consume them
 * through a boolean callback. All three collaborators are injected, and afterPropertiesSet checks
 * only the name server and producer settings, so the consumer settings are checked when listener
 * is called. Each send method builds its message through createMessage, which rejects an empty
 * topic or body and encodes the body as UTF-8. Each send method turns any failure into an
 * SdkException. listener can complete only once per instance, after which consumerStarted rejects
 * further calls.
 */
package com.talmefen.sdk.mq;

import com.talmefen.sdk.exception.SdkException;
import com.talmefen.sdk.mq.config.MqClient;
import com.talmefen.sdk.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

public class MqService implements InitializingBean {

    @Autowired
    private MqClient mqClient;

    @Autowired
    private DefaultMQProducer producer;

    /**
     * Injected lazily, so the consumer bean, which needs the consumer settings, is only built when
     * listener first uses it.
     */
    @Autowired
    @Lazy
    private DefaultMQPushConsumer consumer;

    /**
     * Set only after consumer.start() returns, so a failed subscribe or start leaves it false and
     * listener can be called again.
     */
    private final AtomicBoolean consumerStarted = new AtomicBoolean(false);

    /**
     * Runs after Spring injects the fields, and fails context startup when the client config, its
     * name server or its producer section is absent.
     */
    @Override
    public void afterPropertiesSet() {

        if(Objects.isNull(mqClient)){
            throw new SdkException("mq config is empty");
        }

        if(StringUtils.isEmpty(mqClient.getNameServer())){
            throw new SdkException("mq nameserver is empty");
        }

        if(Objects.isNull(mqClient.getProducer())){
            throw new SdkException("mq producer is empty");
        }
    }


    /**
     * Tag and key pass through unchecked and may be null; the declared
     * UnsupportedEncodingException comes from naming the charset as a string.
     */
    private Message createMessage(String topic, String tag, String key,String message)throws UnsupportedEncodingException {

        if(StringUtils.isEmpty(topic)){
            throw new SdkException("topic为空");
        }

        if(StringUtils.isEmpty(message)){
            throw new SdkException("message为空");
        }

        return new Message(topic,tag,key,message.getBytes("UTF-8"));
    }

    /**
     * 发送消息到消息队列
     * @param topic 发送的消息主题
     * @param tag 消息标签
     * @param key 消息唯一键，用来查询消息
     * @param message 消息主体
     * @return 是否发送成功
     */
    public boolean sendMessage(String topic, String tag, String key,String message) {
        try {

            Message msg = createMessage(topic, tag, key, message);

            // Synchronous send that blocks until the broker replies or the producer's send timeout
            // elapses.
            SendResult sendResult = producer.send(msg);

            // Only SEND_OK yields true; the three listed failure statuses throw, and any other
            // status falls through to return false.
            switch (sendResult.getSendStatus()) {
                case SEND_OK: return true;
                case FLUSH_DISK_TIMEOUT: throw new SdkException("刷盘超时");
                case FLUSH_SLAVE_TIMEOUT: throw new SdkException("同步到备节点超时");
                case SLAVE_NOT_AVAILABLE: throw new SdkException("备节点不可用");
                default : break;
            }
            return false;
        }catch (Exception e){
            // Also catches the SdkExceptions thrown in the switch above, so callers get a new
            // SdkException that carries only the message text.
            throw new SdkException(e.getMessage());
        }
    }

    /**
     * 发送单向消息, 可用来送达率不高的消息
     * @param topic 发送的消息主题
     * @param tag 消息标签
     * @param key 消息唯一键，用来查询消息
     * @param message 消息主体
     */
    public void sendOneWayMessage(String topic, String tag, String key, String message)  {

        try {
            Message msg = createMessage(topic, tag, key, message);

            // No SendResult comes back, so only exceptions raised by the client call itself reach
            // the catch.
            producer.sendOneway(msg);

        }catch (Exception e){
            throw new SdkException(e.getMessage());
        }
    }

    /**
     * 发送延迟消息
     * @param topic 发送的消息主题
     * @param tag 消息标签
     * @param key 消息唯一键，用来查询消息
     * @param message 消息主体
     * @param delayTimeLevel 延迟等级
     * @return 是否发送成功
     */
    public boolean sendDelayMessage(String topic, String tag, String key, String message, int delayTimeLevel)  {

        try {
            Message msg = createMessage(topic, tag, key, message);

            // The level selects one of the broker's predefined delay steps rather than a time
            // span; the send and status handling then match sendMessage.
            msg.setDelayTimeLevel(delayTimeLevel);

            SendResult sendResult = producer.send(msg);

            switch (sendResult.getSendStatus()) {
                case SEND_OK: return true;
                case FLUSH_DISK_TIMEOUT: throw new SdkException("刷盘超时");
                case FLUSH_SLAVE_TIMEOUT: throw new SdkException("同步到备节点超时");
                case SLAVE_NOT_AVAILABLE: throw new SdkException("备节点不可用");
                default : break;
            }
            return false;
        }
        catch(Exception e){
            throw new SdkException(e.getMessage());
        }
    }

    /**
     * 监听并消费消息
     * @param topic 消息主题
     * @param tag 消费标签, 若不传则消费所有标签
     * @param listener 监听回调函数
     */
    public void listener(String topic, String tag, MessageListener listener) {

        if(StringUtils.isEmpty(topic)){
            throw new SdkException("topic为空");
        }

        if(Objects.isNull(listener)){
            throw new SdkException("callback function 为空");
        }

        if(Objects.isNull(mqClient.getConsumer())){
            throw new SdkException("mq consumer config is empty");
        }

        // Checked before subscribing because the injected consumer is shared and this method only
        // lets it start once.
        if (consumerStarted.get()) {
            throw new SdkException("consumer already started");
        }

        try {

            // A null tag becomes the subscribe-all expression "*"; an empty string is passed on
            // unchanged.
            consumer.subscribe(topic, Optional.ofNullable(tag).orElse("*"));

            // With a batch size of 1, each callback receives a single message, which is why only
            // index 0 is read below.
            consumer.setConsumeMessageBatchMaxSize(1);

            consumer.registerMessageListener(new MessageListenerConcurrently() {
                @Override
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                    MessageExt msg = msgs.get(0);
                    // Copies the topic, keys, tags and UTF-8 decoded body into the SDK's own
                    // Message type, so the listener receives no RocketMQ types.
                    com.talmefen.sdk.mq.domain.Message message = new com.talmefen.sdk.mq.domain.Message();
                    message.setTopic(msg.getTopic());
                    message.setKey(msg.getKeys());
                    message.setTag(msg.getTags());
                    message.setMessage(new String(msg.getBody(), StandardCharsets.UTF_8));
                    // A false return or any exception from the listener maps to RECONSUME_LATER,
                    // which asks RocketMQ to deliver the message again later.
                    try {
                        boolean success = listener.onMessage(message);
                        if (success)
                            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                        else
                            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                    } catch (Exception e) {
                        return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                    }
                }
            });

            consumer.start();

            consumerStarted.set(true);
        }
        catch (Exception e){
            throw new SdkException(e.getMessage());
        }
    }
}
