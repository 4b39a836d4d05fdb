/*
 * Stand-in for the app's navigation server, which can't be had, for running the app on this
 * machine. Not part of the MIDlet: a JDK program that the unchanged client talks to over loopback
 * (127.0.0.1 only), speaking the protocol as the client's own code writes and reads it.
 *
 *   java -cp <classes> navserver.NavServer [port]          (port defaults to 7000)
 *
 * Listens on:
 *   TCP  127.0.0.1:port     socket:// transport       server.conn.urls=socket://127.0.0.1:port
 *   TCP  127.0.0.1:port+1   http:// transport         server.conn.urls=http://127.0.0.1:port+1/nav
 *   UDP  127.0.0.1:port     position reports          datagram.server.1=datagram://127.0.0.1:port
 *   UDP  127.0.0.1:port+1   position reports          datagram.server.2=datagram://127.0.0.1:port+1
 *   UDP  127.0.0.1:port+2   position reports          datagram.server.3=datagram://127.0.0.1:port+2
 *
 * System properties:
 *   navserver.log           file the UDP datagrams are appended to (default target/navserver-datagrams.log)
 *   navserver.accounts      file to keep the registered accounts and their data in (default: memory only)
 *   navserver.update.url    update address to offer in the update check (default: none)
 *   navserver.sms.number    phone number of an SMS offer (default: no offers)
 *
 * Each request is logged to stdout with its opcode, reply code and a short note.
 */
package navserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class NavServer {
    private NavServer() {
    }

    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss.SSS");

    static synchronized void log(String s) {
        System.out.println(TIME.format(new Date()) + " " + s);
        System.out.flush();
    }

    public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair rsa = g.generateKeyPair();

        Protocol protocol = new Protocol(port, port + 1, System.getProperty("navserver.accounts"));
        Thread socket = new Thread(new SocketSide(port, rsa, protocol), "socket-listener");
        socket.start();
        new HttpSide(port + 1, rsa, protocol).start();
        final File datagramLog = new File(System.getProperty("navserver.log", "target/navserver-datagrams.log"));
        for (int i = 0; i < 3; i++) {
            final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port + i));
            Thread datagrams = new Thread(new Runnable() {
                public void run() {
                    receiveDatagrams(udp, datagramLog);
                }
            }, "datagram-listener");
            datagrams.setDaemon(true);
            datagrams.start();
        }
        log("navigation server stand-in ready: socket://127.0.0.1:" + port + ", http://127.0.0.1:" + (port + 1)
                + "/nav, datagrams on udp 127.0.0.1:" + port + "-" + (port + 2) + " -> " + datagramLog.getPath());
    }

    /** Appends every datagram to the log file: time, sender, length, bytes in hex and as text. */
    static void receiveDatagrams(DatagramSocket udp, File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        byte[] buf = new byte[65536];
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < p.getLength(); i++) {
                    int c = buf[p.getOffset() + i] & 0xFF;
                    text.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
                }
                String line = stamp.format(new Date()) + " from " + p.getSocketAddress() + " to " + udp.getLocalPort() + " " + p.getLength() + " B hex "
                        + Wire.hex(buf, p.getOffset(), p.getLength()) + " text " + text;
                PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
                try {
                    w.println(line);
                } finally {
                    w.close();
                }
                log("udp datagram " + p.getLength() + " B from " + p.getSocketAddress() + " to " + udp.getLocalPort() + ": " + text);
            } catch (IOException e) {
                log("udp: " + e);
            }
        }
    }
}
