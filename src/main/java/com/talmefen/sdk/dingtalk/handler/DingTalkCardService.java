/*
 * Sends a card message through the DingTalk card API in one call. sendCard builds a fresh client
 * from the DingTalkClient handed in and reads an access token from it. It then maps a
 * DingTalkCardRequest onto a CreateAndDeliverRequest for either a group conversation or a
 * one-to-one robot chat, and submits it. The first delivery entry in the response decides between
 * a success and an error AjaxResult, and any exception along the way is rethrown as SdkException.
 */
package com.talmefen.sdk.dingtalk.handler;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dingtalkcard_1_0.Client;
import com.aliyun.dingtalkcard_1_0.models.CreateAndDeliverHeaders;
import com.aliyun.dingtalkcard_1_0.models.CreateAndDeliverRequest;
import com.aliyun.dingtalkcard_1_0.models.CreateAndDeliverResponse;
import com.aliyun.dingtalkcard_1_0.models.PrivateDataValue;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;
import com.talmefen.sdk.common.AjaxResult;
import com.talmefen.sdk.dingtalk.config.DingTalkClient;
import com.talmefen.sdk.dingtalk.domain.DingTalkCardRequest;
import com.talmefen.sdk.exception.SdkException;
import com.talmefen.sdk.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 钉钉卡片消息工具
 */
public class DingTalkCardService {
    private static final Logger log = LoggerFactory.getLogger(DingTalkCardService.class);

    /**
     * Handed in by DingTalkService. The token sent as a header on every call, and the protocol and
     * endpoint of the card API, come from this field.
     */
    private final DingTalkClient dingTalkClient;

    public DingTalkCardService(DingTalkClient dingTalkClient) {
        this.dingTalkClient = dingTalkClient;
    }

