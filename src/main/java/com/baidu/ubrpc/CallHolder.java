/*
 * Tracks one outstanding nonblocking call. It owns a response bean built by reflection from the
 * called method's return type, and callers block in getResult or getResultParams until the
 * matching setter stores the reply and signals. Each AtomicBoolean is both the flag that says a
 * reply arrived and the monitor for its wait and notifyAll, so setters and getters synchronize on
 * the same object. The state given through setState decides whether a woken waiter returns, throws
 * the recorded RPCError, or reports a timeout.
 */
package com.baidu.ubrpc;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The holder for rpc call result, used in Nonblock client, user could call
 * getResult or getResultParams to fetch result or result_params.
 *
 */
public class CallHolder {
    private Log LOG = LogFactory.getLog(CallHolder.class);
    //WAIT: ubrpc call sent and wait for result
    //SUCCESS: ubrpc call success
    //ERROR: ubrpc call error, please call corresponding getError
    public static enum State {
        WAIT, SUCCESS , ERROR, NOT_INIT
    } 
    
    private State state = null;
    private long callId = 0;
    private String serviceName = null;
    /**
     * Set to true only inside setResult, under its own lock, and getResult waits on this object.
     */
    private AtomicBoolean isResultSet = new AtomicBoolean(false);
    private AtomicBoolean isResultParamsSet = new AtomicBoolean(false);
    private ResponseBean resBean = null;
    private RPCError error = null;
    
    protected CallHolder(String serviceName) {
        this.state = State.NOT_INIT;
        this.serviceName = serviceName;
    }
    
    /**
     * Builds the empty response bean that setResult and setResultParams fill later, using the
     * return type's no-argument constructor; setAccessible allows the private ones that the
     * response classes declare. For Qsort.echo the bean is a Qsort_echo_response. Each reflective
     * failure is rethrown as RPCException.
     */
    protected CallHolder(String serviceName, long callId, Method method, Object[] callArgs) throws RPCException {
        this.callId = callId;
        if (serviceName == null) {
            throw new RPCException("service name is null");
        } else {
            this.serviceName = serviceName;
        }
        

        try {
            Class<ResponseBean> retClass = (Class<ResponseBean>) method.getReturnType();
            Constructor<ResponseBean> c = retClass.getDeclaredConstructor();
            c.setAccessible(true);
            resBean = c.newInstance();
        } catch (InstantiationException e) {
            throw new RPCException(e);
        } catch (IllegalAccessException e) {
            throw new RPCException(e);
        } catch (SecurityException e) {
            throw new RPCException(e);
        } catch (NoSuchMethodException e) {
            throw new RPCException(e);
        } catch (IllegalArgumentException e) {
            throw new RPCException(e);
        } catch (InvocationTargetException e) {
            throw new RPCException(e);
        }

        
    }
    
    protected void setServiceName(String service) {
        this.serviceName = service;
    }
    
    protected void setCallID(long callId) {
        this.callId = callId;
    }
    
    protected void setState(State st) {
        state = st;
    }
    
    protected void setError(RPCError err) {
        this.error = err;
    }
    
    private RPCError getError() {
        return error;
    }
    

    /**
     * The value goes into the bean before the flag is raised, so a waiter that sees the flag finds
     * the result already in place.
     */
    protected void setResult(Object result){
        resBean.setResult(result);
        synchronized(isResultSet) {
            isResultSet.set(true);
            isResultSet.notifyAll();
        }
    }
    
    protected void setResultParams(Object resultParams) {
        resBean.setResultParams(resultParams);
        synchronized(isResultParamsSet) {
            isResultParamsSet.set(true);
            isResultParamsSet.notifyAll();
        }
        
    }
    
    /**
     * Reads rpc.DefaultReadTimeout for this service, 100 ms when unset, and waits at most that
     * long.
     */
    public Object getResult() throws  RPCException{
        if (serviceName == null) throw new RPCException("service name is null");
        int callTimeout = Configuration.Factory.getConf().getServicePropertyInt(
                serviceName, "rpc.DefaultReadTimeout", 100);
        return this.getResult(callTimeout);
    }
    
