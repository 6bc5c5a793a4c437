/*
 * Reports task events by passing SendMessageUtil one string that starts with an event tag, so an
 * error "x" goes out as "ERROR:x". Most tags end in a colon, but finished events use "DONE_FULL_:"
 * and "DONE_SIMPLE_:", and infoOut uses "INFO_LOG%!%". A receiver must match these exact prefixes
 * to split tag from text. Unlike LogServiceAdmin, messages carry no task code and the bean needs
 * no profile.
 */
package com.zd.dockerceping.service;

import com.zd.dockerceping.utils.SendMessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LogSelfServiceAdmin implements LogSelfService {

  private static final Logger LOG = LoggerFactory.getLogger(LogSelfServiceAdmin.class);


  @Override
  public void error(String msg) {
    SendMessageUtil.sendMessage("ERROR:" + msg);
  }

  @Override
  public void needAuth(String msg) {
    SendMessageUtil.sendMessage("NEED_AUTH:" + msg);
  }

  @Override
  public void authOk(String msg) {
    SendMessageUtil.sendMessage("AUTH_OK:" + msg);
  }

  @Override
  public void progressNum(String msg) {
    SendMessageUtil.sendMessage("PROGRESSNUM:" + msg);
  }

  @Override
  public void progressFix(String msg) {
  }

  @Override
  public void wrong(String msg) {
  }

  @Override
  public void doneFull(String msg) {
    SendMessageUtil.sendMessage("DONE_FULL_:" + msg);
  }

  @Override
  public void doneSimple(String msg) {
    SendMessageUtil.sendMessage("DONE_SIMPLE_:" + msg);
  }

  @Override
  public void infoOut(String msg) {
    SendMessageUtil.sendMessage("INFO_LOG%!%" + msg);
  }

  @Override
  public void shutdown(String msg) {
    SendMessageUtil.sendMessage("SHUTDOWN:" + msg);
  }


  /**
   * Sends nothing; it only returns a fixed notice telling the user to look at the system log.
   */
  @Override
  public String userMsg() {
    return "当前为admin模式，请查看系统日志";
  }

  @Override
  public void startAuth() {
    String msg = "正在授权";
    SendMessageUtil.sendMessage("AUTH_START:" + msg);
  }

  @Override
  public void startEval() {
    String msg = "开始运行测试";
    SendMessageUtil.sendMessage("EVAL_START:" + msg);
  }
}
