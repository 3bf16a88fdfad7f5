/*
 * Checked exception raised by the RPC clients for configuration, connection, encoding and
 * remote-error failures, built from a message, a cause or both.
 */
package com.baidu.ubrpc;

public class RPCException extends Exception{

    /** 
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;
    public RPCException(Throwable e) {
        super(e);
    }
    public RPCException(String string) {
        super(string);
    }
    public RPCException(){
        super();
    }
    public RPCException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
