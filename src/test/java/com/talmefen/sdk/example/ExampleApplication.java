/*
 * Runs a fixed sequence inside one try-with-resources context. It makes three DingTalk sends,
 * printing each AjaxResult, and then one MQ send followed by a listener that waits up to 60
 * seconds for the message. Leaving the try block closes the context and ends the run.
 */
package com.talmefen.sdk.example;

import com.talmefen.sdk.dingtalk.domain.DingTalkCardRequest;
import com.talmefen.sdk.dingtalk.domain.DingTalkRobotMessageRequest;
import com.talmefen.sdk.dingtalk.domain.DingTalkWebhookMessageRequest;
import com.talmefen.sdk.dingtalk.service.DingTalkService;
import com.talmefen.sdk.mq.MqService;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

/**
 * An application that adds the library: it gets DingTalkService and MqService from the library's
 * auto-configuration and its settings from example.properties, sends one message of each kind with
 * the text of its arguments, prints each result and exits.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        // Arguments are joined with single spaces, so the two arguments "hi" and "there" give "hi
        // there"; with no arguments the default text is used.
        String text = args.length > 0 ? String.join(" ", args) : "Hello from the example";
        // spring.config.name=example makes Spring Boot load example.properties in place of
        // application.properties. args still reach the context as command-line properties.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
                .properties("spring.config.name=example").run(args)) {
            Environment env = context.getEnvironment();
            DingTalkService dingTalk = context.getBean(DingTalkService.class);

            DingTalkWebhookMessageRequest webhook = new DingTalkWebhookMessageRequest();
            webhook.setAccessToken(env.getProperty("example.webhook.access-token"));
            // The secret comes back null when it is not set, and a null secret makes the webhook
            // send without signing.
            webhook.setSecret(env.getProperty("example.webhook.secret"));
            webhook.setText(new DingTalkWebhookMessageRequest.Text());
            webhook.getText().setContent(text);
            System.out.println("webhook: " + dingTalk.sendWebhookMessage(webhook));

            DingTalkRobotMessageRequest robot = new DingTalkRobotMessageRequest();
            robot.setRobotCode("example-robot");
            robot.setOpenConversationId("example-group");
            robot.setText(new DingTalkRobotMessageRequest.Text());
            robot.getText().setContent(text);
            System.out.println("robot group message: " + dingTalk.sendRobotMessage(robot));

            DingTalkCardRequest card = new DingTalkCardRequest();
            card.setRobotCode("example-robot");
            card.setOpenConversationId("example-group");
            card.setCardTemplateId("example-template.schema");
            // The current time in milliseconds gives a different card number on each run.
            card.setCardNo("example-card-" + System.currentTimeMillis());
            card.setCardData(Map.of("title", text));
            System.out.println("card: " + dingTalk.sendCard(card));

            // Sent before the listener starts: the send creates the topic, so the new consumer finds
            // it at once instead of at its next route refresh.
            MqService mq = context.getBean(MqService.class);
            // The result is printed as it is; if sending fails, the listener below simply waits.
            System.out.println("mq send: " + mq.sendMessage("ExampleTopic", "example", "example-key", text));
            CountDownLatch received = new CountDownLatch(1);
            // A null tag subscribes to every tag. The listener returns true so the message counts
            // as consumed.
            mq.listener("ExampleTopic", null, message -> {
                System.out.println("mq received: " + message);
                received.countDown();
                return true;
            });
            // await returns false when nothing arrives within 60 seconds. That value is printed
            // rather than failing the run.
            System.out.println("mq listener done: " + received.await(60, TimeUnit.SECONDS));
        }
    }
}
