/*
 * Holds the inputs for sending one group message through a robot webhook: the robot's token, an
 * optional signing secret, and one of five message shapes, of which the webhook service sends the
 * first that is set.
 */
package com.talmefen.sdk.dingtalk.domain;

import java.util.List;
import java.util.UUID;

import lombok.Data;

@Data
public class DingTalkWebhookMessageRequest {
    /**
     * A new random id is generated for each instance, and the webhook service tags its log lines
     * and errors with it.
     */
    private String requestId = UUID.randomUUID().toString();

    /**
     * 钉钉机器人令牌
     */
    private String accessToken;

    /**
     * 加签密钥, 为空时使用关键字方式
     */
    private String secret;

    /**
     * markdown消息
     */
    private MarkDown markDown;

    /**
     * 文本消息
     */
    private Text text;

    /**
     * 链接消息
     */
    private Link link;

    /**
     * 卡片消息
     */
    private ActionCard actionCard;

    /**
     * 卡片集合消息
     */
    private List<FeedCard> feedCards;

    @Data
    public static class MarkDown {
        private String title;
        private String text;
        /**
         * 被@的人手机号列表
         */
        private List<String> atMobiles;
        /**
         * 被@的人userId列表
         */
        private List<String> atUserIds;
        /**
         * 是否@所有人
         */
        private Boolean isAtAll;
    }

    @Data
    public static class Text {
        private String content;
        private List<String> atMobiles;
        private List<String> atUserIds;
        private Boolean isAtAll;
    }

    @Data
    public static class Link {
        private String title;
        private String text;
        private String picUrl;
        private String messageUrl;
    }

    @Data
    public static class ActionCard {
        private String title;
        private String text;
        private String singleTitle;
        private String singleURL;
        /**
         * 按钮排列方向, 0:竖直 1:横向
         */
        private String btnOrientation;
        private List<Btn> btns;

        @Data
        public static class Btn {
            private String title;
            private String actionURL;
        }
    }

    @Data
    public static class FeedCard {
        private String title;
        private String messageURL;
        private String picURL;
    }
}
