package com.baidu.ubrpc;

/**
 * A infterface of return proxy instance as user's iterface type 
 * RPCService as a marker for user's service
 * ps：用户定义服务接口时，需要继承RPCService
 */
public interface RPCService {

    /**
     * Proxies send every call, this one included, to the server.
     */
    public RPCService getImpl();
}
