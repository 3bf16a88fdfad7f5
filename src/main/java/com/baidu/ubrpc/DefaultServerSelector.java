/*
 * Opens a socket to the first address that accepts a connection, starting from a random position
 * in the list.
 */
package com.baidu.ubrpc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultServerSelector implements ServerSelector {
    Log LOG = LogFactory.getLog(DefaultServerSelector.class);
    @Override
    public Socket selectServer(InetSocketAddress[] addrs, int connTimeout) {
        // Returns null for a null or empty list, and also when every address fails.
        if (addrs == null) return null;
        if (addrs.length == 0) return null;
        
        // start at a random address, then try the rest round-robin
        int startTry = new Random(System.currentTimeMillis()).nextInt(addrs.length);

        // With three addresses and startTry 1, the order is 1, 2, 0, and when index wraps back to
        // 1 the loop stops, so each address is tried once.
        int index = startTry;
        while (true){
                try {
                    Socket soc = new Socket();
                    LOG.debug("try connecting to: " + addrs[index].getHostName() + ":" + addrs[index].getPort() + "...");
                    // connect waits at most connTimeout ms, and 0 means no limit; a timeout or a
                    // refusal is an IOException and moves on to the next address.
                    soc.connect(addrs[index], connTimeout);
                    LOG.info("connect to: " + soc.toString() + "success");
                    return soc;
                } catch (IOException e) {
                    LOG.info(e + " "+ addrs[index] + " failed");
                    
                } 
                index++;
                if (index >= addrs.length) {
                    index = 0;
                }
                if (index == startTry) {
                    LOG.error("all connecting try faied, no aviliable connection!");
                    break;
                }
        }
        return null;
    }
    
}
