/*
 * Turns calls on a user service interface into blocking request and response exchanges over one
 * protocol connection. Manager validates the service's configuration, builds or takes a Protocol,
 * opens its transport and wraps an RPCClient in a dynamic proxy whose handler forwards service
 * methods to call(). call() creates the method's return type as a ResponseBean. sendCall() then
 * writes a one-content request tagged with a sequence id, and receive() reads responses until one
 * carries that id and fills the bean from it. The log id, charset and closed flag belong to the
 * client and are shared by every call made through its proxy.
 */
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
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * your proxy invoke action initiator.
 */
public class RPCClient {
    private static Log LOG = LogFactory.getLog(RPCClient.class);
    private String serviceName = null;
    private Protocol protocol = null;
    
    /**
     * Fetched once per client; it supplies the charset here and the connect type on every request.
     */
    private Configuration conf = Configuration.Factory.getConf();
    
    /**
     * Copied into every outgoing request; it stays 0 unless setLogId is called.
     */
    private int logId;
    private String charset = null;
    /**
     * Set by close(); receive() starts no new read once it is true.
     */
    private boolean isClosed = false;
    
    
    /**
     * The fields are assigned before the null checks, and the static checkConf throws
     * RuntimeException rather than RPCException when the service name or server list is missing
     * from the configuration. The charset falls back to UTF-8 when rpc.service.charset is absent.
     */
    protected RPCClient(Protocol protocol, String service)throws RPCException{
        logId = 0;
        this.protocol = protocol;
        this.serviceName = service;
        if(protocol == null){
            throw new RPCException("protocol cannot be null!");
        }
        if(service == null){
            throw new RPCException("service cannot be null");
        }
        checkConf(this.conf,service);
        this.charset = conf.getServiceProperty(this.serviceName, "rpc.service.charset", "UTF-8");
    }
    private void checkConf(){
        if(!conf.contains(serviceName, "rpc.service.name")){
            LOG.fatal("conf has no service: "+serviceName);
            throw new RuntimeException("conf has no service: "+serviceName);
        }
        if(!conf.contains(serviceName, "rpc.service.charset")){
            LOG.warn(serviceName+" <rpc.service.charset> not set, use " +
                    "UTF-8 as default");
        }
        if(!conf.contains(serviceName, "rpc.service.servers")){
            LOG.fatal("conf" +serviceName
                    +"<rpc.service.servers> not set");
            throw new RuntimeException(serviceName
                    +"<rpc.service.servers> not set");
        }
    }
    
    // invoke method
    /**
     * client method call, invoke with N/IO(block)
     * @param method
     * @param args
     * @return
     * @throws RPCException
     */
    protected Object call(Method method, Object[] args) throws RPCException{
        //retClass  
        Class retClass = method.getReturnType();
        ResponseBean resBean = null;
        /**reflection magic*/
        try {
            // The declared return type of the service method is the response holder: it needs a
            // no-argument constructor, and setAccessible lets a non-public one be used. Reflection
            // failures listed here are rethrown as RPCException.
            Constructor constructor = retClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            //get instance of responseBean subclass
            resBean = (ResponseBean) constructor.newInstance();
        } catch (SecurityException e) {
            throw new RPCException(e);
        } catch (NoSuchMethodException e) {
            LOG.error("no such method: "+method.getName());
            throw new RPCException(e);
        } catch (IllegalArgumentException e) {
            LOG.error(e.toString());
            throw new RPCException(e);
        } catch (InstantiationException e) {
            throw new RPCException(e);
        } catch (IllegalAccessException e) {
            throw new RPCException(e);
        } catch (InvocationTargetException e) {
            throw new RPCException(e);
        }
        // The request is written before the read starts, and the generated id ties the two
        // together. The bean is filled in place, and that same instance becomes the proxied
        // method's return value.
        long reqID = sendCall(method, args);
        receive(resBean,reqID);
        return resBean;
    }
    
