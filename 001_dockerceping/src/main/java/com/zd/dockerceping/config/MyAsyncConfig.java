/*
 * Supplies the executor and the uncaught-error handler for Spring's @Async methods whenever the
 * test profile is not active. Async calls run on a bounded thread pool. When a void async method
 * throws, the handler logs the method name, its shortened arguments and a message prefixed by the
 * kind of error.
 */
package com.zd.dockerceping.config;

import com.zd.dockerceping.service.BusinessException;

import java.util.concurrent.Executor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Profile("!test")
@EnableAsync
@Configuration
public class MyAsyncConfig implements AsyncConfigurer {
    private static final Logger log = LoggerFactory.getLogger(MyAsyncConfig.class);

    @Override
    public Executor getAsyncExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Eight core threads take work first, and extra threads up to 15 are created only once the
        // 200-slot queue is full, following ThreadPoolExecutor's queueing rules.
        executor.setCorePoolSize(8);
        executor.setMaxPoolSize(15);
        executor.setQueueCapacity(200);
        executor.setThreadNamePrefix("asyncMethod-");
        // Called by hand because this executor is not registered as a bean, so the container would
        // not initialize it.
        executor.initialize();
        return executor;
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        return (ex, method, params) -> {
            String argList = Stream.of(params)
                    .map(arg -> {
                        String argStr = arg == null ? "null" : arg.toString();
                        // Each argument is cut to its first 10 characters plus "...", so
                        // "abcdefghijklm" is logged as "abcdefghij...".
                        if (argStr.length() > 10) {
                            argStr = argStr.substring(0, 10) + "...";
                        }
                        return argStr;
                    })
                    .collect(Collectors.joining(","));
            String msg;
            if (ex instanceof BusinessException) {
                msg = "业务逻辑错误：" + ex.getMessage();
            } else if (ex instanceof ValidationException || ex instanceof IllegalArgumentException) {
                msg = "参数有误：" + ex.getMessage();
            } else if (ex instanceof RuntimeException) {
                msg = "系统错误：" + ex.getMessage();
            } else {
                msg = "未定义的错误：" + ex.getMessage();
            }
            log.error("Async method {}({}) error: {}", method.getName(), argList, msg);
        };
    }
}
