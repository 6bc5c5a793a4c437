/*
 * Spring Kafka listener error handler that logs the failed message's payload, the whole message
 * and the exception text. It then returns null, so the failure is not rethrown.
 */
package com.zd.dockerceping.config;

import org.apache.kafka.clients.consumer.Consumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.listener.KafkaListenerErrorHandler;
import org.springframework.kafka.listener.ListenerExecutionFailedException;
import org.springframework.messaging.Message;
import org.springframework.stereotype.Component;

@Component
public class MyKafkaListenerErrorHandler implements KafkaListenerErrorHandler {
    private static final Logger log = LoggerFactory.getLogger(MyKafkaListenerErrorHandler.class);

    @Override
    public Object handleError(Message<?> message, ListenerExecutionFailedException e) {
        log.error("kafka error! payload: {}, message:{}, exceptionMsg: {})",
                message.getPayload(), message, e.getMessage());
        return null;
    }

    @Override
    public Object handleError(Message<?> message, ListenerExecutionFailedException e, Consumer<?, ?> consumer) {
        // The consumer is not used, so both entry points log the same way.
        return handleError(message, e);
    }
}
