package com.baidu.ubrpc;

/**
 * parent class of normal response-ctype User defined in the same protocol
 * defintion while writing a :responseBean"
 */
public class ResponseBean {
    /**
     * get result type. this type of object should be assignable to result 
     * @return, Class<T> 
     */
    public Class<?> getResultType() {
        // Every method here throws. A subclass must override them all and provide a no-arg
        // constructor, because RPCClient instantiates it reflectively from the method's return
        // type.
        throw new UnsupportedOperationException("to be implemented in subclass");
    }

    /**
     * get result params type. this type of object should be assignable 
     * to result_params
     * 
     * @return
     */
    public Class<?> getResultParamsType() {
        throw new UnsupportedOperationException("to be implemented in subclass");
    }

    /**
     * get the result of the response_bean
     * @return result
     */
    public Object getResult() {
        throw new UnsupportedOperationException("to be implemented in subclass");
    }

    /**
     * result_params
     */
    public Object getResultParams() {
        throw new UnsupportedOperationException("to be implemented in subclass");
    }
    /**
     * set the result value
     * @param result
     */
    public void setResult(Object result){
        throw new UnsupportedOperationException("to be implemented in subclass");
    }
    /**
     * set the result_params params value
     * @param resultParams
     */
    public void setResultParams(Object resultParams){
        throw new UnsupportedOperationException("to be implemented in subclass");
    }
    /**
     * return if the responseBean has a result attribute
     * a basic RPCService with result always return a value, no matter null or other
     * @return boolean
     */
    public boolean hasResult(){
        // RPCClient.receive calls getResultType and setResult only when this returns true;
        // hasResultParams gates the result_params pair the same way.
        throw new UnsupportedOperationException("to be implemented in subclass");
    }
    public boolean hasResultParams() {
        throw new UnsupportedOperationException("to be implemented in subclass");
    }

}
