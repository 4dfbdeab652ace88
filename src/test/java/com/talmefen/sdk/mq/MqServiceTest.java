/*
 * Runs MqService from MqStarterAutoConfiguration against one LocalRocketMq that is shared by every
 * test, with one application context per test built through runner. Delivery is asynchronous, so
 * listen collects incoming messages in a blocking queue that each test polls with a timeout. The
 * tests cover plain, one-way and delayed sends, tag filtering, refusal of a second listener call,
 * redelivery after a listener returns false or throws, turning the service off by a setting,
 * producer shutdown on close, and input checks.
 */
package com.talmefen.sdk.mq;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmefen.sdk.exception.SdkException;
import com.talmefen.sdk.mq.config.MqStarterAutoConfiguration;
import com.talmefen.sdk.mq.domain.Message;
import com.talmefen.sdk.stubs.LocalRocketMq;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.ServiceState;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * MqService as an application gets it from the auto-configuration, against a local broker.
 */
class MqServiceTest {

    private static LocalRocketMq rocketMq;

    @BeforeAll
    static void startBroker() throws Exception {
        rocketMq = new LocalRocketMq(0, 0);
    }

    @AfterAll
    static void stopBroker() {
        rocketMq.close();
    }

    /**
     * A context with producer and consumer groups of their own, as two clients in one JVM need.
     */
    private static ApplicationContextRunner runner(String group) {
        // The group name becomes a suffix, so runner("send") gives the groups producer-send and
        // consumer-send.
        return new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(MqStarterAutoConfiguration.class))
                .withPropertyValues("rocketmq.name-server=" + rocketMq.getNameServer(),
                        "rocketmq.producer.group=producer-" + group, "rocketmq.consumer.group=consumer-" + group);
    }

    private static BlockingQueue<Message> listen(MqService mqService, String topic, String tag) {
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        // received::add returns true for any message on this unbounded queue, so every delivery
        // counts as consumed.
        mqService.listener(topic, tag, received::add);
        return received;
    }

    @Test
    void sentMessageReachesListener() {
        runner("send").run(context -> {
            MqService mqService = context.getBean(MqService.class);
            // The send comes before listening, so the topic already exists when the consumer
            // subscribes.
            assertTrue(mqService.sendMessage("SendTopic", "TagA", "key-send", "你好, RocketMQ"));
            // poll returns null on timeout, and that would fail the test at getTopic.
            Message message = listen(mqService, "SendTopic", "TagA").poll(60, SECONDS);
            assertEquals("SendTopic", message.getTopic());
            assertEquals("TagA", message.getTag());
            assertEquals("key-send", message.getKey());
            assertEquals("你好, RocketMQ", message.getMessage());
        });
    }

    @Test
    void oneWayMessageReachesListener() {
        runner("oneway").run(context -> {
            MqService mqService = context.getBean(MqService.class);
            // A one-way send returns nothing, so only the listener's receipt shows that the
            // message arrived.
            mqService.sendOneWayMessage("OneWayTopic", "TagA", "key-oneway", "one way");
            assertEquals("key-oneway", listen(mqService, "OneWayTopic", null).poll(60, SECONDS).getKey());
        });
    }

    @Test
    void delayedMessageReachesListener() {
        runner("delay").run(context -> {
            MqService mqService = context.getBean(MqService.class);
            // sendDelayMessage must report true, and the message must still arrive within the
            // 60-second poll.
            assertTrue(mqService.sendDelayMessage("DelayTopic", "TagA", "key-delay", "later", 1));
            assertEquals("later", listen(mqService, "DelayTopic", null).poll(60, SECONDS).getMessage());
        });
    }

    @Test
    void listenerSubscribesByTagAndStartsOnce() {
        // Two contexts run at once with different consumer groups, so each of the two listeners
        // receives its own copy of each message.
        runner("every-tag").run(everyTagContext -> runner("one-tag").run(oneTagContext -> {
            MqService everyTagService = everyTagContext.getBean(MqService.class);
            assertTrue(everyTagService.sendMessage("TagTopic", "TagB", "key-b", "b"));
            assertTrue(everyTagService.sendMessage("TagTopic", "TagA", "key-a", "a"));
            // A null tag receives both the TagA and the TagB message.
            BlockingQueue<Message> everyTag = listen(everyTagService, "TagTopic", null);
            BlockingQueue<Message> oneTag = listen(oneTagContext.getBean(MqService.class), "TagTopic", "TagA");

            // The order of the two messages is not fixed, so the keys are compared as a set.
            assertThat(Set.of(everyTag.poll(60, SECONDS).getKey(), everyTag.poll(60, SECONDS).getKey()))
                    .containsExactlyInAnyOrder("key-a", "key-b");
            assertEquals("key-a", oneTag.poll(60, SECONDS).getKey());
            // Three quiet seconds show that the TagB message was filtered out for the TagA
            // listener.
            assertNull(oneTag.poll(3, SECONDS));
            // A second listener call on the same service throws, because its consumer has already
            // been started.
            SdkException again = assertThrows(SdkException.class, () -> everyTagService.listener("TagTopic", null, m -> true));
            assertEquals("consumer already started", again.getMessage());
        }));
    }

    @Test
    void failedConsumptionIsRedelivered() {
        runner("retry").run(context -> {
            MqService mqService = context.getBean(MqService.class);
            assertTrue(mqService.sendMessage("RetryTopic", "TagA", "key-false", "refused"));
            assertTrue(mqService.sendMessage("RetryTopic", "TagA", "key-throw", "thrown"));
            Set<String> seen = ConcurrentHashMap.newKeySet();
            // The first delivery of each key is refused: key-false by returning false and
            // key-throw by throwing. The latch counts only repeat deliveries, so it reaches zero
            // only when both messages have come back.
            CountDownLatch redelivered = new CountDownLatch(2);
            mqService.listener("RetryTopic", null, message -> {
                if (seen.add(message.getKey())) {
                    if (message.getKey().equals("key-throw")) {
                        throw new IllegalStateException("consumer failed");
                    }
                    return false;
                }
                redelivered.countDown();
                return true;
            });
            // await returns true only if both redeliveries arrive within 90 seconds.
            assertTrue(redelivered.await(90, SECONDS));
        });
    }

    @Test
    void autoConfigurationFollowsSettingsAndShutsProducerDown() {
        // rocketmq.enabled=false keeps MqService out of the context.
        runner("off").withPropertyValues("rocketmq.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean(MqService.class));

        // The one-element array lets the lambda hand out the producer so it can be checked after
        // the context has closed.
        DefaultMQProducer[] producer = new DefaultMQProducer[1];
        runner("close").run(context -> {
            context.getBean(MqService.class);
            producer[0] = context.getBean(DefaultMQProducer.class);
            assertEquals(ServiceState.RUNNING, producer[0].getDefaultMQProducerImpl().getServiceState());
        });
        // Once run returns, the context is closed and the producer has been shut down along with
        // it.
        assertEquals(ServiceState.SHUTDOWN_ALREADY, producer[0].getDefaultMQProducerImpl().getServiceState());
    }

    @Test
    void invalidCallsAreRefused() {
        // Only a producer group is set here, so listener is refused while the send methods still
        // check their inputs.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(MqStarterAutoConfiguration.class))
                .withPropertyValues("rocketmq.name-server=" + rocketMq.getNameServer(), "rocketmq.producer.group=producer-invalid")
                .run(context -> {
                    MqService mqService = context.getBean(MqService.class);
                    // An empty topic and an empty or null message are refused before sending, each
                    // with its own message.
                    assertEquals("topic为空", assertThrows(SdkException.class,
                            () -> mqService.sendMessage("", "TagA", "key", "body")).getMessage());
                    assertEquals("message为空", assertThrows(SdkException.class,
                            () -> mqService.sendOneWayMessage("InvalidTopic", "TagA", "key", "")).getMessage());
                    assertEquals("message为空", assertThrows(SdkException.class,
                            () -> mqService.sendDelayMessage("InvalidTopic", "TagA", "key", null, 1)).getMessage());
                    assertEquals("mq consumer config is empty", assertThrows(SdkException.class,
                            () -> mqService.listener("InvalidTopic", null, m -> true)).getMessage());
                });
    }
}
