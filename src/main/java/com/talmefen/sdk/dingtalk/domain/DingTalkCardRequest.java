/*
 * Holds the inputs for sending one card message: the target (a group conversation, or a single
 * user through a robot), the template and business id, shared card parameters and optional
 * per-user parameters.
 */
package com.talmefen.sdk.dingtalk.domain;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;

@Data
public class DingTalkCardRequest {
    /**
     * A new random id is generated for each instance, and the card service tags its request and
     * response log lines with it.
     */
    private String requestId = UUID.randomUUID().toString();
    /**
     * 应用机器人的唯一标识
     */
    private String robotCode;

    /**
     * 群聊id，群聊会话必填
     */
    private String openConversationId;

    /**
     * 机器人聊天接收人id，
     * 优先取openConversationId，当 openConversationId 为空时 参数必填
     */
    private String userId;

    /**
     * 接收人
     */
    private List<String> receiveUserIds;

    /**
     * 卡片模板id
     */
    private String cardTemplateId;

    /**
     * 卡片业务id
     */
    private String cardNo;

    /**
     * 回调类型,有回调参数必填"STREAM":角色通过stream流接收，"HTTP":角色通过HTTP回调接收
     */
    private String callbackType;

    /**
     * 卡片内容参数
     */
    private Map<String, String> cardData;

    /**
     * 卡片内容参数(按用户设置)
     */
    private List<PrivateData> privateData;

    /**
     * The card service keys private data by userId, so when two entries share a userId the later
     * entry's map replaces the earlier one.
     */
    @Data
    public static class PrivateData{
        /**
         * 用户id
         */
        private String userId;

        /**
         * 卡片参数参考 cardData
         */
        private Map<String,String> cardParamMap;
    }
}
