package com.tallario;

/**
 * Thrown by the option checks; YeIMCallKit sends its code and message to the JS callback.
 */
public class CallMethodException extends Exception {

    private final int errCode;

    public CallMethodException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
