/*
 * Unchecked, so service methods can throw it without declaring it; it carries only a message.
 */
package com.zd.dockerceping.service;

/**
 * 业务逻辑错误
 */
public class BusinessException extends RuntimeException {

  public BusinessException(String message) {
    super(message);
  }
}
