/*
 * Dev-profile-only lifecycle bean that flags and logs, at debug level, when the application
 * context starts and stops it. SmartLifecycle defaults make the container start it automatically,
 * and the flag tells the container whether stop still needs calling.
 */
package com.zd.dockerceping.config;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("dev")
@Component
public class MyLifecycle implements SmartLifecycle {
    private final static Logger log = LoggerFactory.getLogger(MyLifecycle.class);
    private boolean isRunning = false;


    @Override
    public void start() {
        isRunning = true;
        if (log.isDebugEnabled()) {
            log.debug("MyLifecycle 启动 at {}", LocalDateTime.now());
        }
    }

    @Override
    public void stop() {
        this.isRunning = false;
        if (log.isDebugEnabled()) {
            log.debug("MyLifecycle stop at {}", LocalDateTime.now());
        }
    }

    @Override
    public boolean isRunning() {
        return this.isRunning;
    }
}
