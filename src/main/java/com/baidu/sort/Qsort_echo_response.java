/*
 * Holds the reply to Qsort.echo, a single String result with no result params, so each
 * result-params accessor throws UnsupportedOperationException. setResult marks bit 1 of _flag,
 * which the public constructor leaves clear. The private no-argument constructor lets CallHolder
 * build an empty instance by reflection and fill it later.
 */
package com.baidu.sort;

import com.baidu.ubrpc.ResponseBean;

/**
 * RPCClient的method.echo （client.echo(msg)）方法的响应数据封装
 *
 */
public  class Qsort_echo_response  extends ResponseBean {
    private String result;
    public boolean hasResult(){
        return true;
    }
    public  String getResult(){ return result; } 
    public  void setResult(Object aresult){
        _flag[0]|=1;
        result= (String)aresult; 
    }
    public  Class< ?> getResultType(){ return String.class;}
    public  boolean hasResultParams(){
        return false;
    }
    public  Object getResultParams(){
        throw new UnsupportedOperationException();
    }
    public  void setResultParams(Object aresultParams){
        throw new UnsupportedOperationException();
    }
    public  Class< ?> getResultParamsType(){
        throw new UnsupportedOperationException();
    }
    char[] _flag = new char[1];
    public Qsort_echo_response(String result){
        this.result=result;
    }
    private Qsort_echo_response(){
    }
}
