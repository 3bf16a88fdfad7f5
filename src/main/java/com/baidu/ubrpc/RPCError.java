package com.baidu.ubrpc;

/**
 * An error reported for a call: the server's code and message, or a local failure.
 */
public class RPCError {
    private int error_code = 0;
    private String error_message = null;

    public RPCError() {
    }

    public RPCError(int code, String message) {
        this.error_code = code;
        this.error_message = message;
    }

    public void setError_code(int code) {
        this.error_code = code;
    }

    public void setError_message(String message) {
        this.error_message = message;
    }

    @Override
    public String toString() {
        return "RPCError code: " + error_code + ", message: " + error_message;
    }
}
