/*
 * Immutable holder of one value of any type; null is kept as given.
 */
package com.zd.dockerceping.vo;

/**
 * 数据返回，JSON 为 {"data": ...}
 */
public class DataResult<T> {
    private final T data;

    public DataResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
