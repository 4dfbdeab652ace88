/*
 * Sends a DingTalk robot message either to one group conversation or to a list of users, and
 * returns the process query key from the response. sendMessage checks that a target is given,
 * builds a fresh API client, and asks buildMessageParam to turn the one filled-in message field
 * into a template key plus a JSON parameter string. It then fills the group or the one-to-one
 * request from that pair, adds the access token from the DingTalkClient handed in to the headers,
 * and logs the request and response under the caller's request id. Validation errors and call
 * failures leave the method as SdkException.
 */
package com.talmefen.sdk.dingtalk.handler;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dingtalkrobot_1_0.Client;
import com.aliyun.dingtalkrobot_1_0.models.BatchSendOTOHeaders;
import com.aliyun.dingtalkrobot_1_0.models.BatchSendOTORequest;
import com.aliyun.dingtalkrobot_1_0.models.BatchSendOTOResponse;
import com.aliyun.dingtalkrobot_1_0.models.OrgGroupSendHeaders;
import com.aliyun.dingtalkrobot_1_0.models.OrgGroupSendRequest;
import com.aliyun.dingtalkrobot_1_0.models.OrgGroupSendResponse;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;
import com.talmefen.sdk.common.AjaxResult;
import com.talmefen.sdk.dingtalk.config.DingTalkClient;
import com.talmefen.sdk.dingtalk.domain.DingTalkRobotMessageRequest;
import com.talmefen.sdk.exception.SdkException;
import com.talmefen.sdk.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DingTalk SDK钉钉机器人消息服务
 * 提供发送钉钉群消息和单聊消息的功能
 *
 */
public class DingTalkRobotMessageService {

    private static final Logger log = LoggerFactory.getLogger(DingTalkRobotMessageService.class);

    private final DingTalkClient dingTalkClient;

    public DingTalkRobotMessageService(DingTalkClient dingTalkClient) {
        this.dingTalkClient = dingTalkClient;
    }

    /**
     * 初始化账号Client
     *
     * @return Client
     * @throws Exception
     */
    public Client createClient() throws Exception {
        // A new client is built on every call from the client's protocol and endpoint, so no
        // client state is shared between sends.
        Config config = new Config();
        config.protocol = dingTalkClient.getProtocol();
        config.endpoint = dingTalkClient.getEndpoint();
        config.regionId = "central";
        return new Client(config);
    }

    /**
     * 发送机器人消息
     * <p>
     * 支持的消息类型：markdown, text, imageMsg, link, actionCard, file
     * </p>
     *
     * @param params 消息请求参数
     * @return 发送结果
     */
    public AjaxResult sendMessage(DingTalkRobotMessageRequest params) {

        // 验证群聊id或用户id是否为空
        if (StringUtils.isEmpty(params.getOpenConversationId()) && Objects.isNull(params.getUserIds())) {
            // Only a null user list counts as missing, so an empty list passes this check and
            // reaches the one-to-one branch.
            return AjaxResult.error("发送群组id或用户id为空");
        }

        // 是群聊标识
        boolean isGroupSend = StringUtils.isNotEmpty(params.getOpenConversationId());
        try {
            // 初始化请求客户端
            Client client = createClient();
            // 组装消息发送参数
            DingTalkRobotMessageRequest.DingTalkMessageParamHeader msgHeader = buildMessageParam(params);

            if (isGroupSend) {
                // 创建群聊请求头
                OrgGroupSendHeaders groupHeaders = new OrgGroupSendHeaders();
                groupHeaders.xAcsDingtalkAccessToken = dingTalkClient.getAccessToken();

                // 创建群聊请求参数
                OrgGroupSendRequest orgGroupSendRequest = new OrgGroupSendRequest();
                orgGroupSendRequest.setRobotCode(params.getRobotCode());
                orgGroupSendRequest.setOpenConversationId(params.getOpenConversationId());
                orgGroupSendRequest.setMsgKey(msgHeader.getMsgKey());
                orgGroupSendRequest.setMsgParam(msgHeader.getMsgParam());

                // 日志记录
                log.info("【{}】机器人发送钉钉群聊消息,请求参数: {}", params.getRequestId(), JSONObject.toJSONString(orgGroupSendRequest));
                OrgGroupSendResponse groupRsp = client.orgGroupSendWithOptions(orgGroupSendRequest, groupHeaders, new RuntimeOptions());
                log.info("【{}】机器人发送钉钉群聊消息,返回参数: {}", params.getRequestId(), JSONObject.toJSONString(groupRsp));
                // 响应数据
                String groupKey = groupRsp.getBody().getProcessQueryKey();
                return AjaxResult.success("发送群聊消息成功", groupKey);

            } else {
                // 创建单聊请求头信息
                BatchSendOTOHeaders otoHeaders = new BatchSendOTOHeaders();
                otoHeaders.xAcsDingtalkAccessToken = dingTalkClient.getAccessToken();

                // 创建单聊请求参数
                BatchSendOTORequest batchSendOTORequest = new BatchSendOTORequest();
                batchSendOTORequest.setRobotCode(params.getRobotCode());
                // The user id list is passed as given, with no size or emptiness check here.
                batchSendOTORequest.setUserIds(params.getUserIds());
                batchSendOTORequest.setMsgKey(msgHeader.getMsgKey());
                batchSendOTORequest.setMsgParam(msgHeader.getMsgParam());

                // 日志记录
                log.info("【{}】机器人发送钉钉单聊消息,请求参数: {}", params.getRequestId(), JSONObject.toJSONString(batchSendOTORequest));
                // 发起请求
                BatchSendOTOResponse otoRsp = client.batchSendOTOWithOptions(batchSendOTORequest, otoHeaders, new RuntimeOptions());
                log.info("【{}】机器人发送钉钉单聊消息,返回参数: {}", params.getRequestId(), JSONObject.toJSONString(otoRsp));
                // 响应数据
                String otoKey = otoRsp.getBody().getProcessQueryKey();
                return AjaxResult.success("发送单聊消息成功", otoKey);
            }
        } catch (Exception ex) {
            // Any Exception from the try block, including SdkException thrown by
            // buildMessageParam, is rethrown as a new SdkException built from the message text
            // alone.
            throw new SdkException("发送机器人消息异常: " + ex.getMessage());
        }

    }

