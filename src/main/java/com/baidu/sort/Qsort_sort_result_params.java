/*
 * Carries the list returned by sort, and bit 1 of _flag records whether setoutdata has been
 * called. The public constructor stores the list without setting that bit, so hasoutdata reports
 * false for such an object.
 */
package com.baidu.sort;

import java.util.List;

/**
 * Qsort service中 sort 方法的响应data的参数部分
 *
 */
public  class Qsort_sort_result_params {
    private List<Integer> outdata;
    public boolean hasoutdata(){
        return(_flag[0]&1)!=0;
    }
    /**
     * return sorted data
     */
    public  java.util.List<Integer> getoutdata(){ return outdata; } 
    public  void setoutdata(List<Integer> aoutdata){
        _flag[0]|=1;
        outdata= aoutdata; 
    }
    char[] _flag = new char[1];
    public Qsort_sort_result_params(List<Integer> outdata){
        this.outdata=outdata;
    }
    private Qsort_sort_result_params(){
    }
}
