/*
 * Runs a blocking client: it gets a Qsort proxy from RPCClient.Manager, calls echo and then sort
 * on it, and prints each reply. Each remote call has its own catch, so a failed echo still lets
 * sort run. A failure to get the proxy ends main, and the finally block closes the proxy in every
 * case.
 */
package com.baidu.sort;

import com.baidu.ubrpc.RPCClient;
import com.baidu.ubrpc.RPCException;

import java.util.ArrayList;
import java.util.List;

public class QsortClient {
    public static void main(String[] args) {
        
        System.out.println("RPCClient test");
        // Declared outside the try so the finally block can reach it; it stays null if
        // getServiceProxy throws, and close then receives null.
        Qsort sortService = null;
        try {
            sortService = RPCClient.Manager.
                getServiceProxy(Qsort.class, null);
            
            try {
                // 实际使用时不需要sleep 
                System.out.println("sleep");
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            
            System.out.println("call echo(\"Hello Java2\")");
            try {
                
                Qsort_echo_response echoRes = sortService.echo("Hello Java2");
                String echoback = echoRes.getResult();
                System.out.println("recv: " + echoback);
                
            } catch (RPCException e) {
                System.out.println("error: " + e.toString());
            }
            
            System.out.println("sort: {2,8,0}");
            List<Integer> list = new ArrayList<Integer>();
            list.add(2);
            list.add(8);
            list.add(0);
            
            try {
                // sort has no plain result, so getResult on this response would throw
                // UnsupportedOperationException; the list comes through getResultParams instead.
                Qsort_sort_response sortRes = sortService.sort(list);
                //通过sortRes.getResultParams()获取响应的参数部分，例如该示例就是{"outdata"：[...]}
                System.out.println("sorted: " + sortRes.getResultParams().getoutdata().toString());
            } catch (RPCException e) {
                System.out.println("error: " + e.toString());
            }
            
            
        } catch (RPCException e1) {
            System.out.println("error: " + e1.toString());
            // The return still runs the finally block, so the proxy is closed before main exits.
            return;
        } finally{
            RPCClient.Manager.close(sortService);
        }
    }

}
