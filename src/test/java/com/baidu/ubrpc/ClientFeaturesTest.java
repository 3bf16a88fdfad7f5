/*
 * Each test starts a QsortServer on a free port and points Qsort's rpc.service.servers at it, then
 * drives the blocking proxy from RPCClient.Manager or an RPCNonblockClient. With null for the
 * protocol, both clients build their connection from the one shared Configuration. setQsort writes
 * settings straight into that shared Properties object and records each key's first prior value in
 * saved. restore closes the server and writes those values back, so no test leaves its settings to
 * the next. Tests that need a peer that never answers use a bare ServerSocket.
 */
package com.baidu.ubrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.sort.Qsort;
import com.baidu.sort.QsortServer;
import com.baidu.sort.Qsort_sort_result_params;
import com.baidu.ubrpc.protocol.CompackProtocol;
import com.baidu.ubrpc.protocol.NSHead;
import com.baidu.ubrpc.transport.SocketTransport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Server errors, server choice, reconnecting, log ids, timeouts, caller-supplied protocols and
 * settings, each against the stand-in on a free port, or a bare socket where the server must
 * stay silent.
 */
public class ClientFeaturesTest {
    private QsortServer server;
    private int port;
    /**
     * Maps each key to its value before the test's first change; a null value means the key was
     * absent and must be removed again.
     */
    private final Map<String, String> saved = new HashMap<String, String>();

    /** A service with no settings at all. */
    interface Unconfigured extends RPCService {
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which getPort reads back, so no fixed port is
        // needed.
        server = new QsortServer(0);
        server.start();
        port = server.getPort();
        setQsort("rpc.service.servers", "127.0.0.1:" + port);
    }

    @After
    public void restore() throws Exception {
        server.close();
        // properties is package-private; this test sits in Configuration's package, so it reaches
        // the shared instance directly.
        Properties props = Configuration.Factory.getConf().properties;
        for (Map.Entry<String, String> e : saved.entrySet()) {
            if (e.getValue() == null) {
                props.remove(e.getKey());
            } else {
                props.setProperty(e.getKey(), e.getValue());
            }
        }
    }

    /** Changes one Qsort setting (null removes it) until the test ends. */
    private void setQsort(String key, String value) {
        Properties props = Configuration.Factory.getConf().properties;
        String k = "Qsort." + key;
        // containsKey is used, not get, because a saved null still marks the key as recorded. Only
        // the first prior value is kept, so setting a key twice still restores the original.
        if (!saved.containsKey(k)) {
            saved.put(k, props.getProperty(k));
        }
        if (value == null) {
            props.remove(k);
        } else {
            props.setProperty(k, value);
        }
    }

    /**
     * Binds a port and then releases it, so nothing listens there and a connect to it is expected
     * to be refused.
     */
    private static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    /**
     * Calls getResultParams when params is true, else getResult. Any returned value fails the
     * test, and an RPCException passes only if its message contains expected.
     */
    private static void assertFails(String expected, CallHolder holder, boolean params) {
        try {
            Object value = params ? holder.getResultParams() : holder.getResult();
            fail("expected an error, got " + value);
        } catch (RPCException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }

    @Test
    public void serverErrorsReachTheCaller() throws Exception {
        Qsort proxy = RPCClient.Manager.getServiceProxy(Qsort.class, null);
        try {
            // The proxy must turn the server's error reply into an RPCException whose message
            // carries the error code.
            proxy.sort(null);
            fail("no error");
        } catch (RPCException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("-32602"));
        } finally {
            RPCClient.Manager.close(proxy);
        }

        RPCNonblockClient client = new RPCNonblockClient(Qsort.class, null);
        try {
            assertFails("-32602", client.call("echo", 5), false);
            // The cast passes one null argument rather than a null varargs array. Echo with a
            // number and sort with null must both give the same code through the holder.
            assertFails("-32602", client.call("sort", (Object) null), true);
        } finally {
            client.close();
        }
    }

    @Test
    public void unknownMethodFailsWithoutSending() throws Exception {
        ServerSocket bare = new ServerSocket(0);
        // The constructor connects, and the backlog completes that connection before accept runs,
        // so accept then returns the client's socket.
        RPCNonblockClient client = new RPCNonblockClient(Qsort.class,
                new CompackProtocol(new SocketTransport("127.0.0.1", bare.getLocalPort())), "Qsort");
        Socket accepted = bare.accept();
        assertFails("-32601", client.call("nosuch"), false);
        client.close();
        // read giving -1 once the client has closed shows that not a single byte was sent for the
        // refused call.
        assertEquals(-1, accepted.getInputStream().read());
        accepted.close();
        bare.close();
    }