    /**
     * 组装消息参数
     *
     * @param params 消息参数
     * @return 消息头参数
     */
    private DingTalkRobotMessageRequest.DingTalkMessageParamHeader buildMessageParam(DingTalkRobotMessageRequest params) {

        DingTalkRobotMessageRequest.DingTalkMessageParamHeader msgHeader = new DingTalkRobotMessageRequest.DingTalkMessageParamHeader();

        // Fields are tested in a fixed order (markdown, text, imageMsg, link, actionCard, file),
        // so when several are set only the first non-null one is sent.
        if (params.getMarkdown() != null) {
            // markDown
            msgHeader.setMsgKey("sampleMarkdown");
            msgHeader.setMsgParam(JSONObject.toJSONString(params.getMarkdown()));
        } else if (params.getText() != null) {
            // text
            msgHeader.setMsgKey("sampleText");
            msgHeader.setMsgParam(JSONObject.toJSONString(params.getText()));
        } else if (params.getImageMsg() != null) {
            // image
            msgHeader.setMsgKey("sampleImageMsg");
            msgHeader.setMsgParam(JSONObject.toJSONString(params.getImageMsg()));
        } else if (params.getLink() != null) {
            // link
            msgHeader.setMsgKey("sampleLink");
            msgHeader.setMsgParam(JSONObject.toJSONString(params.getLink()));
        } else if (params.getActionCard() != null) {
            // actionCard
            DingTalkRobotMessageRequest.ActionCard actionCard = params.getActionCard();
            // Horizontal buttons take precedence over vertical actions when a card has both lists.
            if (actionCard.getBtns() != null) {
                if (actionCard.getBtns().size() > 2) {
                    throw new SdkException("卡片最多支持横向2个按钮");
                }
                // The key is the same for 0, 1 or 2 buttons; with two buttons the map gets
                // buttonTitle1/buttonUrl1 and buttonTitle2/buttonUrl2, numbered from 1.
                msgHeader.setMsgKey("sampleActionCard6");
                Map<String, Object> cardMap = new HashMap<>();
                cardMap.put("title", actionCard.getTitle());
                cardMap.put("text", actionCard.getText());
                for (int index = 0; index < actionCard.getBtns().size(); index++) {
                    cardMap.put("buttonTitle" + (index + 1), actionCard.getBtns().get(index).getButtonTitle());
                    cardMap.put("buttonUrl" + (index + 1), actionCard.getBtns().get(index).getButtonUrl());
                }
                msgHeader.setMsgParam(JSONObject.toJSONString(cardMap));
            } else if (actionCard.getActions() != null) {
                int actionLength = actionCard.getActions().size();
                // Lists of up to five actions pass; a sixth raises SdkException before any map is
                // built.
                if (actionLength > 5) {
                    throw new SdkException("卡片最多支持纵向5个按钮");
                }
                Map<String, Object> cardMap = new HashMap<>();
                cardMap.put("title", actionCard.getTitle());
                cardMap.put("text", actionCard.getText());
                // A single action uses the singleTitle/singleURL keys under the plain
                // sampleActionCard key instead of numbered fields.
                if (actionLength == 1) {
                    msgHeader.setMsgKey("sampleActionCard");
                    cardMap.put("singleTitle", actionCard.getActions().get(0).getActionTitle());
                    cardMap.put("singleURL", actionCard.getActions().get(0).getActionURL());
                } else {
                    // The key suffix is the action count, e.g. 3 actions give sampleActionCard3
                    // with actionTitle1..3 and actionURL1..3; an empty list gives
                    // sampleActionCard0 with only title and text.
                    msgHeader.setMsgKey("sampleActionCard" + actionLength);
                    for (int index = 0; index < actionCard.getActions().size(); index++) {
                        cardMap.put("actionTitle" + (index + 1), actionCard.getActions().get(index).getActionTitle());
                        cardMap.put("actionURL" + (index + 1), actionCard.getActions().get(index).getActionURL());
                    }
                }
                // If a card has neither btns nor actions, neither branch runs and the header is
                // returned with its key and param unset.
                msgHeader.setMsgParam(JSONObject.toJSONString(cardMap));
            }
        } else if (params.getFile() != null) {
            // file
            msgHeader.setMsgKey("sampleFile");
            msgHeader.setMsgParam(JSONObject.toJSONString(params.getFile()));
        } else {
            // Reached only when every supported message field is null.
            throw new SdkException("不支持的机器人群消息类型");
        }

        return msgHeader;
    }

}
