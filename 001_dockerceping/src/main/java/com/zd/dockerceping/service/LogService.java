/*
 * Declares how a task run reports errors, authorization steps, progress, and wrong and finished
 * results, plus a userMsg text; LogServiceAdmin implements it over Kafka.
 */
package com.zd.dockerceping.service;

public interface LogService {
  /**
   * 错误
   */
  void error(String msg);

  /**
   * 需要授权
   */
  void needAuth(String msg);

  /**
   * 授权OK
   */
  void authOk(String msg);

  /**
   * 进度
   */
  void progressNum(String msg);

  /**
   * 错误结果
   */
  void wrong(String msg);

  /**
   * 完成(摘要结果)
   */
  void doneSimple(String msg);

  /**
   * 完成（结果明细)
   */
  void doneFull(String msg);

  /**
   * 用户提示消息
   */
  String userMsg();

  /**
   * 开始授权
   */
  void startAuth();

  /**
   * 运行验证
   */
  void startEval();

  /**
   * 进度条
   */
  void progressFix(String msg);


}
