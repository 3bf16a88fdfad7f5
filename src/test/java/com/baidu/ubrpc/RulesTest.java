package com.baidu.ubrpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.sort.Qsort;
import com.baidu.sort.QsortServer;
import com.baidu.ubrpc.protocol.CompackProtocol;
import com.baidu.ubrpc.protocol.MsgResponse;
import com.baidu.ubrpc.protocol.NSHead;
import com.baidu.ubrpc.transport.SocketTransport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the jobs rest on: address lists, byte order, the nshead layout, full reads, holders
 * without a result, and matching replies to calls.
 */
public class RulesTest {

    @Test
    public void parsesServerLists() throws RPCException {
        InetSocketAddress[] addrs = Utils.parseSocketAddress("A:80, b:81");
        assertEquals(2, addrs.length);
        assertEquals("a", addrs[0].getHostString());
        assertEquals(80, addrs[0].getPort());
        assertEquals("b", addrs[1].getHostString());
        assertEquals(81, addrs[1].getPort());
        for (String bad : new String[] { "host80", "a:1:2" }) {
            try {
                Utils.parseSocketAddress(bad);
                fail("taken: " + bad);
            } catch (RPCException e) {
                assertTrue(e.getMessage().contains(bad));
            }
        }
    }

    @Test
    public void intsInBothByteOrders() {
        byte[] buf = new byte[5];
        Utils.putInt(0x01020304, buf, 1, true);
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 4 }, buf);
        assertEquals(0x01020304, Utils.getInt(buf, 1, true));
        Utils.putInt(0xfb709394, buf, 1, false);
        assertArrayEquals(new byte[] { 0, (byte) 0x94, (byte) 0x93, 0x70, (byte) 0xfb }, buf);
        assertEquals(0xfb709394, Utils.getInt(buf, 1, false));
    }

    @Test
    public void nsheadLayoutAndRoundTrip() {
        NSHead head = new NSHead();
        head.setLogId(7);
        head.setBodyLen(300);
        byte[] bytes = head.toBytes();
        assertEquals(36, bytes.length);
        assertArrayEquals(new byte[] { 7, 0, 0, 0 }, Arrays.copyOfRange(bytes, 4, 8));
        assertArrayEquals(new byte[] { (byte) 0x94, (byte) 0x93, 0x70, (byte) 0xfb }, Arrays.copyOfRange(bytes, 24, 28));
        assertArrayEquals(new byte[] { 0x2c, 1, 0, 0 }, Arrays.copyOfRange(bytes, 32, 36));
        NSHead back = NSHead.fromBytes(bytes);
        assertEquals(7, back.getLogId());
        assertEquals(300, back.getBodyLen());
        assertArrayEquals(bytes, back.toBytes());
    }

    @Test
    public void readFullFailsOnAShortStream() throws IOException {
        ServerSocket ss = new ServerSocket(0);
        SocketTransport trans = new SocketTransport("127.0.0.1", ss.getLocalPort());
        trans.open();
        Socket peer = ss.accept();
        peer.getOutputStream().write(new byte[] { 1, 2, 3 });
        peer.close();
        try {
            trans.readFull(new byte[10], 0, 10);
            fail("short read taken");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("but only got 3 bytes"));
        } finally {
            trans.close();
            ss.close();
        }
    }

    @Test
    public void holderRefusesWhatTheMethodDoesNotReturn() throws Exception {
        QsortServer server = new QsortServer(0);
        server.start();
        RPCNonblockClient client = new RPCNonblockClient(Qsort.class,
                new CompackProtocol(new SocketTransport("127.0.0.1", server.getPort())), "Qsort");
        try {
            client.call("sort", Arrays.asList(2, 1)).getResult();
            fail("sort has no result");
        } catch (RPCException e) {
            assertEquals("this method call has no return value", e.getMessage());
        }
        try {
            client.call("echo", "x").getResultParams();
            fail("echo has no result_params");
        } catch (RPCException e) {
            assertTrue(e.getMessage().contains("no result_params"));
        } finally {
            client.close();
            server.close();
        }
    }

    private static void reply(CompackProtocol proto, long id, String result) throws RPCException {
        MsgResponse.Content content = new MsgResponse.Content();
        content.setId(id);
        content.setResult(result);
        MsgResponse response = new MsgResponse();
        response.setContent(new MsgResponse.Content[] { content });
        proto.writeMessageBegin(response, "UTF-8");
        proto.writeMessageEnd();
    }

    @Test(timeout = 10000)
    public void blockingClientSkipsRepliesToOtherCalls() throws Exception {
        final ServerSocket ss = new ServerSocket(0);
        Thread peer = new Thread(() -> {
            try (Socket s = ss.accept()) {
                SocketTransport trans = new SocketTransport(s);
                trans.open();
                CompackProtocol proto = new CompackProtocol(trans);
                long id = ((MsgResponse) proto.readMessageBegin("UTF-8")).getContent()[0].getId();
                reply(proto, id + 1, "stale");
                reply(proto, id, "fresh");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        peer.start();
        Qsort proxy = RPCClient.Manager.getServiceProxy(Qsort.class,
                new CompackProtocol(new SocketTransport("127.0.0.1", ss.getLocalPort())), "Qsort");
        assertEquals("fresh", proxy.echo("x").getResult());
        RPCClient.Manager.close(proxy);
        ss.close();
    }
}
