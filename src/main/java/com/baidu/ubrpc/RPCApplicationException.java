/*
 * An application-level RPC failure with an optional numeric code and constants for the codes. Only
 * the (int, String) constructor stores a code; the others leave it at 0, and the class itself
 * never reads it.
 */
package com.baidu.ubrpc;

/**
 * Class for all ubRPC application exceptions
 *
 */
public class RPCApplicationException extends RPCException {

    /**
     * Negative codes grouped by kind: parsing, request shape, lookup of a method or service,
     * parameters and internal failure.
     */
    public static final int PARSE_ERROR = -32700;
    public static final int INVALID_REQUEST = -32600;
    public static final int METHOD_NOT_FOUND = -32601;
    public static final int INVALID_PARAMS = -32602;
    public static final int INTERNAL_ERROR = -32603;
    public static final int SERVICE_NOT_FOUND = -32604;
    
    private static final long serialVersionUID = 1L;
    private int code = 0; //not used now
    
    public RPCApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public RPCApplicationException(Throwable cause) {
        super(cause);
    }

    public RPCApplicationException(String message) {
        super(message);
    }

    public RPCApplicationException() {
        super();
    }
    
    public RPCApplicationException(int code, String message ) {
        super(message);
        this.code = code;
    }

}
