/*
 * Immutable holder of one message string, exposed only by its getter.
 */
package com.zd.dockerceping.vo;

/**
 * 消息返回，JSON 为 {"msg": "..."}
 */
public class MsgResult {
    private final String msg;

    public MsgResult(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