    /**
     * Builds a request with exactly one content entry, which is why receive() also reads only
     * content[0] of the response.
     */
    private long sendCall(Method method, Object[] args) throws RPCException {
        MsgRequest request = new MsgRequest();
        //set logId
        request.setLogId(this.getLogId());
        //prepare header
        MsgRequest.Header header = new MsgRequest.Header();
        header.setCharset(charset);
        // The connection flag is true only when rpc.DefaultConnectType is "long", ignoring case
        // and surrounding spaces; any other value gives false.
        header.setConnection(conf.getServiceProperty(serviceName, "rpc.DefaultConnectType").trim().equalsIgnoreCase("long"));
        request.setHeader(header);
        //prepare content
        MsgRequest.Content[] content = new MsgRequest.Content[1];
        content[0] = new MsgRequest.Content();
        content[0].setService_name(serviceName);
        content[0].setMethod(method.getName());
        //generate corelate id
        content[0].setId(SeqIdGenerator.getGenerator().next());
        
        //add params
        // parse args:
        Map params = null;
        // Arguments are keyed by their @ParamName value, and LinkedHashMap keeps declaration
        // order. For example, foo(@ParamName("a") 1, @ParamName("b") 2) sends {a=1, b=2}. A
        // parameter with zero or several annotations aborts the call before anything is written. A
        // null args array, as passed for a method with no parameters, sends an empty map.
        if(args!=null){
            params = new LinkedHashMap(args.length);
            Annotation[][] names = method.getParameterAnnotations();
            for(int argIndex = 0;argIndex<args.length;argIndex++){
                //every arg has exactly one annotation
                if(names[argIndex].length!=1){
                    throw new RPCException("service method: "+method.getClass()+"#"+method.getName()+"( ) defines incorrect Annotation @ParamName");
                }
                params.put(((ParamName)names[argIndex][0]).value(), args[argIndex]);
            }
        }else{
            params = new LinkedHashMap(0);
        }
        content[0].setParams(params);
        request.setContent(content);
        
        // Begin and end must be written in this order to complete one message. The id returned is
        // the one generated above, not a new one.
        protocol.writeMessageBegin(request, this.charset);
        protocol.writeMessageEnd();
        LOG.debug("in sendCall() send success");
        return request.getContent()[0].getId();
    }
    /**
     * Loops over responses until content[0] has the requested id. Mismatches are logged and
     * dropped, since they are late replies to earlier calls that timed out on this connection. An
     * id of 0 accepts the first response read. A response with no content stops the loop with
     * RPCException.
     */
    private void receive(ResponseBean resBean, long id) throws RPCException{
        MsgResponse response = null;
        //only read if not close
        while(!isClosed){
            response = (MsgResponse)protocol.readMessageBegin(charset);
            if(response.getContent()==null||response.getContent().length==0){
                throw new RPCException("response has no content");
            }
            if(response.getContent()[0].getId()==id||id==0){
                break;
            }
            //打印日志, 长链接timeout任然返回后,响应匹配有误
            String err = "dirty response: response id["+response.getContent()[0].getId()+"]!= call id["+id+"] this may " +
                    "caused by previous call timeout, the defaultReadTimeout may " +
                    "needs increasing ";
            LOG.warn(err);
        }
        // A server-side error becomes an RPCException carrying the RPCError text, and the bean is
        // left unfilled.
        if(response.isError()){
            MsgResponse.Content content =response.getContent()[0];
            RPCError err = new RPCError(content.getError().getCode(),content.getError().getMessage());
            throw new RPCException(err.toString());
        }
        
        // Only the parts the bean says it has are decoded, each converted to the type the bean
        // names for it.
        if(resBean.hasResult()){
            LOG.trace("getResult:"+response.getContent()[0].getResult(resBean.getResultType()));
            resBean.setResult(response.getContent()[0].getResult(resBean.getResultType()));
        }
        if(resBean.hasResultParams()){
            LOG.trace("get result_params"+response.getContent()[0].getResult_params(resBean.getResultParamsType()));
            resBean.setResultParams(response.getContent()[0].getResult_params(resBean.getResultParamsType()));
        }
       
    }
    /**
     * 关闭连接
     */
    protected void close(){
        // The flag is set before the transport closes, so receive() begins no further read. An
        // IOException from closing is logged and rethrown unchecked.
        try {
            this.isClosed = true;
            protocol.getTransport().close();
        } catch (IOException e) {
            LOG.fatal("close client proxy error: "+e.getMessage());
            throw new RuntimeException(e);
        }
    }
    /**
     * 指定日志ID,logId不指定时,日志ID为0.
     * 指定后,每个请求的logId
     * 会带上用户指定的logId
     * @param logId 
     * ps：用于日志查询，默认为0
     */
    protected void setLogId(int logId){
        // Affects only requests built after this call; requests already sent keep their old id.
        this.logId=logId;
    }
    protected int getLogId(){
        return logId;
    }
    
