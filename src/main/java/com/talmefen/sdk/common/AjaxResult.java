/*
 * The result of an SDK operation: a success flag, a message and optional data. It is built through
 * three static factories, and both the error factory and the one-argument success factory leave
 * data null.
 */
package com.talmefen.sdk.common;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 操作结果
 */
@Data
@AllArgsConstructor
public class AjaxResult {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 返回消息
     */
    private String msg;

    /**
     * 返回数据
     */
    private Object data;

    public static AjaxResult success(String msg) {
        return new AjaxResult(true, msg, null);
    }

    public static AjaxResult success(String msg, Object data) {
        return new AjaxResult(true, msg, data);
    }

    public static AjaxResult error(String msg) {
        return new AjaxResult(false, msg, null);
    }
}
