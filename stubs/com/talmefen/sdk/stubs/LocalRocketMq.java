/*
 * Starts the real RocketMQ 4.9.4 name server and broker (rocketmq-namesrv and rocketmq-broker from
 * Maven, test scope) in this JVM, for the tests and the example, since this machine runs no
 * RocketMQ. Clients reach them on 127.0.0.1; the store lies in a new temporary folder, with small
 * commit-log, queue and index files, and is deleted on close. Java 17 needs
 * --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED.
 */
package com.talmefen.sdk.stubs;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

public class LocalRocketMq implements AutoCloseable {

    private final File home;
    private final NamesrvController namesrv;
    private final BrokerController broker;
    private final String nameServer;

    /**
     * Starts a name server on namesrvPort and a broker on brokerPort, which also takes
     * brokerPort - 2 (its fast channel) and brokerPort + 1 (its HA port); 0 picks free ports.
     */
    public LocalRocketMq(int namesrvPort, int brokerPort) throws Exception {
        // As RocketMQ's own startup classes do, so that the broker registers its topics in full.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        home = Files.createTempDirectory("rocketmq").toFile();
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(new File(home, "namesrv/kvConfig.json").getPath());
        namesrvConfig.setConfigStorePath(new File(home, "namesrv/namesrv.properties").getPath());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(namesrvPort == 0 ? freePort(0) : namesrvPort);
        namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        if (!namesrv.initialize()) {
            throw new IllegalStateException("name server did not initialize");
        }
        namesrv.start();
        nameServer = "127.0.0.1:" + namesrvNetty.getListenPort();

        int port = brokerPort;
        while (port == 0) {
            int candidate = freePort(0);
            port = freePort(candidate - 2) > 0 && freePort(candidate + 1) > 0 ? candidate : 0;
        }
        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("local-broker");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(nameServer);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(port);
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(new File(home, "store").getPath());
        store.setStorePathCommitLog(new File(home, "store/commitlog").getPath());
        store.setHaListenPort(port + 1);
        store.setMappedFileSizeCommitLog(4 * 1024 * 1024);
        store.setMappedFileSizeConsumeQueue(20 * 10000);
        store.setMaxHashSlotNum(10000);
        store.setMaxIndexNum(40000);
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
        if (!broker.initialize()) {
            throw new IllegalStateException("broker did not initialize");
        }
        broker.start();
    }

    /**
     * The address to set as rocketmq.name-server.
     */
    public String getNameServer() {
        return nameServer;
    }

    @Override
    public void close() {
        broker.shutdown();
        namesrv.shutdown();
        UtilAll.deleteFile(home);
    }

    /**
     * Returns port when it can be bound (a free one for 0), else -1.
     */
    private static int freePort(int port) throws IOException {
        try (ServerSocket socket = new ServerSocket(port)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            if (port == 0) {
                throw e;
            }
            return -1;
        }
    }
}
