/*
 * An unchecked exception for SDK failures that carries an optional integer code; the message-only
 * constructor passes a null code to the two-argument one.
 */
package com.talmefen.sdk.exception;

/**
 * SDK业务异常
 */
public class SdkException extends RuntimeException {

    /**
     * 错误码, 未指定时为空
     */
    private final Integer code;

    public SdkException(String message) {
        this(null, message);
    }

    public SdkException(Integer code, String message) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
