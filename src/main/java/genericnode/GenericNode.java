/*
 * A key-value node keeps its entries in a shared map and serves one text command per line over
 * TCP, with a thread for each connection. Nodes find each other by UDP broadcast: each sends its
 * "ip:port" to port 4410 every five seconds and records the pairs it hears as peers. A local put
 * or del also starts one thread per known peer. That thread replays the change as a two-step
 * exchange: first dput1/ddel1 locks the key on the peer, then dput2/ddel2 applies the change and
 * unlocks it. process is synchronized, so lock checks and map updates from concurrent connections
 * run one at a time.
 */
package genericnode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GenericNode {

    // The base data structure for TCP server
    public static HashMap<String, String> data = new HashMap<>();
    // The operation instance to process commands
    private static Operations operation = new Operations();
    // The limit time of client socket
    private static final int TIMEOUT = 1000;    // 1 second
    // The neighbouring peers
    private static List<String[]> peers = new ArrayList<>();
    // The locking for 2PC
    private static List<String> lockedKeys = new ArrayList<>();
    
    /**
     * The entry of server
     */
    public static void main(String[] args) throws IOException {
        // The port comes from the second argument, so at least two arguments are required; a
        // missing or non-numeric value throws before any socket opens.
        int port = Integer.valueOf(args[1]);  // get the input port
        try (ServerSocket server = new ServerSocket(port)) {
            Socket client = null;
            // Start the UDPReceiverThread to listen at port 4410
            new UDPReceiverThread();
            // Create a new thread to broadcast IP address and port
            InetAddress addr = InetAddress.getLocalHost();
            // This is the local host's own address, which is advertised to peers in the broadcast
            // below.
            String ip = addr.getHostAddress();
            // Broadcasting starts only after the server socket is bound, so any node that records
            // this address can already connect to it.
            new BroadcastThread(ip, port);  
            System.out.println(ip);
            boolean listen = true;
            System.out.println("TCP server is on, waiting for data from client......");
            while (listen) {
                // accept blocks until a client connects, and each connection is handed to its own
                // thread so the loop can return to accept at once.
                client = server.accept();
                // Create a thread to deal with each connection
                new ServerThread(client);
            }
        }
    }

    /**
     * Process the command from server and client
     *
     * @param para The parameters of command
     * @return The feedback message send to client
     */
    public static synchronized String process(String[] para) throws IOException {
        // Both abort commands, and a null command word, return this empty string, which the
        // connection thread still writes back as an empty line.
        String res = "";
        if (null != para[0]) {
            switch (para[0]) {
                case "put":
                    operation.insert(para[1], para[2]);
                    res = "put key = " + para[1];
                    // Send command to other peer
                    for (int i = 0; i < peers.size(); i++) {
                        String ip = peers.get(i)[0];
                        int port = Integer.valueOf(peers.get(i)[1]);
                        // Each peer gets its own thread, so process returns without waiting on the
                        // network and without any peer's reply.
                        new ClientThread(new String[]{para[0], para[1], para[2]}, ip, port);
                    }
                    break;
                case "get":
                    // A missing key is rendered as the text "null" by string concatenation.
                    res = "get key = " + para[1] + " get val = " + operation.get(para[1]);
                    break;
                case "del":
                    operation.delete(para[1]);
                    res = "delete key = " + para[1];
                    // Send command to other peer
                    for (int i = 0; i < peers.size(); i++) {
                        String ip = peers.get(i)[0];
                        int port = Integer.valueOf(peers.get(i)[1]);
                        new ClientThread(new String[]{para[0], para[1]}, ip, port);
                    }
                    break;
                case "store":
                    res = operation.store();
                    break;
                case "exit":
                    res = "Server Shutdown!";
                    break;
                // This is the prepare step of the exchange: the first request for a key gets "OK"
                // and holds the key, and later requests see it as locked until a commit or abort
                // for that key arrives.
                case "dput1":
                    if(lockedKeys.contains(para[1])==false){
                        res = "OK";
                        lockedKeys.add(para[1]);                   
                    }
                    else{
                        res = "key= "+ para[1]+" is locked";
                    }
                    break;
                // The commit step applies the value and releases the lock. Unlike put, it does not
                // forward to peers, so a replicated write does not spread further.
                case "dput2":
                    operation.insert(para[1], para[2]);
                    res = "put key = " + para[1];
                    lockedKeys.remove(para[1]);
                    System.out.println(para[1]+"---"+para[2]);
                    break;
                case "ddel1":
                    if(lockedKeys.contains(para[1])==false){
                        res = "OK";
                        lockedKeys.add(para[1]);                   
                    }
                    else{
                        res = "key= "+ para[1]+" is locked";
                    }
                    break;
                case "ddel2":
                    operation.delete(para[1]);
                    res = "delete key = " + para[1];
                    lockedKeys.remove(para[1]);
                    System.out.println("delete: "+ para[1]);
                    break;
                // The abort steps only release the lock; no change is made to the data map.
                case "ddelabort":
                    if(lockedKeys.contains(para[1])){
                        lockedKeys.remove(para[1]);
                    }
                    break;
                case "dputabort":
                    if(lockedKeys.contains(para[1])){
                        lockedKeys.remove(para[1]);
                    }
                    break;
                default:
                    res = "wrong parameter!";
                    break;
            }
        }
        return res;
    }

    /**
     * Develop the multithread for TCP server
     */
    private static class ServerThread implements Runnable {

        private Socket client = null;

        public ServerThread(Socket client) {
            this.client = client;
            new Thread(this).start();
        }

        @Override
        public void run() {
            try {
                // Replies are written with println, so each reply is one line matching one request
                // line.
                PrintStream out = new PrintStream(this.client.getOutputStream());
                BufferedReader buf = new BufferedReader(new InputStreamReader(this.client.getInputStream()));
                boolean flag = true;
                while (flag) {
                    String str = buf.readLine();
                    // An empty line or end of stream ends the session after sending "No input",
                    // and then both stream and socket are closed.
                    if (null == str || "".equals(str)) {
                        out.println("No input");
                        flag = false;
                    } else {
                        // Arguments are split on single spaces, so "put a 1" becomes
                        // ["put","a","1"]; a value containing spaces is cut at its first space.
                        String[] para = str.split(" ");
                        out.println(process(para));
                        // The reply is sent before the process exits, so the client that sent exit
                        // still receives "Server Shutdown!".
                        if (para[0].equals("exit")) {
                            System.exit(0);
                        }
                    }
                }
                out.close();
                client.close();
            } catch (IOException ex) {}
        }
    }

    /**
     * Develop the multithread for TCP client
     */
    private static class ClientThread implements Runnable {

        private String[] para;
        private String ip;
        int port;

        public ClientThread(String[] para, String ip, int port) {
            this.para = para;
            this.ip = ip;
            this.port = port;
            new Thread(this).start();
        }

        @Override
        public void run() {
            try (Socket client = new Socket(this.ip,this.port)) {
                // The one-second timeout applies to every readLine below; a peer that stays silent
                // that long ends the exchange through SocketTimeoutException.
                client.setSoTimeout(TIMEOUT);
                PrintStream out = new PrintStream(client.getOutputStream());
                BufferedReader buf = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // For ["put","a","1"] this prepare line is "dput1 a 1"; for ["del","a"] it is
                // "ddel1 a".
                String str = this.para[0].equals("put") ? "dput1 " + this.para[1] + " " + this.para[2] : "ddel1 " +this.para[1];
                out.println(str);
                System.out.println(str);
                int tryCount = 10;
                try{
                    // The commit line is sent only after this reply is "OK", so the peer changes
                    // its data only while this exchange holds the key's lock.
                    String feedback = buf.readLine();
                    String strCommit = this.para[0].equals("put") ? "dput2 " + this.para[1] + " " + this.para[2] : "ddel2 " + this.para[1];
                    if(feedback.equals("OK")){
                        out.println(strCommit);
                    }
                    else{
                        // retry while the key is locked; the lock is another's, so give up without an abort
                        while(tryCount > 0){
                            out.println(str);
                            tryCount--;
                            // Each retry resends the prepare line and reads one more reply, so
                            // there are at most ten further attempts, each limited by the timeout.
                            if(buf.readLine().equals("OK")){
                                out.println(strCommit);
                                break;
                            }
                        }
                    }
                }
                catch(SocketTimeoutException e){
                    System.out.println("Time out, No response");
                }
            } catch (IOException ex) {
                Logger.getLogger(GenericNode.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }
    
    /**
     * Running in the thread to broadcast IP address and port
     */
    private static class BroadcastThread implements Runnable {

        private String ip;
        private int port;

        public BroadcastThread(String ip, int port) {  
            this.ip = ip;
            this.port = port;
            new Thread(this).start();
        }
        
        @Override
        public void run() {
            try {
                // This socket is never closed, because the loop below only ends when an exception
                // is thrown.
                DatagramSocket serverSocket = new DatagramSocket();
                String s = (ip +":"+ port);
                System.out.println(s);
                byte[ ] buf = s.getBytes();
                // The target can be set with the "broadcast" system property; otherwise the
                // limited broadcast address is used.
                InetAddress destination = InetAddress.getByName(System.getProperty("broadcast", "255.255.255.255"));
                while(true)
                {
                    // The payload bytes are built once before the loop, because the advertised
                    // address and port do not change.
                    DatagramPacket packet = new DatagramPacket(buf,buf.length, destination, 4410);
                    serverSocket.send(packet);
                    TimeUnit.SECONDS.sleep(5);  // sleep for 5s
                }
             } catch (Exception ex) {
                 Logger.getLogger(GenericNode.class.getName()).log(Level.SEVERE, null, ex);
             }
        }
    }
    
    /**
     * Running in the thread to receive the IP adress and port
     */
    private static class UDPReceiverThread implements Runnable {
        
        public UDPReceiverThread() {  
            new Thread(this).start();
        }

        @Override
        public void run() {
            while(true)
            {
                // A new socket is opened for each datagram and closed by try-with-resources once
                // the datagram has been handled, so port 4410 is free again between receives.
                try (DatagramSocket clientSocket = new DatagramSocket(null)) {
                    // Address reuse must be set before bind, which is why the socket is created
                    // unbound with a null address.
                    clientSocket.setReuseAddress(true);
                    clientSocket.bind(new InetSocketAddress(4410));
                    // Datagrams longer than 256 bytes are cut to this buffer size.
                    DatagramPacket packet = new DatagramPacket(new byte[256],256);
                    clientSocket.receive(packet);    
                    String[] arr = new String(packet.getData(), 0, packet.getLength()).split(":");
                    // Arrays.equals compares the pairs element by element, so a node heard every
                    // five seconds is added only once.
                    if(peers.stream().noneMatch(peer -> Arrays.equals(peer, arr))){
                        peers.add(arr);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(GenericNode.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Conduct some operations
     */
    private static class Operations {

        public void insert(String key, String val) {
            data.put(key, val);
        }

        public String get(String key) {
            return data.get(key);
        }

        public void delete(String key) {
            data.remove(key);
        }

        /**
         * Entries are concatenated in the map's iteration order with a trailing comma, so a map
         * holding only a=1 gives "key:a-value:1,", and an empty map gives "".
         */
        public String store() {
            String res = "";
            Set<String> keys = data.keySet();
            for (String key : keys) {
                res += ("key:" + key + "-" + "value:" + data.get(key) + ",");
            }
            return res;
        }
    }
}
