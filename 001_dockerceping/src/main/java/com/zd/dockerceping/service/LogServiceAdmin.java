/*
 * Publishes task events to Kafka and mirrors them in the application log; the bean exists only
 * under the msg-admin Spring profile. Each record is keyed by an event prefix joined to the
 * configured task code, so with task code T1 an error is keyed ERROR_T1. Progress events go to the
 * progress topic and are logged at trace level. Wrong results go to the wrong topic, and every
 * other event goes to the message topic at info level.
 */
package com.zd.dockerceping.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Profile("msg-admin")
@Service
public class LogServiceAdmin implements LogService {

  private static final Logger LOG = LoggerFactory.getLogger(LogServiceAdmin.class);
  /**
   * Topic names and the task code are injected from the my.* properties when the bean is created;
   * a missing property without a default stops startup.
   */
  @Value("${my.msg-topic}")
  private String msgTopic;
  @Value("${my.progress-topic}")
  private String progressTopic;
  @Value("${my.wrong-topic}")
  private String wrongTopic;
  @Value("${my.task-code}")
  private String taskCode;
  @Autowired
  private KafkaTemplate<String, String> kafkaTemplate;

  private void info(String msg) {
    if (LOG.isInfoEnabled()) {
      LOG.info(msg);
    }
  }

  @Override
  public void error(String msg) {
    info(msg);
    kafkaTemplate.send(msgTopic, "ERROR_" + taskCode, msg);
  }

  @Override
  public void needAuth(String msg) {
    info(msg);
    kafkaTemplate.send(msgTopic, "NEED_AUTH_" + taskCode, msg);
  }

  @Override
  public void authOk(String msg) {
    info(msg);
    kafkaTemplate.send(msgTopic, "AUTH_OK_" + taskCode, msg);
  }

  @Override
  public void progressNum(String msg) {
    if (LOG.isTraceEnabled()) {
      LOG.trace(msg);
    }
    kafkaTemplate.send(progressTopic, "PROGRESSNUM_" + taskCode, msg);
  }

  @Override
  public void progressFix(String msg) {
    if (LOG.isTraceEnabled()) {
      LOG.trace(msg);
    }
    kafkaTemplate.send(progressTopic, "PROGRESSFIX_" + taskCode, msg);
  }

  @Override
  public void wrong(String msg) {
    info(msg);
    kafkaTemplate.send(wrongTopic, "WRONG_" + taskCode, msg);
  }

  @Override
  public void doneFull(String msg) {
    info(msg);
    kafkaTemplate.send(msgTopic, "DONE_FULL_" + taskCode, msg);
  }

  @Override
  public void doneSimple(String msg) {
    info(msg);
    kafkaTemplate.send(msgTopic, "DONE_SIMPLE_" + taskCode, msg);
  }

  /**
   * Sends nothing; it returns a fixed notice pointing to the system log.
   */
  @Override
  public String userMsg() {
    return "当前为admin模式，请查看系统日志";
  }

  @Override
  public void startAuth() {
    String msg = "正在授权";
    info(msg);
    kafkaTemplate.send(msgTopic, "AUTH_START_" + taskCode, msg);
  }

  @Override
  public void startEval() {
    String msg = "开始运行测试";
    info(msg);
    kafkaTemplate.send(msgTopic, "EVAL_START_" + taskCode, msg);
  }
}
