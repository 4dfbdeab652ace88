/*
 * Holds the inputs for one robot message: the robot, the target (a group conversation or a list of
 * users) and one message field per type. Each message class serializes to the msgParam of the
 * DingTalk message template that the robot service picks for it.
 */
package com.talmefen.sdk.dingtalk.domain;

import java.util.List;
import java.util.UUID;

import lombok.Data;

@Data
public class DingTalkRobotMessageRequest {
    /**
     * A new random id is generated for each instance, and the robot service tags its request and
     * response log lines with it.
     */
    private String requestId = UUID.randomUUID().toString();

    /**
     * 应用机器人的唯一标识
     */
    private String robotCode;

    /**
     * 群聊id，群聊消息必填
     */
    private String openConversationId;

    /**
     * 单聊接收人id列表，openConversationId 为空时必填
     */
    private List<String> userIds;

    /**
     * markdown消息 (sampleMarkdown)
     */
    private Markdown markdown;

    /**
     * 文本消息 (sampleText)
     */
    private Text text;

    /**
     * 图片消息 (sampleImageMsg)
     */
    private ImageMsg imageMsg;

    /**
     * 链接消息 (sampleLink)
     */
    private Link link;

    /**
     * 卡片消息 (sampleActionCard系列)
     */
    private ActionCard actionCard;

    /**
     * 文件消息 (sampleFile)
     */
    private File file;

    @Data
    public static class Markdown {
        private String title;
        private String text;
    }

    @Data
    public static class Text {
        private String content;
    }

    @Data
    public static class ImageMsg {
        private String photoURL;
    }

    @Data
    public static class Link {
        private String text;
        private String title;
        private String picUrl;
        private String messageUrl;
    }

    @Data
    public static class ActionCard {
        private String title;
        private String text;
        /**
         * 横向按钮, 最多2个
         */
        private List<Btn> btns;
        /**
         * 纵向按钮, 最多5个
         */
        private List<Action> actions;

        @Data
        public static class Btn {
            private String buttonTitle;
            private String buttonUrl;
        }

        @Data
        public static class Action {
            private String actionTitle;
            private String actionURL;
        }
    }

    @Data
    public static class File {
        private String mediaId;
        private String fileName;
        private String fileType;
    }

    /**
     * 消息模板key及其参数
     */
    @Data
    public static class DingTalkMessageParamHeader {
        private String msgKey;
        private String msgParam;
    }
}
