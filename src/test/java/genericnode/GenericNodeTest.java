/*
 * Tests a key-value node by running it as its own JVM process and talking to it over line-based
 * TCP and UDP datagrams. start launches a node and blocks until its output shows the TCP server is
 * up on the given port. Every started process is recorded in nodes so stop kills them all after
 * each test. Client sends one line and reads one reply line, and assertReaches repeats a command
 * on one node while polling another until the change shows up. A ServerSocket and a DatagramSocket
 * stand in for a third peer to watch the two-phase commit a node sends when it copies a put.
 */
package genericnode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GenericNodeTest {

    // The node processes started by a test
    private final List<Process> nodes = new ArrayList<>();

    /**
     * Start a node as its own process, with the loopback broadcast, and wait until it serves
     *
     * @return The lines it printed by then
     */
    private List<String> start(int port) throws IOException {
        // Uses the runtime that runs the tests, with target/classes as classpath, so the node must
        // be compiled there first.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Discarding stderr means the node never blocks on a full error pipe that nobody reads;
        // stdout is read below.
        Process node = new ProcessBuilder(java, "-Dbroadcast=127.255.255.255", "-cp", "target/classes",
                "genericnode.GenericNode", "ts", String.valueOf(port))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Recorded before the output is read, so stop still kills the node when startup fails.
        nodes.add(node);
        BufferedReader buf = new BufferedReader(new InputStreamReader(node.getInputStream()));
        List<String> printed = new ArrayList<>();
        String str;
        while ((str = buf.readLine()) != null) {
            printed.add(str);
            if (printed.contains("TCP server is on, waiting for data from client......")
                    && printed.stream().anyMatch(line -> line.endsWith(":" + port))) {
                return printed;
            }
        }
        // readLine returns null only at end of stream, when the node has closed its output, so the
        // failure lists what it printed.
        throw new IOException("node ended after printing " + printed);
    }

    @AfterEach
    void stop() {
        // Runs after every test, including exitShutsTheNodeDown, where the process has already
        // ended and the kill has no effect.
        nodes.forEach(Process::destroyForcibly);
    }

    /**
     * A line-based TCP client of a node
     */
    private static class Client extends Socket {

        /**
         * Kept as a field so unknownCommandAndEmptyLine can read past the last reply.
         */
        private BufferedReader buf;

        Client(int port) throws IOException {
            super("127.0.0.1", port);
            // A node that never answers makes readLine throw SocketTimeoutException after 5
            // seconds, so no test hangs.
            setSoTimeout(5000);
            buf = new BufferedReader(new InputStreamReader(getInputStream()));
        }

        String send(String str) throws IOException {
            new PrintStream(getOutputStream()).println(str);
            return buf.readLine();
        }
    }

    /**
     * Send the command to one node until the other node answers the get as expected, for 20 seconds at most
     */
    private static void assertReaches(int from, String command, int to, String get, String expected) throws Exception {
        // Each round opens a fresh connection to each node, and the command is resent every round,
        // so it must be idempotent, as put and del are.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try (Client c = new Client(from)) {
                c.send(command);
            }
            // Gives replication a moment before the other node is asked.
            TimeUnit.MILLISECONDS.sleep(200);
            try (Client c = new Client(to)) {
                // A read timeout is not caught here, so it fails the test at once and is not
                // retried.
                if (expected.equals(c.send(get))) {
                    return;
                }
            }
        }
        // Reached only once the 20-second deadline has passed without the expected answer.
        fail(command + " on " + from + " never made " + to + " answer " + expected);
    }

    @Test
    void startsAndServesPutGetDelStoreToManyClients() throws Exception {
        List<String> printed = start(5101);
        String ip = InetAddress.getLocalHost().getHostAddress();
        // The node prints its local host address both alone and followed by its port.
        assertTrue(printed.contains(ip) && printed.contains(ip + ":5101"), printed.toString());
        // The idle connection is opened first and held, so the node must serve a second client
        // while another is open.
        try (Client idle = new Client(5101); Client c = new Client(5101)) {
            assertEquals("put key = k", c.send("put k v"));
            assertEquals("get key = k get val = v", c.send("get k"));
            assertEquals("get key = none get val = null", c.send("get none"));
            assertEquals("key:k-value:v,", c.send("store"));
            // The node found itself too: let its copy of the put to itself end before the del
            TimeUnit.SECONDS.sleep(1);
            assertEquals("delete key = k", c.send("del k"));
            assertEquals("get key = k get val = null", c.send("get k"));
        }
    }

    @Test
    void exitShutsTheNodeDown() throws Exception {
        start(5102);
        try (Client c = new Client(5102)) {
            assertEquals("Server Shutdown!", c.send("exit"));
        }
        assertTrue(nodes.get(0).waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, nodes.get(0).exitValue());
    }

    @Test
    void unknownCommandAndEmptyLine() throws Exception {
        start(5103);
        try (Client c = new Client(5103)) {
            assertEquals("wrong parameter!", c.send("frob k"));
            assertEquals("No input", c.send(""));
            // After "No input" the node closes the connection, so readLine sees end of stream and
            // not a timeout.
            assertNull(c.buf.readLine());
        }
    }

    @Test
    void twoPhaseCommitLocksAppliesAndUnlocks() throws Exception {
        start(5104);
        try (Client c = new Client(5104)) {
            // dput1 locks the key, so a second dput1 or ddel1 is refused until dputabort or dput2
            // releases it.
            assertEquals("OK", c.send("dput1 k v"));
            assertEquals("key= k is locked", c.send("dput1 k v"));
            assertEquals("key= k is locked", c.send("ddel1 k"));
            assertEquals("", c.send("dputabort k v"));
            assertEquals("OK", c.send("dput1 k v"));
            assertEquals("put key = k", c.send("dput2 k v"));
            assertEquals("get key = k get val = v", c.send("get k"));
            assertEquals("OK", c.send("ddel1 k"));
            assertEquals("", c.send("ddelabort k"));
            assertEquals("OK", c.send("ddel1 k"));
            assertEquals("delete key = k", c.send("ddel2 k"));
            assertEquals("get key = k get val = null", c.send("get k"));
            // This succeeds only if ddel2 also released the lock.
            assertEquals("OK", c.send("dput1 k v"));
        }
    }

    @Test
    void nodesFindEachOtherAndReplicatePutAndDel() throws Exception {
        start(5111);
        start(5112);
        assertReaches(5111, "put k v", 5112, "get k", "get key = k get val = v");
        assertReaches(5111, "del k", 5112, "get k", "get key = k get val = null");
        assertReaches(5112, "put j w", 5111, "get j", "get key = j get val = w");
        // One broadcast of a third peer reaches both nodes, so a put on either is copied to it:
        // while the key is locked the node retries, and after the commit it closes the connection
        try (ServerSocket peer = new ServerSocket(5113); DatagramSocket udp = new DatagramSocket()) {
            // Announces a fake peer as host:port, sent to UDP port 4410 on the broadcast address
            // the nodes were started with.
            byte[] buf = "127.0.0.1:5113".getBytes();
            udp.send(new DatagramPacket(buf, buf.length, InetAddress.getByName("127.255.255.255"), 4410));
            // Lets both nodes register the peer before the puts.
            TimeUnit.MILLISECONDS.sleep(500);
            // A node that never connects makes accept fail after 5 seconds.
            peer.setSoTimeout(5000);
            for (int port : new int[] {5111, 5112}) {
                try (Client c = new Client(port)) {
                    c.send("put p " + port);
                }
                try (Socket s = peer.accept()) {
                    s.setSoTimeout(5000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    PrintStream out = new PrintStream(s.getOutputStream());
                    assertEquals("dput1 p " + port, in.readLine());
                    // The locked reply makes the node resend dput1 on the same connection, and the
                    // OK that follows leads to dput2.
                    out.println("key= p is locked");
                    assertEquals("dput1 p " + port, in.readLine());
                    out.println("OK");
                    assertEquals("dput2 p " + port, in.readLine());
                    assertNull(in.readLine());
                }
            }
        }
    }
}