    /**
     * 发送卡片通知
     */
    public AjaxResult sendCard(DingTalkCardRequest dingTalkCardRequest) {
        try {

            // A new client is configured for each call, using the client's protocol and endpoint
            // and region central, so nothing is reused between sends.
            Config config = new Config();
            config.protocol = dingTalkClient.getProtocol();
            config.endpoint = dingTalkClient.getEndpoint();
            config.regionId = "central";
            Client client = new Client(config);
            CreateAndDeliverHeaders createAndDeliverHeaders = new CreateAndDeliverHeaders();
            createAndDeliverHeaders.xAcsDingtalkAccessToken = dingTalkClient.getAccessToken();
            CreateAndDeliverRequest createAndDeliverRequest = new CreateAndDeliverRequest();
            // Template id, business id and callback type are copied unchanged, and the user id
            // type is fixed at 1 for every send.
            createAndDeliverRequest.setCardTemplateId(dingTalkCardRequest.getCardTemplateId());
            createAndDeliverRequest.setOutTrackId(dingTalkCardRequest.getCardNo());
            createAndDeliverRequest.setCallbackType(dingTalkCardRequest.getCallbackType());
            createAndDeliverRequest.setUserIdType(1);
            // A non-empty openConversationId selects the group path and userId is ignored;
            // otherwise the robot chat path is used. For example, openConversationId abc gives
            // open space id dtv1.card//im_group.abc.
            if (StringUtils.isNotEmpty(dingTalkCardRequest.getOpenConversationId())) {
                //群聊机器人
                createAndDeliverRequest.setOpenSpaceId("dtv1.card//im_group." + dingTalkCardRequest.getOpenConversationId());
                CreateAndDeliverRequest.CreateAndDeliverRequestImGroupOpenDeliverModel createAndDeliverRequestImGroupOpenDeliverModel = new CreateAndDeliverRequest.CreateAndDeliverRequestImGroupOpenDeliverModel();
                createAndDeliverRequestImGroupOpenDeliverModel.setRobotCode(dingTalkCardRequest.getRobotCode());
                // Only on the group path are receiveUserIds passed as recipients.
                createAndDeliverRequestImGroupOpenDeliverModel.setRecipients(dingTalkCardRequest.getReceiveUserIds());
                createAndDeliverRequest.setImGroupOpenDeliverModel(createAndDeliverRequestImGroupOpenDeliverModel);
                CreateAndDeliverRequest.CreateAndDeliverRequestImGroupOpenSpaceModel openSpaceModel = new CreateAndDeliverRequest.CreateAndDeliverRequestImGroupOpenSpaceModel();
                // Forwarding is switched off on both the group path and the robot path.
                openSpaceModel.setSupportForward(false);
                createAndDeliverRequest.setImGroupOpenSpaceModel(openSpaceModel);
            } else {
                CreateAndDeliverRequest.CreateAndDeliverRequestImRobotOpenDeliverModel createAndDeliverRequestImRobotOpenDeliverModel = new CreateAndDeliverRequest.CreateAndDeliverRequestImRobotOpenDeliverModel();
                createAndDeliverRequestImRobotOpenDeliverModel.setSpaceType("IM_ROBOT");
                // For example, userId u1 gives open space id dtv1.card//im_robot.u1;
                // receiveUserIds play no part here.
                createAndDeliverRequest.setOpenSpaceId("dtv1.card//im_robot." + dingTalkCardRequest.getUserId());
                createAndDeliverRequestImRobotOpenDeliverModel.setRobotCode(dingTalkCardRequest.getRobotCode());
                createAndDeliverRequest.setImRobotOpenDeliverModel(createAndDeliverRequestImRobotOpenDeliverModel);
                CreateAndDeliverRequest.CreateAndDeliverRequestImRobotOpenSpaceModel openSpaceModel = new CreateAndDeliverRequest.CreateAndDeliverRequestImRobotOpenSpaceModel();
                openSpaceModel.setSupportForward(false);
                createAndDeliverRequest.setImRobotOpenSpaceModel(openSpaceModel);
            }

            CreateAndDeliverRequest.CreateAndDeliverRequestCardData cardData = new CreateAndDeliverRequest.CreateAndDeliverRequestCardData();
            Map<String, String> paramMap = new HashMap<>();
            // All shared fields travel as one JSON string under the single key sys_full_json_obj,
            // not as one entry per field. For example, cardData with title Hi is sent as the value
            // {"title":"Hi"}.
            paramMap.put("sys_full_json_obj", JSONObject.toJSONString(dingTalkCardRequest.getCardData()));
            cardData.setCardParamMap(paramMap);
            createAndDeliverRequest.setCardData(cardData);

            // Private data is set only when the list has entries, and each user's parameter map is
            // passed through unchanged.
            if (Objects.nonNull(dingTalkCardRequest.getPrivateData()) && !dingTalkCardRequest.getPrivateData().isEmpty()) {
                Map<String, PrivateDataValue> privateData = new HashMap<>();
                for (DingTalkCardRequest.PrivateData item : dingTalkCardRequest.getPrivateData()) {
                    PrivateDataValue privateDataValue = new PrivateDataValue();
                    privateDataValue.setCardParamMap(item.getCardParamMap());
                    privateData.put(item.getUserId(), privateDataValue);
                }
                createAndDeliverRequest.setPrivateData(privateData);
            }

            // The full request and the full response are both logged at info level under the same
            // requestId, so the two lines can be matched.
            log.info("【{}】钉钉发送卡片,请求参数: {}", dingTalkCardRequest.getRequestId(), JSONObject.toJSONString(createAndDeliverRequest));
            CreateAndDeliverResponse createAndDeliverResponse = client.createAndDeliverWithOptions(createAndDeliverRequest, createAndDeliverHeaders, new RuntimeOptions());
            log.info("【{}】钉钉发送卡片,返回参数: {}", dingTalkCardRequest.getRequestId(), JSONObject.toJSONString(createAndDeliverResponse));
            // Only the first delivery result's success flag is read, so other recipients' outcomes
            // do not change the return value. On success the whole response body is returned as
            // JSON; on failure the error message carries only the result part.
            if (createAndDeliverResponse.getBody().getResult().getDeliverResults().get(0).getSuccess()) {
                return AjaxResult.success("发送成功", JSONObject.toJSONString(createAndDeliverResponse.getBody()));
            } else {
                return AjaxResult.error("发送卡片消息失败:" + JSONObject.toJSONString(createAndDeliverResponse.getBody().getResult()));
            }
        } catch (Exception e) {
            // Every exception, including API errors and errors while reading the response, becomes
            // an SdkException that carries the original message text.
            throw new SdkException("发送卡片消息异常:" + e.getMessage());
        }
    }
}
