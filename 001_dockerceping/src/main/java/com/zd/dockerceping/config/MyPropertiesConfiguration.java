package com.zd.dockerceping.config;

import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.context.annotation.Configuration;

/**
 * @ConfigurationProperties 配套使用
 */
@ConfigurationPropertiesScan
@Configuration(proxyBeanMethods = false)
public class MyPropertiesConfiguration {

}
