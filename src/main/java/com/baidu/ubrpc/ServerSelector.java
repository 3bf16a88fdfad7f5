package com.baidu.ubrpc;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * select one server of service as the connection provider
 * expect a connected socket connected or null
 */
public interface ServerSelector {

    /**
     * Select a server from specified address list
     * 
     * @param 
     *       param servers, server address list
     *        param timeout, the connection time out
     *       return the connected socket or null
     */
    Socket selectServer(InetSocketAddress[] servers, int timeout);
}
