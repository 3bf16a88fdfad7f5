package com.baidu.ubrpc;

import com.baidu.ubrpc.protocol.CompackProtocol;
import com.baidu.ubrpc.protocol.MsgRequest;
import com.baidu.ubrpc.protocol.MsgResponse;
import com.baidu.ubrpc.protocol.Protocol;
import com.baidu.ubrpc.protocol.SeqIdGenerator;
import com.baidu.ubrpc.reflect.ParamName;
import com.baidu.ubrpc.transport.SocketTransport;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * nonblokc client<br>
 * for sync call, threads may block while invoking call, though different calls
 * from this client share same connection, the threads may block on a waiting
 * lookup table of different calls, wait for its own response. whenever the
 * responses on the way to client, the thread will know whether the response is
 * for it.<p>
 * <p>
 * Note: all the calls from this client will use an unique connection to the
 * server
 * <p>
 */
public class RPCNonblockClient {
    private Log LOG = LogFactory.getLog(RPCNonblockClient.class);
    private Class<? extends RPCService> serviceClass=null;
    private Protocol protocol = null;
    private String serviceName = null;
    private Configuration conf = Configuration.Factory.getConf();
    private int logId;
    private String charset = null;
    /**
     * Maps a call id to its pending holder. Hashtable is synchronized, so calling threads and the
     * receiver thread can use it concurrently.
     */
    private Hashtable<Long, CallHolder> callWaitList = new Hashtable<Long, CallHolder>();
    private ResultReceiverThread resultReceiverThread = null;

    /**
     * constructor <br>
     * for sync call, threads may block while invoking call, though different
     * calls from this client share same connection, the threads may block on a
     * waiting lookup table of different calls, wait for its own response.
     * whenever the responses on the way to client, the thread will know whether
     * the response is for it.<p>
     * 
     * @param proto
     *        ,the Protocol need be set to be nonblocked
     * @param serviceName
     *        the name of this client's service
     * @throws RPCException
     */
    public RPCNonblockClient(Class<? extends RPCService> serviceClass,Protocol proto, String serviceName)throws RPCException {
        // The transport is opened before init() starts the receiver thread, so the first read hits
        // an open connection. A missing configuration throws a RuntimeException.
        this.serviceClass = serviceClass;
        protocol = proto;
        this.serviceName = serviceName;
        checkConf();
        try {
            proto.getTransport().open();
        } catch (IOException e) {
            throw new RPCException(e);
        }
        init();
    }

    /**
     * constructor <br>
     * for sync call, threads may block while invoking call, though different
     * calls from this client share same connection, the threads may block on a
     * waiting lookup table of different calls, wait for its own response.
     * whenever the responses on the way to client, the thread will know whether
     * the response is for it.<p>
     * 
     * @param serviceClass,the proxy class of the service interface
     * @param selector the specified selector, null for default
     * @throws RPCException
     */
    public RPCNonblockClient(Class<? extends RPCService> serviceClass, ServerSelector selector) throws RPCException {
        this.serviceClass = serviceClass;
        ServerSelector servSelec = selector;
        if (selector == null) {
            LOG.debug("use DefaultServerSelector");
            servSelec = new DefaultServerSelector();// use default selector;
        }
        serviceName = serviceClass.getSimpleName();
        checkConf();
        // An unconfigured connect timeout defaults to 20.
        int connTimeout = conf.getServicePropertyInt(serviceName, "rpc.DefaultConnectTimeOut", 20);
        Socket soc;
        InetSocketAddress[] addrs = Utils.parseSocketAddress(conf.getServiceProperty(serviceName,
                "rpc.service.servers"));
        soc = servSelec.selectServer(addrs, connTimeout);
        if (soc == null) {
            throw new RPCException("connection failed!");
        }
        SocketTransport trans = new SocketTransport(soc);
        try {
            // The transport must be open before init() starts reading from it.
            trans.open();
            protocol = new CompackProtocol(trans);
            init();
        } catch (IOException e) {
            throw new RPCException(e);
        }

    }

    /**
     * Starts a fresh receiver thread on each call; reconnect() calls it again after interrupting
     * the old thread. The thread is a daemon, so it never keeps the JVM alive.
     */
    private void init() {
        charset = conf.getServiceProperty(this.serviceName, "rpc.service.charset", "UTF-8");

        resultReceiverThread = new ResultReceiverThread();
        resultReceiverThread.setDaemon(true);
        LOG.debug("starting resultReceiverThread...");
        resultReceiverThread.start();
        LOG.debug("resultReceiverThread started");
    }

