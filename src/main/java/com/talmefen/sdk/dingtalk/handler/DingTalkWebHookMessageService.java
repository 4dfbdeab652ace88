/*
 * Sends a group message through a DingTalk robot webhook, choosing one of five message shapes from
 * the request. sendMessage first calls buildWebhookUrl, which either signs the URL with
 * HMAC-SHA256 when a secret is present or appends the access token as a query parameter. It then
 * maps the first non-null message field onto an OapiRobotSendRequest, adding mention data through
 * setAtInfo for markdown and text only. The request goes through a client bound to that URL, and a
 * non-zero error code becomes an error result. Exceptions, including validation failures, come
 * back as SdkException tagged with the request id.
 */
package com.talmefen.sdk.dingtalk.handler;

import com.alibaba.fastjson2.JSONObject;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.request.OapiRobotSendRequest;
import com.dingtalk.api.response.OapiRobotSendResponse;
import com.talmefen.sdk.common.AjaxResult;
import com.talmefen.sdk.dingtalk.config.DingTalkClient;
import com.talmefen.sdk.dingtalk.domain.DingTalkWebhookMessageRequest;
import com.talmefen.sdk.exception.SdkException;
import com.talmefen.sdk.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DingTalk SDK钉钉Webhook消息服务
 * 提供通过Webhook发送钉钉群消息的功能，支持加签和关键字模式
 *
 */
public class DingTalkWebHookMessageService {

    private static final Logger log = LoggerFactory.getLogger(DingTalkWebHookMessageService.class);

    private final DingTalkClient dingTalkClient;

    public DingTalkWebHookMessageService(DingTalkClient dingTalkClient) {
        this.dingTalkClient = dingTalkClient;
    }

    /**
     * 获取Webhook的Url地址，含签名处理
     *
     * @param accessToken 钉钉机器人令牌
     * @param secret      加签密钥, 可为空
     * @return Webhook的Url地址
     * @throws NoSuchAlgorithmException     HmacSHA256算法不存在异常
     * @throws UnsupportedEncodingException 编码不支持异常
     * @throws InvalidKeyException          密钥无效异常
     */
    private String buildWebhookUrl(String accessToken, String secret) throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException {

        // 校验accessToken不能为空
        if (StringUtils.isEmpty(accessToken)) {
            // Thrown inside sendMessage's try, so the caller sees it rewrapped with the request id
            // prefix.
            throw new SdkException("[accessToken]为空");
        }

        // 基地址
        String webhook = dingTalkClient.getWebhookUrl();

        // 加签算法, 有秘钥
        if (StringUtils.isNotEmpty(secret)) {
            // Milliseconds since the epoch; the same value is both signed and sent as the
            // timestamp parameter.
            long timestamp = System.currentTimeMillis();
            // The signed text is the timestamp, a newline, then the secret, e.g. timestamp 1000
            // gives "1000\n" followed by the secret.
            String stringToSign = timestamp + "\n" + secret;
            Mac mac = Mac.getInstance("HmacSHA256");
            // The secret also serves as the HMAC key, taken as UTF-8 bytes.
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signData = mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
            // sign中存在特殊字符 需要进行url编码
            String sign = URLEncoder.encode(new String(Base64.encodeBase64(signData)), "UTF-8");
            // The signed URL carries no access_token parameter; the token reaches the service only
            // as the second argument to execute.
            return webhook + "sign=" + sign + "&timestamp=" + timestamp;
        } else {
            // 关键字方式
            return webhook + "access_token=" + accessToken;
        }
    }