    /**
     * A missing rpc.service.name or rpc.service.servers logs a fatal message and throws
     * RuntimeException. A missing charset only logs a warning, because the constructor defaults it
     * to UTF-8. Being static lets Manager validate before any client or connection exists.
     */
    private static void checkConf(Configuration conf, String serviceName) throws RPCException {
        
        if(!conf.contains(serviceName, "rpc.service.name")){
            LOG.fatal("conf has no service: "+serviceName);
            throw new RuntimeException("conf has no service: "+serviceName);
        }
        if(!conf.contains(serviceName, "rpc.service.charset")){
            LOG.warn(serviceName+" <rpc.service.charset> not set, use " +
                    "UTF-8 as default");
        }
        if(!conf.contains(serviceName, "rpc.service.servers")){
            LOG.fatal("conf" +serviceName
                    +"<rpc.service.servers> not set");
            throw new RuntimeException(serviceName
                    +"<rpc.service.servers> not set");
        }
    }
    /**
     * 重连服务端，出现失败可以尝试重连
     * @return true如果连接成功返回true,false失败返回false
     */
    protected boolean reconnect(){
        // Reopens the same transport in place, so the existing proxy and client stay usable after
        // a successful retry. Failure returns false and logs the stack trace instead of throwing.
        try {
            protocol.getTransport().reOpen();
            return true;
        } catch (IOException e) {
            String str="";
            for(StackTraceElement ex:e.getStackTrace()){
                str+="\n"+ex;
            }
            LOG.error(e.getMessage()+"\n"+str);
            return false;
        }
    }
    /**
     * Client Manager to create RPCService proxy 
     *
     */
    public static class Manager{
        /**
         * 获取service代理<br>
         * 热切换server的情况，获取失败可以尝试重连
         * @param serviceClass, 服务接口的class对象
         * @param proto，需要使用的传输协议
         * @param serviceName 定义服务名称
         * @return 返回指定服务的代理,对serviceClass实例对象进行代理
         */
        
        public static <T extends RPCService> T getServiceProxy(Class<T> serviceClass,
                Protocol proto, String serviceName)
                throws RPCException {

            // The name must equal the interface's simple name, so interface EchoService needs
            // "EchoService". That name also keys every configuration lookup.
            if (!serviceName.equals(serviceClass.getSimpleName())) {
                throw new RPCException("param serviceName is invalid");
            }

            // Checked before the transport opens, so a missing setting leaves no socket open.
            checkConf(Configuration.Factory.getConf(), serviceName);
            try {
                // The transport is opened here because the RPCClient constructor never opens it.
                proto.getTransport().open();
            } catch (IOException e) {
                throw new RPCException(e);
            }
            RPCClient client = new RPCClient(proto, serviceName);
            // The proxy routes every interface method to call(). The handler answers toString,
            // equals and hashCode itself, so those never become remote calls.
            return (T) Proxy.newProxyInstance(serviceClass.getClassLoader(),
                    new Class[] { serviceClass }, client.new RPCInvokeHandler());
        }