    @Test
    public void choosesALiveServerOrFails() throws Exception {
        int dead = freePort();
        // The dead address comes first and a space follows the comma; the proxy must pass over the
        // dead server and reach the live one.
        setQsort("rpc.service.servers", "127.0.0.1:" + dead + ", 127.0.0.1:" + port);
        Qsort proxy = RPCClient.Manager.getServiceProxy(Qsort.class, null);
        assertEquals("up", proxy.echo("up").getResult());
        RPCClient.Manager.close(proxy);

        // With both addresses dead, both client kinds fail at construction with a message starting
        // "connection failed".
        setQsort("rpc.service.servers", "127.0.0.1:" + dead + ",127.0.0.1:" + freePort());
        try {
            RPCClient.Manager.getServiceProxy(Qsort.class, null);
            fail("connected to nothing");
        } catch (RPCException e) {
            assertTrue(e.getMessage().startsWith("connection failed"));
        }
        try {
            new RPCNonblockClient(Qsort.class, null);
            fail("connected to nothing");
        } catch (RPCException e) {
            assertTrue(e.getMessage().startsWith("connection failed"));
        }
    }

    @Test
    public void reconnectsAfterTheServerRestarts() throws Exception {
        Qsort proxy = RPCClient.Manager.getServiceProxy(Qsort.class, null);
        RPCNonblockClient client = new RPCNonblockClient(Qsort.class, null);
        // A new server on the same port leaves the clients' old connections broken. reconnect must
        // open new ones and return true; once the server is gone, it returns false.
        server.close();
        server = new QsortServer(port);
        server.start();

        assertTrue(RPCClient.Manager.reconnect(proxy));
        assertEquals("again", proxy.echo("again").getResult());
        assertTrue(client.reconnect());
        assertEquals("again", client.call("echo", "again").getResult());

        server.close();
        assertFalse(RPCClient.Manager.reconnect(proxy));
        assertFalse(client.reconnect());
        RPCClient.Manager.close(proxy);
        client.close();
    }

    @Test
    public void everyRequestCarriesTheLogId() throws Exception {
        // Synchronized, since the list is filled from transport writes on whichever thread makes
        // them.
        final List<Integer> logIds = Collections.synchronizedList(new ArrayList<Integer>());
        class Recording extends SocketTransport {
            Recording() {
                super("127.0.0.1", port);
            }

            @Override
            public void write(byte[] buf) throws IOException {
                // Only a write of exactly HEAD_LEN bytes is taken as a header, so requests are
                // counted only while the protocol writes the head in its own call.
                if (buf.length == NSHead.HEAD_LEN) {
                    logIds.add(NSHead.fromBytes(buf).getLogId());
                }
                super.write(buf);
            }
        }
        Qsort proxy = RPCClient.Manager.getServiceProxy(Qsort.class, new CompackProtocol(new Recording()), "Qsort");
        RPCClient.Manager.setLogId(proxy, 7);
        assertEquals(7, RPCClient.Manager.getLogId(proxy));
        // Object's own methods are answered by the proxy itself; nothing is sent for them
        assertTrue(proxy.equals(proxy));
        assertEquals(System.identityHashCode(proxy), proxy.hashCode());
        assertTrue(proxy.toString().contains("@"));
        proxy.echo("a");
        proxy.echo("b");
        RPCClient.Manager.close(proxy);

        RPCNonblockClient client = new RPCNonblockClient(Qsort.class, new CompackProtocol(new Recording()), "Qsort");
        client.setLogId(9);
        assertEquals(9, client.getLogId());
        client.call("echo", "c").getResult();
        client.close();
        // The list holds two echoes under log id 7 and one nonblocking call under 9; equals,
        // hashCode and toString added nothing.
        assertEquals(Arrays.asList(7, 7, 9), logIds);
    }

    /**
     * Points Qsort at a server that accepts and never answers, and checks that a blocking call
     * times out; returns that server.
     */
    private ServerSocket assertBlockingCallTimesOut() throws Exception {
        // The silent socket is never accepted, yet the backlog completes the TCP connection, so
        // the client connects and then gets no reply.
        ServerSocket silent = new ServerSocket(0);
        setQsort("rpc.service.servers", "127.0.0.1:" + silent.getLocalPort());
        Qsort proxy = RPCClient.Manager.getServiceProxy(Qsort.class, null);
        try {
            // The call must end in RPCTimeoutException, not in another RPCException and not in a
            // hang.
            proxy.echo("x");
            fail("no timeout");
        } catch (RPCTimeoutException e) {
            // expected
        } finally {
            RPCClient.Manager.close(proxy);
        }
        // Left open so the caller can point a nonblocking client at the same silent server.
        return silent;
    }

