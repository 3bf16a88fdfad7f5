/*
 * STAND-IN for the remote Qsort service, which can't be had here (see README, "stubs/").
 * It speaks the same nshead + mcpack framing over TCP, really echoes and really sorts, so the
 * example programs and the tests have a server to talk to. Bodies are read and written as UTF-8.
 */
package com.baidu.sort;

import com.baidu.mcpack.Mcpack;
import com.baidu.mcpack.McpackException;
import com.baidu.ubrpc.Configuration;
import com.baidu.ubrpc.RPCApplicationException;
import com.baidu.ubrpc.Utils;
import com.baidu.ubrpc.protocol.NSHead;
import com.baidu.ubrpc.transport.SocketTransport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QsortServer {
    private static Log LOG = LogFactory.getLog(QsortServer.class);
    private final ServerSocket serverSocket;
    private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());
    private final Mcpack mcpack = new Mcpack();
    private Thread acceptor = null;

    /**
     * Binds to loopback; port 0 picks a free port, read back with getPort().
     */
    public QsortServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Accepts connections on a background thread.
     */
    public void start() {
        acceptor = new Thread(this::serve, "qsort-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Stops listening and drops every open connection. The listening socket is only released
     * once the thread blocked in accept has left it, so this waits for that thread.
     */
    public void close() throws IOException, InterruptedException {
        serverSocket.close();
        if (acceptor != null) {
            acceptor.join();
        }
        synchronized (connections) {
            for (Socket s : connections) {
                s.close();
            }
        }
    }

    /**
     * Accepts until closed, a thread a connection.
     */
    public void serve() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                connections.add(s);
                Thread handler = new Thread(() -> handle(s), "qsort-conn");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                LOG.debug("accept stopped: " + e.getMessage());
            }
        }
    }

    /**
     * Answers requests in order until the client closes the connection.
     */
    private void handle(Socket s) {
        try {
            SocketTransport trans = new SocketTransport(s);
            trans.open();
            byte[] headBuf = new byte[NSHead.HEAD_LEN];
            while (true) {
                trans.readFull(headBuf, 0, headBuf.length);
                NSHead head = NSHead.fromBytes(headBuf);
                byte[] body = new byte[head.getBodyLen()];
                trans.readFull(body, 0, body.length);
                JsonObject request = mcpack.toJsonElement("UTF-8", body).getAsJsonObject();
                JsonArray replies = new JsonArray();
                for (JsonElement call : request.getAsJsonArray("content")) {
                    replies.add(answer(call.getAsJsonObject()));
                }
                JsonObject response = new JsonObject();
                response.add("content", replies);
                byte[] replyBody = mcpack.toMcpack("UTF-8", response);
                NSHead replyHead = new NSHead();
                replyHead.setLogId(head.getLogId());
                replyHead.setBodyLen(replyBody.length);
                trans.write(replyHead.toBytes());
                trans.write(replyBody);
                trans.flush();
            }
        } catch (IOException | McpackException | RuntimeException e) {
            LOG.debug("connection ended: " + e);
        } finally {
            connections.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                LOG.debug(e.getMessage());
            }
        }
    }

    private static JsonObject answer(JsonObject call) {
        JsonObject reply = new JsonObject();
        reply.add("id", call.get("id"));
        JsonElement p = call.get("params");
        JsonObject params = p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
        String service = text(call, "service_name");
        String method = text(call, "method");
        if (!"Qsort".equals(service)) {
            return error(reply, RPCApplicationException.SERVICE_NOT_FOUND, "service not found: " + service);
        }
        if ("echo".equals(method)) {
            if (text(params, "str") == null) {
                return error(reply, RPCApplicationException.INVALID_PARAMS, "echo needs params.str, a string");
            }
            reply.add("result", params.get("str"));
        } else if ("sort".equals(method)) {
            JsonElement indata = params.get("indata");
            if (indata == null || !indata.isJsonArray()) {
                return error(reply, RPCApplicationException.INVALID_PARAMS, "sort needs params.indata, a list of numbers");
            }
            List<JsonElement> numbers = new ArrayList<JsonElement>();
            for (JsonElement e : indata.getAsJsonArray()) {
                if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
                    return error(reply, RPCApplicationException.INVALID_PARAMS, "sort: not a number: " + e);
                }
                numbers.add(e);
            }
            Collections.sort(numbers, Comparator.comparing(JsonElement::getAsBigDecimal));
            JsonArray outdata = new JsonArray();
            for (JsonElement e : numbers) {
                outdata.add(e);
            }
            JsonObject resultParams = new JsonObject();
            resultParams.add("outdata", outdata);
            reply.add("result_params", resultParams);
        } else {
            return error(reply, RPCApplicationException.METHOD_NOT_FOUND, "method not found: " + method);
        }
        return reply;
    }

    /**
     * The string under key, or null when it is missing or not a string.
     */
    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
    }

    private static JsonObject error(JsonObject reply, int code, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        reply.add("error", err);
        return reply;
    }

    /**
     * Port from the first argument, else from the first Qsort.rpc.service.servers entry.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Utils.parseSocketAddress(Configuration.Factory.getConf()
                        .getServiceProperty("Qsort", "rpc.service.servers"))[0].getPort();
        QsortServer server = new QsortServer(port);
        System.out.println("Qsort stand-in listening on 127.0.0.1:" + server.getPort());
        server.serve();
    }
}