        /**
         * get a dynamic proxy instance of user provide service interface 
         * @param service, the service interface Class instance
         * @param selector, a Selector instance, if use conf , may use selector=null  
         * @return a dynamic proxy instance of user provide service interface
         * @throws RPCException
         */
        public static <T extends RPCService> T getServiceProxy(Class<T> service, ServerSelector selector) throws RPCException{
            
            // A null selector falls back to DefaultServerSelector. Servers come from
            // rpc.service.servers, for example "hosta:8080,hostb:8081". The connect timeout comes
            // from rpc.DefaultConnectTimeOut (default 20) and the read timeout from
            // rpc.DefaultReadTimeout (default 100); their units are those the selector and
            // transport use.
            ServerSelector servSelec = selector;
            if(selector==null){
                LOG.debug("use DefaultServerSelector");
                servSelec=new DefaultServerSelector();//use default selector;
            }
            InetSocketAddress[] addrs;
            Socket soc;
            Configuration conf = Configuration.Factory.getConf();
            String serviceName = service.getSimpleName();
            
            checkConf(conf, serviceName);
            addrs=Utils.parseSocketAddress(
                    conf.getServiceProperty(serviceName, "rpc.service.servers")
                    );
            int connTimeout = conf.getServicePropertyInt(serviceName, "rpc.DefaultConnectTimeOut", 20);
            soc = servSelec.selectServer(addrs, connTimeout);//connection Timeout
            // The selector returns null when it could connect to none of the listed servers.
            if(soc==null){
                throw new RPCException("connection failed");
            }
            SocketTransport trans = new SocketTransport(soc);
            int readTimeout = conf.getServicePropertyInt(serviceName, "rpc.DefaultReadTimeout", 100);

            trans.setTimeout(readTimeout);
            Protocol proto = new CompackProtocol(trans);
            // Delegates to the other overload, which checks the name and configuration again and
            // opens the transport.
            return Manager.getServiceProxy(service,proto,serviceName);
        }
        
        /**
         * 关闭代理服务,释放资源
         * @param proxy,代理服务
         */
        public static void close(RPCService proxy) {
            // A null proxy is ignored. Any other proxy must have come from Manager, because its
            // handler is cast to RPCInvokeHandler.
            if (proxy != null) {
                RPCClient.RPCInvokeHandler handler = 
                    (RPCClient.RPCInvokeHandler)Proxy.getInvocationHandler(proxy);
                handler.close();
            }
        }
        
        /**
         * 重连服务端，出现失败可以尝试重连
         * @param proxy,代理服务
         * @return true如果连接成功返回true,false失败返回false
         */
        public static boolean reconnect(RPCService proxy){
            // Retries the connection of the client behind this proxy; true means the transport
            // reopened.
            RPCClient.RPCInvokeHandler handler = (RPCClient.RPCInvokeHandler) 
            Proxy.getInvocationHandler(proxy);
            return handler.reconnect();
        }

        
        /**
         * 指定日志ID,logId不指定时,默认日志ID为0.
         * 指定后,每个请求的logId
         * 会带上用户指定的logId
         * @param proxy,代理服务
         * @param logId,日志ID
         */
        public static void setLogId(RPCService proxy, int logId) {
            // The log id applies to every later call made through this proxy.
            RPCClient.RPCInvokeHandler handler = 
                (RPCClient.RPCInvokeHandler)Proxy.getInvocationHandler(proxy);
            handler.setLogId(logId);
        }
        /**
         * 获取当前日志的Id
         * @param proxy,代理服务
         * @return 日志ID
         */
        public static int getLogId(RPCService proxy) {
            RPCClient.RPCInvokeHandler handler = 
                (RPCClient.RPCInvokeHandler)Proxy.getInvocationHandler(proxy);
            return handler.getLogId();
        }
    }
    
    /**
     * Being a non-static inner class, each handler is bound to the RPCClient that created it.
     * Manager's static helpers reach that client only through the handler.
     */
    class RPCInvokeHandler implements InvocationHandler{

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws RPCException {

            // equals compares proxy identity, so two proxies are equal only if they are the same
            // object. hashCode uses the identity hash, and any other Object method returns the
            // class name plus that hash in hex.
            if (method.getDeclaringClass() == Object.class) {
                if (method.getName().equals("equals")) {
                    return proxy == args[0];
                }
                if (method.getName().equals("hashCode")) {
                    return System.identityHashCode(proxy);
                }
                return proxy.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
            }
            // Each service method call is one blocking request and response on the shared
            // connection.
            return RPCClient.this.call(method, args);
        }
        
        public void close(){
            RPCClient.this.close();
        }
        public boolean reconnect(){
            return RPCClient.this.reconnect();
        }
        public void setLogId(int logId) {
            RPCClient.this.setLogId(logId);
        }
        public int getLogId() {
            return RPCClient.this.getLogId();
        }
    }
}
