package com.talmefen.sdk.mq;

import com.talmefen.sdk.mq.domain.Message;

/**
 * MQ消息消费监听器接口
 */
@FunctionalInterface
public interface MessageListener {


    /**
     * 监听消息
     * @param msg 消息主体
     * @return 是否消费成功，若消费失败则稍后重新消费
     */
    boolean onMessage(Message msg);
}
