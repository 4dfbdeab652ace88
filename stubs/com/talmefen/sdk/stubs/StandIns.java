/*
 * Starts what the example needs, on loopback, until stopped: the DingTalk stand-in on port 9080
 * with one keyword robot and one signed robot, and the real RocketMQ name server (9876) and broker
 * (10911) through LocalRocketMq.
 */
package com.talmefen.sdk.stubs;

import java.util.Map;

public class StandIns {

    public static void main(String[] args) throws Exception {
        DingTalkStandIn dingTalk = new DingTalkStandIn(9080,
                Map.of("example-keyword-robot", "", "example-signed-robot", "SEC-example-secret"));
        LocalRocketMq rocketMq = new LocalRocketMq(9876, 10911);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            rocketMq.close();
            dingTalk.close();
        }));
        System.out.println("DingTalk stand-in on " + dingTalk.getEndpoint() + ", RocketMQ name server on "
                + rocketMq.getNameServer() + "; stop with Ctrl+C");
        Thread.currentThread().join();
    }
}