    private void checkConf() {

        if (!conf.contains(serviceName, "rpc.service.name")) {
            LOG.fatal("conf has no service: " + serviceName);
            throw new RuntimeException("conf has no service: " + serviceName);
        }
        if (!conf.contains(serviceName, "rpc.service.charset")) {
            LOG.warn(serviceName + " <rpc.service.charset> not set, use "
                    + "UTF-8 as default");
        }
        if (!conf.contains(serviceName, "rpc.service.servers")) {
            LOG.fatal("conf" + serviceName + "<rpc.service.servers> not set");
            throw new RuntimeException(serviceName + "<rpc.service.servers> not set");
        }
    }

    /**
     * ResultReceiverThread will read the responses,
     * and update the correspond call's statement.
     *
     */
    class ResultReceiverThread extends Thread{

        @Override
        public void run() {
            MsgResponse response = null;
            // Each pass reads one response; the loop ends once the thread is interrupted.
            while (!this.isInterrupted()) {
                try {
                    LOG.debug("read response ...");
                    response = receiveResponse();
                    // A reply without content matches no call; it is dropped like an unknown one.
                    if (response.getContent() == null || response.getContent().length == 0) {
                        LOG.error("receive response without content:" + response.toString());
                        continue;
                    }
                    // parse id
                    long callId = response.getContent()[0].getId();
                    // Removing the entry resolves each id once. Ids with no waiting holder are
                    // logged and dropped.
                    CallHolder holder = callWaitList.remove(callId);
                    if (holder == null) { // cannot find the corresponding call
                        LOG.error("receive unknown response:" + response.toString());
                        continue;
                    }

                    // On error the holder gets the code and message, ERROR state, and null result
                    // fields.
                    if (response.isError()) { // if return an error
                        RPCError err = new RPCError();
                        err.setError_code(response.getContent()[0].getError().getCode());
                        err.setError_message(response.getContent()[0].getError().getMessage());
                        holder.setError(err);
                        holder.setState(CallHolder.State.ERROR);
                        if (holder.hasResult()) {
                            holder.setResult(null);
                        }
                        if (holder.hasResultParams()) {
                            holder.setResultParams(null);
                        }
                        continue;
                    }
                    // none error
                    if (holder.hasResult()) { // expects a return value
                        holder.setResult(response.getContent()[0].getResult(holder.getResultType()));
                    }
                    if (holder.hasResultParams()) {
                        holder.setResultParams(response.getContent()[0].getResult_params(holder.getResultParamsType()));
                    }
                    // SUCCESS only once every expected part is stored, so a waiter never reads a
                    // missing one.
                    if (holder.hasResult() || holder.hasResultParams()) {
                        holder.setState(CallHolder.State.SUCCESS);
                    }
                } catch (RPCException e) {
                    // A read failure after interruption is expected, since close() interrupts this
                    // thread first. Any other failure closes the whole client.
                    if (!this.isInterrupted()) {
                        String str = "";
                        for (StackTraceElement el : e.getStackTrace()) {
                            str += el + "\n";
                        }
                        LOG.fatal("ResultReceiverThread error: " + e.getMessage() + "\n" + str + "\n closing client");
                        try {
                            // close() interrupts this same thread, which ends the loop.
                            RPCNonblockClient.this.close();
                        } catch (RPCException e1) {
                            LOG.fatal(e1.getMessage());
                        }
                    }
                }
            }
        }

    }

