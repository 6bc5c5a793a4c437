/*
 * Declares the operations of a task: authorization, external commands, fingerprint and result
 * files served as HTTP response bodies, scoring a result file and returning log lines. Unlike
 * CpTaskSelfService, start takes no task code, and there are no unpacking, directory check,
 * environment configuration or fingerprint generation steps.
 */
package com.zd.dockerceping.service;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;

public interface CpTaskService {
  void start();

  /**
   * 初始化
   */
  void init();

  /**
   * 授权
   */
  void authorize(byte[] authFile);

  /**
   * 用户提示消息
   */
  String userMsg();

  /**
   * 调用外部命令
   */
  @Deprecated
  Map<Integer, String> cmd(String exec);

  /**
   * 获取指纹文件
   */
  ResponseEntity<byte[]> fingerprintFileData();

  /**
   * 获取结果文件
   */
  ResponseEntity<byte[]> resultFileData();

  /**
   * 获取结果文件内容
   */
  byte[] resultPageStr();

  /**
   * 计算结果分数
   */
  Integer calculateScore(String resultFileAbsolutePath);

  /**
   * 保存指纹文件
   */
  void saveFingerprintFile();

  /**
   * 保存结果文件
   */
  void saveResultFile();

  void envRestart();

  /**
   * 返回日志
   */
  List<String> tailLog();
}
