/*
 * Runs a nonblocking client: several calls go out through one RPCNonblockClient before any reply
 * is read, and each call's CallHolder is later asked for its own answer. Echo replies are read
 * with getResult, while sort replies are read with getResultParams because the sort response
 * carries no plain result. Each fetch has its own catch, so one timeout or error does not stop the
 * others. Failures while building the client or sending a call reach the outer catch.
 */
package com.baidu.sort;

import com.baidu.ubrpc.CallHolder;
import com.baidu.ubrpc.RPCException;
import com.baidu.ubrpc.RPCNonblockClient;

import java.util.ArrayList;
import java.util.List;

public class QsortNonblockClient {

    public static void main(String[] args) {

        // Declared outside the try so the finally block can close it; it stays null when the
        // constructor throws, which the null check below guards against.
        RPCNonblockClient client = null;
        
        try{
            client = new RPCNonblockClient(Qsort.class, null);
            System.out.println("Call echoJava twice:");
            System.out.println("call 1...");
            CallHolder call1 = client.call("echo", "1st call: Hello nonblock RPC");
            
            System.out.println("call 2...");
            CallHolder call2 = client.call("echo", "2nd call: Hello nonblock RPC");

            
            
            
            try {
                // Results are fetched in reverse order of sending, since each holder waits only
                // for its own reply. Each wait lasts up to rpc.DefaultReadTimeout milliseconds
                // (100 by default), and an error is printed instead. The String cast holds because
                // echo's result type is String.
                System.out.println("call2.getResult: " + (String)call2.getResult());
            } catch (RPCException e) {
                System.out.println("error: " + e.toString());
            }
            
            try {
                System.out.println("call1.getResult: " + (String)call1.getResult());
            } catch (RPCException e) {
                System.out.println("error: " + e.toString());
            }    
            
            System.out.println("sort: {2,8,0}");
            List<Integer> list = new ArrayList<Integer>();
            list.add(2);
            list.add(8);
            list.add(0);
            // Both sort calls are in flight at once; holder2 is read first, so holder1's reply is
            // read only after that.
            CallHolder holder1 = client.call("sort", list );
            
            System.out.println("sort2: {7,5,3}");
            List<Integer> list2 = new ArrayList<Integer>();
            list2.add(7);
            list2.add(5);
            list2.add(3);
            
            CallHolder holder2 = client.call("sort", list2);
            try {
                // getResultParams returns Object, and the cast matches the type that
                // Qsort_sort_response.getResultParams returns.
                List<Integer> sorted2= ((Qsort_sort_result_params) holder2.getResultParams()).getoutdata();
                System.out.println("sorted 2:" + sorted2.toString());
            } catch (RPCException e) {
                System.out.println("error: " + e.toString());
            }
            
            try {
                List<Integer> sorted1= ((Qsort_sort_result_params) holder1.getResultParams()).getoutdata();
                System.out.println("sorted 1:" + sorted1.toString() );
            } catch (RPCException e) {
                System.out.println("error: " + e.toString());
            }
            
            
        } catch(RPCException e){
            e.printStackTrace();
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch(RPCException e) {
                    e.printStackTrace();
                }
            }
        }
        
    }

}