    /**
     * Checks for an error already recorded, then whether the response type has a result at all, so
     * a sort holder fails here without waiting. If the flag is already set, no wait happens.
     * Otherwise one wait of up to timeout ms follows: SUCCESS returns the result, ERROR throws the
     * stored error, and a still-unset flag with any other state throws a timeout. A timeout of 0
     * makes Object.wait block until notified.
     */
    public Object getResult(int timeout) throws RPCException{
        //timeout is passed by caller
        if (state == State.ERROR) {
            throw new RPCException(this.getError().toString());
        } 

        if (!this.hasResult()) {
            LOG.error("this method call hass no return value");
           throw new RPCException("this method call has no return value");
        }
        
        synchronized (isResultSet) {
            while (!isResultSet.get()){
                try {
                    // 某一个call通过notifyAll唤醒 ,但是isResultSet.get()没有把控住，
                    // 因此还有可能被其他线程抢走，因此这里利用while循环再次进行判断,
                    // 如果抢不到依然继续wait(timeout)
                    isResultSet.wait(timeout);
                    // If the flag was set while the state is not yet SUCCESS, neither throw fires,
                    // the loop ends and the stored value is returned after it.
                    if (state != State.SUCCESS){
                        if (state == State.ERROR) {
                            throw new RPCException(this.getError().toString());
                        } else if (!isResultSet.get()){
                            throw new RPCException("call getResult() wait timeout"); 
                        } 
                    } else {
                        return resBean.getResult();
                    }
                } catch (InterruptedException e) {
                    LOG.fatal("get call result interrupted:" + e.getMessage());
                    throw new RPCException(e);
                }
            }
        }
        return resBean.getResult();
    }
    
    
    /**
     * Uses the same timeout lookup as getResult, applied to the wait for result params.
     */
    public Object getResultParams() throws RPCException {

        int callTimeout = Configuration.Factory.getConf().getServicePropertyInt(
                serviceName, "rpc.DefaultReadTimeout", 100);
        
        return this.getResultParams(callTimeout);
    }
    
    /**
     * Follows the same sequence as getResult(int), using isResultParamsSet and the bean's result
     * params; an echo holder fails at the hasResultParams check.
     */
    public Object getResultParams(int timeout) throws RPCException{
        //timeout is passed by caller
        
        if (state == State.ERROR) {
            throw new RPCException(this.getError().toString());
        } 
        
        
        if (!this.hasResultParams()) {
            LOG.error("this method call hass no result_params ");
            throw new RPCException("this method call hass no result_params");
        }
        
        
        synchronized (isResultParamsSet) {
            while (!isResultParamsSet.get()){
                try {
                    isResultParamsSet.wait(timeout);
                    if (state != State.SUCCESS){
                        if (state == State.ERROR) {
                            throw new RPCException(this.getError().toString());
                        } else if (!isResultParamsSet.get()){
                            throw new RPCException("call getResultParams() wait timeout"); 
                        } 
                    } else {
                        return resBean.getResultParams();
                    }
                } catch (InterruptedException e) {
                    LOG.fatal("get call result interrupted:" + e.getMessage());
                    throw new RPCException(e);
                }
            }
        }
        
        return resBean.getResultParams();
    }
    
    /**
     * Delegates to the bean: for an echo bean hasResult is true and hasResultParams false, and a
     * sort bean is the reverse.
     */
    protected boolean hasResult() {
        return resBean.hasResult();
    }
        
    protected boolean hasResultParams() {
        return resBean.hasResultParams();
    }
    
    
    protected Class<?> getResultType() {
        return resBean.getResultType();
    }
    
    /**
     * For an echo bean this throws UnsupportedOperationException, as getResultType does for a sort
     * bean.
     */
    protected Class<?> getResultParamsType() {
        return resBean.getResultParamsType();
    }

}
