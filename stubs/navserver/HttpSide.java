/*
 * Stand-in for the app's navigation server, which can't be had, for running the app on this
 * machine. Not part of the MIDlet: a JDK program that the unchanged client talks to over loopback.
 *
 * This file: the http:// transport (the client's HttpPacketConnection). A POST to any path other
 * than a session path opens a session: 200, body "hex(modulus)\nhex(exponent)\n", header Location
 * = the session URL. The next POST there carries BA(RSA-PKCS#1 v1.5 of a 16-byte key K) and gets
 * 200. Every later POST carries header x-pkt-id = the opcode and body AES/ECB/PKCS#5(K) of the
 * request; the reply has x-pkt-id = the reply code and body AES/ECB/PKCS#5(K) of the reply. A
 * POST with x-pkt-id "N" and no body is a keep-alive.
 */
package navserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

final class HttpSide implements HttpHandler {
    /** Sessions idle for longer than this are dropped. */
    private static final long IDLE_MS = 30 * 60 * 1000L;

    private final int port;
    private final KeyPair rsa;
    private final Protocol protocol;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private int count;

    private static final class Session {
        final Protocol.Conn conn;
        SecretKeySpec key;
        long lastUse = System.currentTimeMillis();

        Session(Protocol.Conn conn) {
            this.conn = conn;
        }
    }

    HttpSide(int port, KeyPair rsa, Protocol protocol) {
        this.port = port;
        this.rsa = rsa;
        this.protocol = protocol;
    }

    void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        NavServer.log("http://127.0.0.1:" + port + "/nav listening");
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/s/")) {
                Session s = sessions.get(path.substring(3));
                if (s == null) {
                    NavServer.log("http: unknown session " + path);
                    send(ex, 404, null, new byte[0]);
                    return;
                }
                synchronized (s) {
                    s.lastUse = System.currentTimeMillis();
                    packet(ex, s, body);
                }
            } else {
                open(ex);
            }
        } catch (Exception e) {
            NavServer.log("http: " + e);
            send(ex, 500, null, new byte[0]);
        } finally {
            ex.close();
        }
    }

    private synchronized void open(HttpExchange ex) throws IOException {
        expire();
        byte[] idBytes = new byte[12];
        random.nextBytes(idBytes);
        String id = Wire.hex(idBytes, 0, idBytes.length);
        Session s = new Session(new Protocol.Conn("http", ++count));
        sessions.put(id, s);
        RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
        String text = pub.getModulus().toString(16) + "\n" + pub.getPublicExponent().toString(16) + "\n";
        ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + port + "/s/" + id);
        send(ex, 200, null, text.getBytes(StandardCharsets.US_ASCII));
        NavServer.log("http#" + s.conn.id + " session opened from " + ex.getRemoteAddress() + " (" + ex.getRequestURI() + ")");
    }

    private void expire() {
        long now = System.currentTimeMillis();
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            if (now - it.next().lastUse > IDLE_MS) {
                it.remove();
            }
        }
    }

    private void packet(HttpExchange ex, Session s, byte[] body) throws Exception {
        String pkt = ex.getRequestHeaders().getFirst("x-pkt-id");
        if (s.key == null) {
            if (pkt != null) {
                throw new IOException("packet before the key");
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            byte[] wrapped = Wire.readBytes(in);
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            byte[] k = c.doFinal(wrapped);
            if (k.length != 16) {
                throw new IOException("key of " + k.length + " bytes");
            }
            s.key = new SecretKeySpec(k, "AES");
            send(ex, 200, null, new byte[0]);
            NavServer.log("http#" + s.conn.id + " session key set");
            return;
        }
        if (pkt == null || pkt.equals("N")) {
            send(ex, 200, null, new byte[0]);
            NavServer.log("http#" + s.conn.id + " keep-alive");
            return;
        }
        byte op = Byte.parseByte(pkt.trim());
        byte[] request = new byte[0];
        if (body.length > 0) {
            Cipher d = Cipher.getInstance("AES/ECB/PKCS5Padding");
            d.init(Cipher.DECRYPT_MODE, s.key);
            request = d.doFinal(body);
        }
        Protocol.Reply r = protocol.handle(s.conn, op, request);
        Cipher e = Cipher.getInstance("AES/ECB/PKCS5Padding");
        e.init(Cipher.ENCRYPT_MODE, s.key);
        send(ex, 200, Integer.toString(r.code), e.doFinal(r.body));
    }

    private static void send(HttpExchange ex, int status, String pktId, byte[] body) throws IOException {
        if (pktId != null) {
            ex.getResponseHeaders().set("x-pkt-id", pktId);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.flush();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
