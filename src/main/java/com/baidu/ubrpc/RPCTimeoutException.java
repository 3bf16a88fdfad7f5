/*
 * Subtype of RPCException, so any catch of RPCException also catches it. Its constructors pass the
 * message and cause straight to the parent.
 */
package com.baidu.ubrpc;

public class RPCTimeoutException extends RPCException {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;
    
    public RPCTimeoutException(Throwable e) {
        super(e);
    }

    public RPCTimeoutException(String message) {
        super(message);
    }

    public RPCTimeoutException() {
        super();
    }

    public RPCTimeoutException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
