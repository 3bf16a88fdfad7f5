package com.baidu.sort;

import com.baidu.ubrpc.RPCException;
import com.baidu.ubrpc.RPCService;
import com.baidu.ubrpc.reflect.ParamName;

import java.util.List;

/**
 * Qsort is a Remote Procedure Call Service for sort data, echoing string back
 * to client etc
 */
public interface Qsort extends RPCService {
    /**
     * sort is used to sort a list of integer.
     * @param indata unsorted data
     */
    Qsort_sort_response sort(@ParamName("indata") List<Integer> indata) throws RPCException;
 
    /**
     * echo just return a string to client
     * @param str string
     */
    Qsort_echo_response echo(@ParamName("str") String str) throws RPCException;
   
}
