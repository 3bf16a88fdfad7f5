/*
 * Runs the main methods of the two example clients against one QsortServer, started for the whole
 * class on the port of Qsort's first configured server. What each program prints is captured and
 * checked for the lines that show its echo and sort results came back.
 */
package com.baidu.sort;

import static org.junit.Assert.assertTrue;

import com.baidu.ubrpc.Configuration;
import com.baidu.ubrpc.Utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example programs, run against the stand-in on the port in rpc.properties.
 */
public class QsortExamplesTest {
    private static QsortServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = Utils.parseSocketAddress(Configuration.Factory.getConf()
                .getServiceProperty("Qsort", "rpc.service.servers"))[0].getPort();
        server = new QsortServer(port);
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    private static String outputOf(Runnable main) {
        // System.out is swapped for a buffer and put back in finally, so output after this call is
        // not lost even if main throws.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            System.setOut(original);
        }
        return out.toString();
    }

    @Test
    public void blockingClientEchoesAndSorts() {
        String out = outputOf(() -> QsortClient.main(new String[0]));
        assertTrue(out, out.contains("recv: Hello Java2\n"));
        assertTrue(out, out.contains("sorted: [0, 2, 8]\n"));
    }

    @Test
    public void nonblockingClientReadsResultsInReverseOrder() {
        String out = outputOf(() -> QsortNonblockClient.main(new String[0]));
        // One expected string that spans two lines also checks order: call2's result must be
        // printed before call1's.
        assertTrue(out, out.contains("call2.getResult: 2nd call: Hello nonblock RPC\n"
                + "call1.getResult: 1st call: Hello nonblock RPC\n"));
        assertTrue(out, out.contains("sorted 2:[3, 5, 7]\nsorted 1:[0, 2, 8]\n"));
    }
}