    @Test
    public void silentServerTimesOut() throws Exception {
        ServerSocket silent = assertBlockingCallTimesOut();
        RPCNonblockClient client = new RPCNonblockClient(Qsort.class, null);
        try {
            // The nonblocking holder reports the silence as an RPCException mentioning a wait
            // timeout, on both the result and the result_params path.
            assertFails("wait timeout", client.call("echo", "x"), false);
            assertFails("wait timeout", client.call("sort", Arrays.asList(2, 1)), true);
        } finally {
            client.close();
            silent.close();
        }
    }

    @Test(timeout = 30000)
    public void pollingWithShortWaitsGetsTheWholeResult() throws Exception {
        List<Integer> list = new ArrayList<Integer>();
        // 200000 numbers in descending order make a reply too large to arrive within one short
        // wait.
        for (int i = 200000; i > 0; i--) {
            list.add(i);
        }
        RPCNonblockClient client = new RPCNonblockClient(Qsort.class, null);
        CallHolder holder = client.call("sort", list);
        Object params = null;
        for (boolean waiting = true; waiting;) {
            try {
                // Each wait of 1 may time out with "wait timeout", and the loop then retries. The
                // final result must still be whole, so a timed-out wait may not drop bytes already
                // read. The 30000 ms test timeout bounds the loop.
                params = holder.getResultParams(1);
                waiting = false;
            } catch (RPCException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("wait timeout"));
            }
        }
        client.close();
        assertEquals(200000, ((Qsort_sort_result_params) params).getoutdata().size());
    }

    @Test
    public void callerSuppliedProtocolAndServiceName() throws Exception {
        // Here the caller supplies the protocol and transport and names the service explicitly.
        Qsort proxy = RPCClient.Manager.getServiceProxy(Qsort.class,
                new CompackProtocol(new SocketTransport("127.0.0.1", port)), "Qsort");
        Qsort_sort_result_params sorted = proxy.sort(Arrays.asList(3, 1, 2)).getResultParams();
        assertEquals(Arrays.asList(1, 2, 3), sorted.getoutdata());
        RPCClient.Manager.close(proxy);

        RPCNonblockClient client = new RPCNonblockClient(Qsort.class,
                new CompackProtocol(new SocketTransport("127.0.0.1", port)), "Qsort");
        assertEquals("nb", client.call("echo", "nb").getResult());
        client.close();

        try {
            // A name other than the interface's, here "Sort" for Qsort, is refused with this
            // message.
            RPCClient.Manager.getServiceProxy(Qsort.class,
                    new CompackProtocol(new SocketTransport("127.0.0.1", port)), "Sort");
            fail("wrong name taken");
        } catch (RPCException e) {
            assertEquals("param serviceName is invalid", e.getMessage());
        }
    }

    @Test(timeout = 10000)
    public void settingsComeFromTheFile() throws Exception {
        try {
            // Both client kinds refuse a service with no keys at all in the configuration, at
            // construction.
            RPCClient.Manager.getServiceProxy(Unconfigured.class, null);
            fail("unconfigured service taken");
        } catch (RuntimeException e) {
            assertEquals("conf has no service: Unconfigured", e.getMessage());
        }
        try {
            new RPCNonblockClient(Unconfigured.class, null);
            fail("unconfigured service taken");
        } catch (RuntimeException e) {
            assertEquals("conf has no service: Unconfigured", e.getMessage());
        }

        // With no charset set, text beyond ASCII, both accented and CJK, must still come back
        // unchanged.
        setQsort("rpc.service.charset", null);
        Qsort proxy = RPCClient.Manager.getServiceProxy(Qsort.class, null);
        assertEquals("h\u00e9llo \u4e16\u754c", proxy.echo("h\u00e9llo \u4e16\u754c").getResult());
        RPCClient.Manager.close(proxy);

        // a charset the body cannot be packed in fails the call at once, not by a timeout
        setQsort("rpc.service.charset", "no-such-charset");
        proxy = RPCClient.Manager.getServiceProxy(Qsort.class, null);
        try {
            proxy.echo("x");
            fail("unpacked request taken as sent");
        } catch (RPCException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no-such-charset"));
        } finally {
            RPCClient.Manager.close(proxy);
        }
        RPCNonblockClient client = new RPCNonblockClient(Qsort.class, null);
        assertFails("no-such-charset", client.call("echo", "x"), false);
        client.close();
        setQsort("rpc.service.charset", null);

        // no read timeout set: the 100 ms default, not a wait without end
        setQsort("rpc.DefaultReadTimeout", null);
        setQsort("rpc.DefaultConnectTimeOut", null);
        // The returned silent server is closed at once; only the timeout matters here.
        assertBlockingCallTimesOut().close();

        // Without a servers list, the proxy fails with a message naming the service and the key.
        setQsort("rpc.service.servers", null);
        try {
            RPCClient.Manager.getServiceProxy(Qsort.class, null);
            fail("no servers taken");
        } catch (RuntimeException e) {
            assertEquals("Qsort<rpc.service.servers> not set", e.getMessage());
        }
    }
}
