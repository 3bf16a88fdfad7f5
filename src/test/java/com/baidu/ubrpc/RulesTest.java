/*
 * Checks the pieces the clients rest on, first as plain unit tests and then against scripted
 * peers. answer starts a thread that accepts one connection and reads each request through
 * CompackProtocol. It hands each request's call id to the next Answer, which writes whatever
 * replies the test needs, then blocks until the client closes. Against these peers, the blocking
 * proxy and the nonblocking client are checked for how they match replies to calls by id.
 */
package com.baidu.ubrpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.baidu.sort.Qsort;
import com.baidu.sort.QsortServer;
import com.baidu.sort.Qsort_sort_result_params;
import com.baidu.ubrpc.protocol.CompackProtocol;
import com.baidu.ubrpc.protocol.MsgResponse;
import com.baidu.ubrpc.protocol.NSHead;
import com.baidu.ubrpc.protocol.SeqIdGenerator;
import com.baidu.ubrpc.transport.SocketTransport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The rules the clients rest on: address lists, byte order, the nshead layout, full reads, holders
 * without a result, reading and matching replies to calls, and unique call ids.
 */
public class RulesTest {

    @Test
    public void parsesServerLists() throws RPCException {
        // Host names come back lower-cased, "A" as "a", and the space after the comma is dropped.
        InetSocketAddress[] addrs = Utils.parseSocketAddress("A:80, b:81");
        assertEquals(2, addrs.length);
        assertEquals("a", addrs[0].getHostString());
        assertEquals(80, addrs[0].getPort());
        assertEquals("b", addrs[1].getHostString());
        assertEquals(81, addrs[1].getPort());
        // "host80" has no colon and "a:1:2" has two; each must fail with the input quoted in the
        // message.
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
        // With true, the most significant byte goes first; buf[0] staying 0 shows the offset of 1
        // is honoured.
        Utils.putInt(0x01020304, buf, 1, true);
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 4 }, buf);
        assertEquals(0x01020304, Utils.getInt(buf, 1, true));
        // With false, the order reverses: 0xfb709394 is written as 94 93 70 fb.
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
        // body_len 300 is 0x12c, so offsets 32 to 35 hold 2c 01 00 00; log_id 7 sits at 4 to 7 and
        // the magic number at 24 to 27.
        assertArrayEquals(new byte[] { 0x2c, 1, 0, 0 }, Arrays.copyOfRange(bytes, 32, 36));
        NSHead back = NSHead.fromBytes(bytes);
        assertEquals(7, back.getLogId());
        assertEquals(300, back.getBodyLen());
        // A round trip also keeps the zero id, version, provider and reserved fields byte for
        // byte.
        assertArrayEquals(bytes, back.toBytes());
    }

    @Test
    public void readFullFailsOnAShortStream() throws IOException {
        ServerSocket ss = new ServerSocket(0);
        SocketTransport trans = new SocketTransport("127.0.0.1", ss.getLocalPort());
        trans.open();
        Socket peer = ss.accept();
        // The peer sends 3 bytes and closes; readFull, asked for 10, must throw rather than return
        // a partial buffer.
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
            // sort returns only result_params, so getResult is refused; echo returns only a
            // result, so getResultParams is refused.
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

    /**
     * Writes one response whose single content entry carries the given id and result, in UTF-8.
     */
    private static void reply(CompackProtocol proto, long id, String result) throws RPCException {
        MsgResponse.Content content = new MsgResponse.Content();
        content.setId(id);
        content.setResult(result);
        MsgResponse response = new MsgResponse();
        response.setContent(new MsgResponse.Content[] { content });
        proto.writeMessageBegin(response, "UTF-8");
        proto.writeMessageEnd();
    }

    /** What a peer sends back to one request, given the request's id. */
    interface Answer {
        void to(CompackProtocol proto, long id) throws Exception;
    }

    /** Takes one connection and answers its requests in turn, then waits for the client to close. */
    private static void answer(final ServerSocket ss, final Answer... answers) {
        new Thread(() -> {
            try (Socket s = ss.accept()) {
                SocketTransport trans = new SocketTransport(s);
                trans.open();
                CompackProtocol proto = new CompackProtocol(trans);
                for (Answer a : answers) {
                    // The request is parsed with the response type, and only the id of its first
                    // content entry is used.
                    a.to(proto, ((MsgResponse) proto.readMessageBegin("UTF-8")).getContent()[0].getId());
                }
                // Blocks until the client closes, so the peer's socket stays open while the test
                // still uses it.
                trans.read();
            } catch (Exception e) {
                // A failure here is only printed; the test thread sees it as a client error or as
                // the test's timeout.
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * A response with no content set, so it carries no id to match to a call.
     */
    private static final Answer NO_CONTENT = (proto, id) -> {
        proto.writeMessageBegin(new MsgResponse(), "UTF-8");
        proto.writeMessageEnd();
    };

    @Test(timeout = 10000)
    public void blockingClientSkipsRepliesToOtherCalls() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        // The first request gets a reply for id+1 before its own, and the blocking proxy must skip
        // it and return "fresh". The second request gets NO_CONTENT, which must surface as an
        // error.
        answer(ss, (proto, id) -> {
            reply(proto, id + 1, "stale");
            reply(proto, id, "fresh");
        }, NO_CONTENT);
        Qsort proxy = RPCClient.Manager.getServiceProxy(Qsort.class,
                new CompackProtocol(new SocketTransport("127.0.0.1", ss.getLocalPort())), "Qsort");
        assertEquals("fresh", proxy.echo("x").getResult());
        try {
            proxy.echo("y");
            fail("reply without content taken");
        } catch (RPCException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no content"));
        }
        RPCClient.Manager.close(proxy);
        ss.close();
    }

    @Test(timeout = 10000)
    public void nonblockingClientOutlivesAReplyWithoutContent() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        // The first call's reply has no content. The nonblocking client must keep reading and
        // still hand the second call its "after" result within 5000.
        answer(ss, NO_CONTENT, (proto, id) -> reply(proto, id, "after"));
        RPCNonblockClient client = new RPCNonblockClient(Qsort.class,
                new CompackProtocol(new SocketTransport("127.0.0.1", ss.getLocalPort())), "Qsort");
        client.call("echo", "x");
        assertEquals("after", client.call("echo", "y").getResult(5000));
        client.close();
        ss.close();
    }

    @Test
    public void everyContentEntryIsReadAsItsOwnType() {
        // With the Deserializer registered, the second content entry must yield its own outdata
        // [2, 3]. An empty content array gives length 0, not null.
        Gson gson = new GsonBuilder().registerTypeAdapter(MsgResponse.class, new MsgResponse.Deserializer()).create();
        MsgResponse two = gson.fromJson("{\"content\":[{\"id\":1,\"result\":{\"outdata\":[1]}},"
                + "{\"id\":2,\"result\":{\"outdata\":[2,3]}}]}", MsgResponse.class);
        assertEquals(Arrays.asList(2, 3), two.getContent()[1].getResult(Qsort_sort_result_params.class).getoutdata());
        assertEquals(0, gson.fromJson("{\"content\":[]}", MsgResponse.class).getContent().length);
    }

    @Test
    public void idsStayUniqueAcrossThreads() throws Exception {
        final Set<Long> ids = Collections.synchronizedSet(new HashSet<Long>());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Four threads each ask the shared generator for 100000 ids; a set of 400000 means no
            // id repeated.
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 100000; i++) {
                    ids.add(SeqIdGenerator.getGenerator().next());
                }
            });
            threads[t].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        assertEquals(4 * 100000, ids.size());
    }
}