    /**
     * Webhook发送钉钉群消息
     * <p>
     * 仅支持: markDown,text,link,actionCard,feedCards
     * </p>
     *
     * @param params 消息请求参数
     * @return 发送结果
     */
    public AjaxResult sendMessage(DingTalkWebhookMessageRequest params) {

        try {

            // 获取Webhook的Url地址，含签名处理
            String webhook = this.buildWebhookUrl(params.getAccessToken(), params.getSecret());

            // 创建客户端请求客户端
            DefaultDingTalkClient client = new DefaultDingTalkClient(webhook);

            // 封装消息发送参数
            OapiRobotSendRequest request = new OapiRobotSendRequest();

            // markDown
            if (params.getMarkDown() != null) {
                DingTalkWebhookMessageRequest.MarkDown markdownParams = params.getMarkDown();
                request.setMsgtype("markdown");
                OapiRobotSendRequest.Markdown markdown = new OapiRobotSendRequest.Markdown();
                markdown.setTitle(markdownParams.getTitle());
                markdown.setText(markdownParams.getText());
                request.setMarkdown(markdown);

                // @ 信息
                this.setAtInfo(request, params.getMarkDown().getAtMobiles(), params.getMarkDown().getAtUserIds(), params.getMarkDown().getIsAtAll());
            }
            // 文本消息
            else if (params.getText() != null) {
                DingTalkWebhookMessageRequest.Text textParams = params.getText();
                request.setMsgtype("text");
                OapiRobotSendRequest.Text text = new OapiRobotSendRequest.Text();
                text.setContent(textParams.getContent());
                request.setText(text);

                // @ 信息
                this.setAtInfo(request, params.getText().getAtMobiles(), params.getText().getAtUserIds(), params.getText().getIsAtAll());
            }
            // 链接消息
            else if (params.getLink() != null) {
                DingTalkWebhookMessageRequest.Link linkParams = params.getLink();
                request.setMsgtype("link");
                OapiRobotSendRequest.Link link = new OapiRobotSendRequest.Link();
                link.setTitle(linkParams.getTitle());
                link.setText(linkParams.getText());
                link.setPicUrl(linkParams.getPicUrl());
                link.setMessageUrl(linkParams.getMessageUrl());
                request.setLink(link);
            }
            // 卡片消息
            else if (params.getActionCard() != null) {
                DingTalkWebhookMessageRequest.ActionCard cardParams = params.getActionCard();
                request.setMsgtype("actionCard");
                OapiRobotSendRequest.Actioncard actionCard = new OapiRobotSendRequest.Actioncard();
                actionCard.setTitle(cardParams.getTitle());
                actionCard.setText(cardParams.getText());
                actionCard.setSingleTitle(cardParams.getSingleTitle());
                actionCard.setSingleURL(cardParams.getSingleURL());
                actionCard.setBtnOrientation(cardParams.getBtnOrientation());
                // Single-button fields are copied whatever their value; the button list is set
                // only when non-empty, in the caller's order.
                if (cardParams.getBtns() != null && !cardParams.getBtns().isEmpty()) {
                    List<OapiRobotSendRequest.Btns> btnList = new ArrayList<>();
                    for (DingTalkWebhookMessageRequest.ActionCard.Btn btn : cardParams.getBtns()) {
                        OapiRobotSendRequest.Btns btns = new OapiRobotSendRequest.Btns();
                        btns.setTitle(btn.getTitle());
                        btns.setActionURL(btn.getActionURL());
                        btnList.add(btns);
                    }
                    actionCard.setBtns(btnList);
                }
                request.setActionCard(actionCard);
            }
            // 卡片集合
            else if (params.getFeedCards() != null && !params.getFeedCards().isEmpty()) {

                request.setMsgtype("feedCard");

                OapiRobotSendRequest.Feedcard feedCard = new OapiRobotSendRequest.Feedcard();
                List<OapiRobotSendRequest.Links> linksList = new ArrayList<>();
                for (DingTalkWebhookMessageRequest.FeedCard card : params.getFeedCards()) {
                    OapiRobotSendRequest.Links links = new OapiRobotSendRequest.Links();
                    links.setTitle(card.getTitle());
                    links.setMessageURL(card.getMessageURL());
                    links.setPicURL(card.getPicURL());
                    linksList.add(links);
                }
                feedCard.setLinks(linksList);
                request.setFeedCard(feedCard);

            } else {
                throw new SdkException("Webhook发送钉钉群消息类型错误, 仅支持: markDown, text, link, actionCard, feedCards");
            }

            log.info("【{}】Webhook发送钉钉群消息,请求参数: {}", params.getRequestId(), JSONObject.toJSONString(request));
            // 发送消息
            OapiRobotSendResponse rsp = client.execute(request, params.getAccessToken());
            log.info("【{}】Webhook发送钉钉群消息,返回参数: {}", params.getRequestId(), JSONObject.toJSONString(rsp));

            // A reply with error code 0 is success; any other code is returned as an error result
            // with code and message rather than thrown.
            if (rsp.getErrcode() != 0) {
                return AjaxResult.error("Webhook发送钉钉群消息失败, 错误码: " + rsp.getErrcode() + ", 错误信息: " + rsp.getErrmsg());
            }
            return AjaxResult.success("发送成功");

        } catch (Exception ex) {
            // Only the message text of the caught exception is kept, prefixed with the request id.
            throw new SdkException("【" + params.getRequestId() + "】Webhook发送钉钉群消息异常: " + ex.getMessage());
        }
    }

    /**
     * 设置@信息
     *
     * @param request     请求参数
     * @param atMobiles   被@的人手机号列表
     * @param atUserIds   被@的人userId列表
     * @param hasAtAll    是否@所有人
     */
    private void setAtInfo(OapiRobotSendRequest request, List<String> atMobiles, List<String> atUserIds, Boolean hasAtAll) {
        // The mention block is attached only if a mobile list or user id list is non-empty or
        // hasAtAll is exactly TRUE; a null hasAtAll counts as false.
        if ((atMobiles != null && !atMobiles.isEmpty()) ||
            (atUserIds != null && !atUserIds.isEmpty()) ||
            Boolean.TRUE.equals(hasAtAll)) {
            OapiRobotSendRequest.At at = new OapiRobotSendRequest.At();
            // Both lists are set as given, so one can be null or empty while the other is filled.
            at.setAtMobiles(atMobiles);
            at.setAtUserIds(atUserIds);
            at.setIsAtAll(hasAtAll);
            request.setAt(at);
        }
    }

}
