/*
 * Unchecked exception that carries a ResultCode, so handlers and tests can match on the code
 * rather than on the message text.
 */
package com.solvera.common;

import lombok.Getter;

@Getter
public class BusinessException extends RuntimeException {

    private final ResultCode resultCode;

    public BusinessException(ResultCode resultCode) {
        this(resultCode, resultCode.getMessage());
    }

    /**
     * Keeps the code but replaces the enum's default message.
     */
    public BusinessException(ResultCode resultCode, String message) {
        super(message);
        this.resultCode = resultCode;
    }
}
