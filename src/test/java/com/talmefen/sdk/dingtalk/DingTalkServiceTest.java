/*
 * Exercises DingTalkService as DingTalkStarterAutoConfiguration builds it, with the protocol,
 * endpoint and webhook base all pointed at one DingTalkStandIn server that is started once for the
 * class. Each test gets a fresh application context through withService, calls the service, and
 * then reads lastReceived, the most recent JSON body the server recorded, to check what was
 * actually sent. The tests cover startup checks on the app credentials, webhook sends in keyword
 * and signed mode, several webhook message shapes, robot messages to a group or to users along
 * with their template keys and button limits, and cards sent to a group or a user.
 */
package com.talmefen.sdk.dingtalk;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.talmefen.sdk.common.AjaxResult;
import com.talmefen.sdk.dingtalk.config.DingTalkStarterAutoConfiguration;
import com.talmefen.sdk.dingtalk.domain.DingTalkCardRequest;
import com.talmefen.sdk.dingtalk.domain.DingTalkRobotMessageRequest;
import com.talmefen.sdk.dingtalk.domain.DingTalkWebhookMessageRequest;
import com.talmefen.sdk.dingtalk.service.DingTalkService;
import com.talmefen.sdk.exception.SdkException;
import com.talmefen.sdk.stubs.DingTalkStandIn;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * DingTalkService as an application gets it from the auto-configuration, against the stand-in.
 */
class DingTalkServiceTest {