    /**
     * call remote method
     * 
     * @param methodName Class Object with Class#getName()== methodName
     *        return a CallHolder instance, you may poll it state.
     *        <p>
     *        before the call return, the returned CallHolder's state is wait
     *        <p>
     *        if the service done, the the state will update to success
     *        <P>
     *        if exception occurred, the state will update to error
     * @param args
     *        the user's call parameters
     * @return a CallHolder instance as call handle
     */
    public CallHolder call(String methodName, Object... args) {
        // Never throws. An unknown method or a send failure comes back as a holder already in
        // ERROR state.
        LOG.trace("in call()");
        Method method = null;
        CallHolder call = null;

        // Overloads are not told apart: the last method with a matching name wins.
        for (Method m : serviceClass.getMethods()) {
            if (m.getName().equals(methodName)) {
                method = m;
            }
        }
        if(method==null){
            LOG.error("no such method:"+methodName);
            call = new CallHolder(this.serviceName);
            RPCError err = new RPCError();
            err.setError_code(RPCApplicationException.METHOD_NOT_FOUND);
            err.setError_message("no such method: "+methodName);
            call.setError(err);
            call.setState(CallHolder.State.ERROR);
            LOG.trace("leave call()");
            return call;
        }
        
        LOG.trace("call method:" + method.toString());
        try {
            // The holder carries the id so the receiver thread can find it in callWaitList.
            // Holding the table's lock from send to put keeps the receiver's remove of a fast
            // reply waiting until the holder is in the table.
            synchronized (callWaitList) {
                long callId = this.sendCall(method, args);
                call = new CallHolder(serviceName, callId, method, args);
                call.setState(CallHolder.State.WAIT);
                callWaitList.put(callId, call);
            }

            LOG.trace("leave call()");
            return call;
        } catch (RPCException e) {
            // This holder has no id and is never registered, so no response can change it.
            call = new CallHolder(serviceName);
            RPCError err = new RPCError();
            err.setError_message(e.toString());
            call.setError(err);
            call.setState(CallHolder.State.ERROR);
            LOG.error(e.toString());
            LOG.trace("leave call()");
            return call;
        }
        
    }

    private long sendCall(Method method, Object[] args) throws RPCException {
        LOG.trace("in sendCall()");
        if (method == null) {
            LOG.error("method is null");
            throw new RPCException("method is null");
        }
        MsgRequest request = new MsgRequest();
        // set logId
        request.setLogId(this.getLogId());
        // prepare header
        LOG.trace("prepare header...");
        MsgRequest.Header header = new MsgRequest.Header();
        header.setCharset(charset);
        header.setConnection(conf.getServiceProperty(serviceName, "rpc.DefaultConnectType").trim().equalsIgnoreCase("long"));
        request.setHeader(header);
        // prepare content
        LOG.trace("prepare content...");
        MsgRequest.Content[] content = new MsgRequest.Content[1];
        content[0] = new MsgRequest.Content();
        content[0].setService_name(serviceName);
        content[0].setMethod(method.getName());
        // generate corelate id
        content[0].setId(SeqIdGenerator.getGenerator().next());

        // add params
        // parse args:
        Map params = null;
        if (args != null) {
            params = new LinkedHashMap(args.length);
            Annotation[][] names = method.getParameterAnnotations();
            if(names==null){
                LOG.error("Method parameters parsing error");
                throw new RPCException("Method parameters parsing error");
            }
            for (int argIndex = 0; argIndex < args.length; argIndex++) {
                // every arg has exactly one annotation
                if (names[argIndex].length != 1) {
                    throw new RPCException("service method: " + method.getClass() + "#" + method.getName()
                            + "( ) defines incorrect Annotation @ParamName");
                }
                params.put(((ParamName) names[argIndex][0]).value(), args[argIndex]);
            }
        } else {
            params = new LinkedHashMap(0);
        }
        LOG.trace("pasred params:" + params.size() + " :" + params.toString());
        content[0].setParams(params);
        request.setContent(content);

        protocol.writeMessageBegin(request, this.charset);
        protocol.writeMessageEnd();
        LOG.debug("out sendCall()");
        return request.getContent()[0].getId();
    }

    /**
     * Blocks until a full response has been read from the shared connection.
     */
    private MsgResponse receiveResponse() throws RPCException {
        return (MsgResponse) protocol.readMessageBegin(charset);
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public int getLogId() {
        return logId;
    }

    /**
     * Interrupting first makes the receiver ignore the read failure caused by closing the
     * transport.
     */
    public void close() throws RPCException {
        resultReceiverThread.interrupt();
        try{
            
            protocol.getTransport().close();
            LOG.info("nonblock client closed");
        } catch (IOException e) {
            LOG.fatal("close socket failed: "+e.getMessage());
            throw new RPCException(e);
        }
    }
    
    /**
     * 重连服务端，出现失败可以尝试重连
     * @return true如果连接成功返回true,false失败返回false
     */
    public boolean reconnect(){
        // The old receiver is stopped before the transport closes so its read failure is ignored.
        // init() then starts a new receiver on the reopened transport.
        resultReceiverThread.interrupt();
        
        try {
            protocol.getTransport().close();
            protocol.getTransport().reOpen();
            this.init();
            return true;
        } catch (IOException e) {
            String str="";
            for(StackTraceElement el:e.getStackTrace()){
                str+=el+"\n";
            }
            LOG.error(e+"\n"+str);
            return false;
        }
    }
}
