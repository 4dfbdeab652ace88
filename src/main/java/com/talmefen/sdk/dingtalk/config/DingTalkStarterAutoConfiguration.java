/*
 * Registers a lazily created DingTalkService for Spring Boot when that class is on the classpath,
 * binding DingTalkClient as configuration properties and handing it to the service's constructor.
 */
package com.talmefen.sdk.dingtalk.config;

import com.talmefen.sdk.dingtalk.service.DingTalkService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * 钉钉开放平台配置类
 */

@Configuration
@ConditionalOnClass(DingTalkService.class)
@EnableConfigurationProperties(DingTalkClient.class)
public class DingTalkStarterAutoConfiguration {
    @Autowired
    private DingTalkClient dingTalkClient;

    /**
     * Because of ConditionalOnMissingBean, an application-defined DingTalkService replaces this
     * one, and Lazy delays construction until the bean is first injected or looked up.
     */
    @Bean
    @ConditionalOnMissingBean
    @Lazy
    public DingTalkService dingTalkService() {
        return new DingTalkService(dingTalkClient);
    }
}