    private static DingTalkStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 takes any free port. The map names the two webhook tokens the tests use,
        // keyword-token and signed-token, with SEC-signed as the value for the signed one; the
        // signed test sends that value as its secret.
        standIn = new DingTalkStandIn(0, Map.of("keyword-token", "", "signed-token", "SEC-signed"));
    }

    @AfterAll
    static void stopStandIn() {
        // Shuts the server down once every test in the class has run.
        standIn.close();
    }

    private static ApplicationContextRunner runnerWithoutCredentials() {
        // Sends everything over plain http to the server's endpoint but sets neither app key nor
        // secret, so the startup test can add just one of them.
        return new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(DingTalkStarterAutoConfiguration.class))
                .withPropertyValues("dingtalk.protocol=http", "dingtalk.endpoint=" + standIn.getEndpoint(),
                        "dingtalk.webhook-url=http://" + standIn.getEndpoint() + "/robot/send?");
    }

    private static void withService(Consumer<DingTalkService> test) {
        // Adds both credentials, starts the context and hands the service bean to the test.
        // ApplicationContextRunner closes the context when run returns, so each call gets a new
        // service.
        runnerWithoutCredentials().withPropertyValues("dingtalk.app-key=app-key", "dingtalk.app-secret=app-secret")
                .run(context -> test.accept(context.getBean(DingTalkService.class)));
    }

    private static JSONObject lastReceived() {
        // Returns only the newest recorded body, so it must be read right after the send being
        // checked; it throws if nothing has been received yet.
        return standIn.received.get(standIn.received.size() - 1);
    }

    @Test
    void startupNeedsAppKeyAndSecret() {
        // With only the secret set, getting the bean fails. The failure comes wrapped by context
        // startup, so the check looks at the root cause: an SdkException naming the missing
        // appKey.
        runnerWithoutCredentials().withPropertyValues("dingtalk.app-secret=app-secret").run(context ->
                assertThat(assertThrows(Exception.class, () -> context.getBean(DingTalkService.class)))
                        .hasRootCauseInstanceOf(SdkException.class).hasRootCauseMessage("DingTalk appKey is empty"));
        // The mirror case with only the key set; this time only the root-cause message is checked.
        runnerWithoutCredentials().withPropertyValues("dingtalk.app-key=app-key").run(context ->
                assertThat(assertThrows(Exception.class, () -> context.getBean(DingTalkService.class)))
                        .hasRootCauseMessage("DingTalk appSecret is empty"));
    }

    /**
     * Each call gives a new request with its own requestId. The text carries one mobile to @,
     * which the signed send checks in the body's at object.
     */
    private static DingTalkWebhookMessageRequest webhookText(String accessToken, String secret) {
        DingTalkWebhookMessageRequest request = new DingTalkWebhookMessageRequest();
        request.setAccessToken(accessToken);
        request.setSecret(secret);
        DingTalkWebhookMessageRequest.Text text = new DingTalkWebhookMessageRequest.Text();
        text.setContent("keyword: hello");
        text.setAtMobiles(List.of("13800000000"));
        request.setText(text);
        return request;
    }

    @Test
    void webhookSendsInKeywordAndSignedMode() {
        withService(service -> {
            // A null secret makes the service send without signing; the text content must arrive
            // unchanged.
            assertTrue(service.sendWebhookMessage(webhookText("keyword-token", null)).isSuccess());
            assertEquals("keyword: hello", lastReceived().getJSONObject("text").getString("content"));

            // With the matching secret the signed send succeeds. atMobiles from the request's text
            // shows up in a top-level at object of the body, not inside text.
            assertTrue(service.sendWebhookMessage(webhookText("signed-token", "SEC-signed")).isSuccess());
            assertEquals(List.of("13800000000"), lastReceived().getJSONObject("at").getList("atMobiles", String.class));
        });
    }

    @Test
    void webhookErrorsAndMessageShapes() {
        withService(service -> {
            // A secret that does not match signed-token makes the send fail. The failure comes
            // back as an unsuccessful AjaxResult rather than an exception, and its message must
            // contain 310000.
            AjaxResult wrongSecret = service.sendWebhookMessage(webhookText("signed-token", "SEC-wrong"));
            assertFalse(wrongSecret.isSuccess());
            assertThat(wrongSecret.getMsg()).contains("310000");

            DingTalkWebhookMessageRequest empty = webhookText("keyword-token", null);
            // Clearing the only message shape leaves nothing to send. That case throws instead of
            // returning a failure, and the message names the request id and the supported shapes.
            empty.setText(null);
            assertThat(assertThrows(SdkException.class, () -> service.sendWebhookMessage(empty)).getMessage())
                    .contains(empty.getRequestId(), "仅支持: markDown, text, link, actionCard, feedCards");

            DingTalkWebhookMessageRequest markdown = webhookText("keyword-token", null);
            markdown.setText(null);
            markdown.setMarkDown(new DingTalkWebhookMessageRequest.MarkDown());
            markdown.getMarkDown().setTitle("title");
            markdown.getMarkDown().setText("## keyword");
            markdown.getMarkDown().setIsAtAll(true);
            // markDown is sent with msgtype markdown, and its isAtAll moves into the at object, as
            // atMobiles does for text.
            assertTrue(service.sendWebhookMessage(markdown).isSuccess());
            assertEquals("markdown", lastReceived().getString("msgtype"));
            assertTrue(lastReceived().getJSONObject("at").getBoolean("isAtAll"));

            DingTalkWebhookMessageRequest card = webhookText("keyword-token", null);
            card.setText(null);
            card.setActionCard(new DingTalkWebhookMessageRequest.ActionCard());
            card.getActionCard().setTitle("card");
            DingTalkWebhookMessageRequest.ActionCard.Btn btn = new DingTalkWebhookMessageRequest.ActionCard.Btn();
            btn.setTitle("open");
            btn.setActionURL("https://example.com/open");
            card.getActionCard().setBtns(List.of(btn));
            // The button's actionURL passes through unchanged under actionCard.btns.
            assertTrue(service.sendWebhookMessage(card).isSuccess());
            assertEquals("https://example.com/open",
                    lastReceived().getJSONObject("actionCard").getJSONArray("btns").getJSONObject(0).getString("actionURL"));

            DingTalkWebhookMessageRequest feed = webhookText("keyword-token", null);
            feed.setText(null);
            DingTalkWebhookMessageRequest.FeedCard link = new DingTalkWebhookMessageRequest.FeedCard();
            link.setTitle("feed");
            link.setMessageURL("https://example.com/feed");
            feed.setFeedCards(List.of(link));
            // The request's feedCards list is sent as feedCard.links, so the names differ between
            // the request and the body.
            assertTrue(service.sendWebhookMessage(feed).isSuccess());
            assertEquals("https://example.com/feed",
                    lastReceived().getJSONObject("feedCard").getJSONArray("links").getJSONObject(0).getString("messageURL"));
        });
    }

    /**
     * Pass an openConversationId for a group message, or null with userIds for a message to users.
     */
    private static DingTalkRobotMessageRequest robotText(String openConversationId, List<String> userIds) {
        DingTalkRobotMessageRequest request = new DingTalkRobotMessageRequest();
        request.setRobotCode("robot-code");
        request.setOpenConversationId(openConversationId);
        request.setUserIds(userIds);
        request.setText(new DingTalkRobotMessageRequest.Text());
        request.getText().setContent("hello robot");
        return request;
    }

    @Test
    void robotSendsToGroupAndUsers() {
        withService(service -> {
            // A group send returns a non-empty string as data, and the body keeps
            // openConversationId.
            AjaxResult group = service.sendRobotMessage(robotText("cid-group", null));
            assertTrue(group.isSuccess());
            assertThat((String) group.getData()).isNotEmpty();
            assertEquals("cid-group", lastReceived().getString("openConversationId"));

            // A second send returns different data from the first. userIds go out as a list, and
            // the text is carried in msgParam as a JSON string whose content field holds it.
            AjaxResult users = service.sendRobotMessage(robotText(null, List.of("user-1", "user-2")));
            assertTrue(users.isSuccess());
            assertThat((String) users.getData()).isNotEmpty().isNotEqualTo(group.getData());
            assertEquals(List.of("user-1", "user-2"), lastReceived().getList("userIds", String.class));
            assertEquals("hello robot", JSON.parseObject(lastReceived().getString("msgParam")).getString("content"));
        });
    }

    /**
     * Sends the request with one message type set to the group, and returns what arrived.
     */
    private static JSONObject sendRobot(DingTalkService service, Consumer<DingTalkRobotMessageRequest> message) {
        DingTalkRobotMessageRequest request = robotText("cid-group", null);
        // Clearing the text means only what the consumer sets decides the message type; a consumer
        // that sets nothing leaves no type at all.
        request.setText(null);
        message.accept(request);
        // Requests the service refuses by throwing never reach this assertion; the exception
        // passes out of sendRobot to the caller's assertThrows.
        assertTrue(service.sendRobotMessage(request).isSuccess());
        return lastReceived();
    }

    /**
     * A positive buttons count gives that many horizontal buttons and no actions; otherwise it
     * gives actions copies of one vertical action. nCopies returns an unmodifiable list that holds
     * the same object at every index.
     */
    private static DingTalkRobotMessageRequest.ActionCard actionCard(int buttons, int actions) {
        DingTalkRobotMessageRequest.ActionCard card = new DingTalkRobotMessageRequest.ActionCard();
        card.setTitle("card");
        if (buttons > 0) {
            DingTalkRobotMessageRequest.ActionCard.Btn btn = new DingTalkRobotMessageRequest.ActionCard.Btn();
            btn.setButtonTitle("button");
            btn.setButtonUrl("https://example.com/button");
            card.setBtns(Collections.nCopies(buttons, btn));
        } else {
            DingTalkRobotMessageRequest.ActionCard.Action action = new DingTalkRobotMessageRequest.ActionCard.Action();
            action.setActionTitle("action");
            action.setActionURL("https://example.com/action");
            card.setActions(Collections.nCopies(actions, action));
        }
        return card;
    }

    @Test
    void robotMessageTypesAndRefusals() {
        withService(service -> {
            // With neither a conversation id nor user ids, the send returns a failed result
            // instead of throwing.
            assertThat(service.sendRobotMessage(robotText(null, null)).isSuccess()).isFalse();
            // Three horizontal buttons exceed the limit of two, and six vertical actions exceed
            // the limit of five; both throw before anything is sent.
            assertThat(assertThrows(SdkException.class, () -> sendRobot(service, r -> r.setActionCard(actionCard(3, 0))))
                    .getMessage()).contains("卡片最多支持横向2个按钮");
            assertThat(assertThrows(SdkException.class, () -> sendRobot(service, r -> r.setActionCard(actionCard(0, 6))))
                    .getMessage()).contains("卡片最多支持纵向5个按钮");
            // A request with no message type set throws with the unsupported-type message.
            assertThat(assertThrows(SdkException.class, () -> sendRobot(service, r -> { }))
                    .getMessage()).contains("不支持的机器人群消息类型");

            // Each single-type message picks its own template key, which arrives in msgKey.
            assertEquals("sampleMarkdown", sendRobot(service, r -> r.setMarkdown(new DingTalkRobotMessageRequest.Markdown())).getString("msgKey"));
            assertEquals("sampleImageMsg", sendRobot(service, r -> r.setImageMsg(new DingTalkRobotMessageRequest.ImageMsg())).getString("msgKey"));
            assertEquals("sampleLink", sendRobot(service, r -> r.setLink(new DingTalkRobotMessageRequest.Link())).getString("msgKey"));
            assertEquals("sampleFile", sendRobot(service, r -> r.setFile(new DingTalkRobotMessageRequest.File())).getString("msgKey"));
            // A card with one vertical action uses the plain sampleActionCard key.
            assertEquals("sampleActionCard", sendRobot(service, r -> r.setActionCard(actionCard(0, 1))).getString("msgKey"));

            JSONObject threeActions = sendRobot(service, r -> r.setActionCard(actionCard(0, 3)));
            // With three actions the key becomes sampleActionCard3, and msgParam numbers the
            // fields of each action, so the third action's URL is in actionURL3.
            assertEquals("sampleActionCard3", threeActions.getString("msgKey"));
            assertEquals("https://example.com/action", JSON.parseObject(threeActions.getString("msgParam")).getString("actionURL3"));

            JSONObject twoButtons = sendRobot(service, r -> r.setActionCard(actionCard(2, 0)));
            // Two horizontal buttons select sampleActionCard6, and the second button's title is in
            // buttonTitle2.
            assertEquals("sampleActionCard6", twoButtons.getString("msgKey"));
            assertEquals("button", JSON.parseObject(twoButtons.getString("msgParam")).getString("buttonTitle2"));
        });
    }

    /**
     * The robot, template and card number are fixed. Pass an openConversationId for a group card,
     * or null with a userId for a card sent to one user.
     */
    private static DingTalkCardRequest card(String openConversationId, String userId) {
        DingTalkCardRequest request = new DingTalkCardRequest();
        request.setRobotCode("robot-code");
        request.setCardTemplateId("template.schema");
        request.setCardNo("card-no-1");
        request.setOpenConversationId(openConversationId);
        request.setUserId(userId);
        request.setCardData(Map.of("title", "Hi"));
        return request;
    }

    @Test
    void cardSendsToGroupAndUser() {
        withService(service -> {
            DingTalkCardRequest groupCard = card("cid-group", null);
            DingTalkCardRequest.PrivateData privateData = new DingTalkCardRequest.PrivateData();
            privateData.setUserId("user-1");
            privateData.setCardParamMap(Map.of("secret", "only for user-1"));
            // The private data list is sent as a privateData object keyed by each entry's userId,
            // with its cardParamMap nested inside.
            groupCard.setPrivateData(List.of(privateData));
            AjaxResult group = service.sendCard(groupCard);
            assertTrue(group.isSuccess());
            // data is the reply JSON as a string, and its first deliverResults entry names the
            // group as spaceId.
            assertEquals("cid-group", JSON.parseObject((String) group.getData())
                    .getJSONObject("result").getJSONArray("deliverResults").getJSONObject(0).getString("spaceId"));
            assertEquals("only for user-1", lastReceived().getJSONObject("privateData")
                    .getJSONObject("user-1").getJSONObject("cardParamMap").getString("secret"));
            // cardData goes out as a single JSON string under sys_full_json_obj inside
            // cardParamMap, not as separate fields.
            assertEquals("{\"title\":\"Hi\"}", lastReceived().getJSONObject("cardData")
                    .getJSONObject("cardParamMap").getString("sys_full_json_obj"));

            AjaxResult user = service.sendCard(card(null, "user-1"));
            assertTrue(user.isSuccess());
            // The reply for a user card contains IM_ROBOT and the user id.
            assertThat((String) user.getData()).contains("IM_ROBOT", "user-1");

            // An empty userId with no group makes the send fail as a result, not an exception; the
            // message joins the service's own prefix with the openSpaceId error from the reply.
            AjaxResult failed = service.sendCard(card(null, ""));
            assertFalse(failed.isSuccess());
            assertThat(failed.getMsg()).contains("发送卡片消息失败", "openSpaceId is invalid");
        });
    }
}
