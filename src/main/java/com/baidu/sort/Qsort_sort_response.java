/*
 * Holds the reply to Qsort.sort, whose data lives only in a Qsort_sort_result_params object, so
 * hasResult reports false and the plain-result accessors throw UnsupportedOperationException.
 * setResultParams casts its argument, so any other type fails with ClassCastException, and it
 * marks bit 2 of _flag. The private constructor serves reflective creation by CallHolder.
 */
package com.baidu.sort;

import com.baidu.ubrpc.ResponseBean;

/**
 * RPCClient的method.sort （client.sort(msg)）方法的响应数据封装
 *
 */
public  class Qsort_sort_response  extends ResponseBean {
    private  Qsort_sort_result_params resultParams;
    public boolean hasResult(){
        return false;
    }
    public  Object getResult(){
        throw new UnsupportedOperationException();
    }
    public  void setResult(Object aresult){
        throw new UnsupportedOperationException();
    }
    public  Class< ?> getResultType(){
        throw new UnsupportedOperationException();
    }
    public  boolean hasResultParams(){
        return true;
    }
    public  Qsort_sort_result_params getResultParams(){ return resultParams; } 
    public  void setResultParams(Object aresultParams){
        _flag[0]|=2;
        resultParams= (Qsort_sort_result_params)aresultParams; 
    }
    public  Class< ?> getResultParamsType(){ return Qsort_sort_result_params.class;}
    char[] _flag = new char[1];
    public Qsort_sort_response(Qsort_sort_result_params resultParams){
        this.resultParams=resultParams;
    }
    private Qsort_sort_response(){
    }
}
