/*
 * Stand-in for the app's navigation server, which can't be had, for running the app on this
 * machine. Not part of the MIDlet: a JDK program that the unchanged client talks to over loopback.
 *
 * This file: the socket:// transport (the client's SocketLink with Handshake/SessionCipher).
 * Key exchange in plain bytes: C 0x01 + int protocol; S 0x02 + BA(RSA modulus) + BA(exponent);
 * C 0x03 + BA(RSA-PKCS#1 v1.5 of BA(K1) BA(V1)); S 0x04 + BA(SEAL_K1,V1(BA(K2) BA(V2))); then
 * every record either way is int length + SEAL_K,V(payload) with K = K1^K2 (AES-128 key) and
 * V = V1^V2 (CFB IV), where SEAL = AES/CFB-128 from the IV, over PKCS#7-padded (int length +
 * payload), restarted for each record. Inside the record stream: frames of header byte 1010xyzz
 * (zz: 8-, 16-, 32-bit or no length; y: gzip body), type byte, length, body; a lone 0xAB is a
 * ping answered with one byte.
 */
package navserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SocketSide implements Runnable {
    /** Largest payload per record, as the client's own writer uses. */
    private static final int RECORD = 10240;

    private final int port;
    private final KeyPair rsa;
    private final Protocol protocol;
    private final SecureRandom random = new SecureRandom();
    private int connections;

    SocketSide(int port, KeyPair rsa, Protocol protocol) {
        this.port = port;
        this.rsa = rsa;
        this.protocol = protocol;
    }

    public void run() {
        try {
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            NavServer.log("socket://127.0.0.1:" + port + " listening");
            while (true) {
                final Socket s = server.accept();
                final int id = ++connections;
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(s, id);
                    }
                }, "socket-" + id);
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            NavServer.log("socket listener stopped: " + e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // crypto

    static byte[] seal(byte[] key, byte[] iv, byte[] payload, int off, int len) throws GeneralSecurityException {
        int padded = (4 + len) / 16 * 16 + 16;
        byte[] plain = new byte[padded];
        plain[0] = (byte) (len >>> 24);
        plain[1] = (byte) (len >>> 16);
        plain[2] = (byte) (len >>> 8);
        plain[3] = (byte) len;
        System.arraycopy(payload, off, plain, 4, len);
        byte pad = (byte) (padded - 4 - len);
        for (int i = 4 + len; i < padded; i++) {
            plain[i] = pad;
        }
        Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(plain);
    }

    static byte[] unseal(byte[] key, byte[] iv, byte[] sealed) throws GeneralSecurityException, IOException {
        if (sealed.length == 0 || sealed.length % 16 != 0) {
            throw new IOException("record of " + sealed.length + " bytes");
        }
        Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] plain = c.doFinal(sealed);
        int pad = plain[plain.length - 1] & 0xFF;
        if (pad < 1 || pad > 16) {
            throw new IOException("bad padding");
        }
        int len = ((plain[0] & 0xFF) << 24) | ((plain[1] & 0xFF) << 16) | ((plain[2] & 0xFF) << 8) | (plain[3] & 0xFF);
        if (len < 0 || len > plain.length - pad - 4) {
            throw new IOException("bad record length " + len);
        }
        byte[] out = new byte[len];
        System.arraycopy(plain, 4, out, 0, len);
        return out;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i % b.length]);
        }
        return r;
    }

    /** Decrypted record stream: the payloads of the records, one after the other. */
    private static final class RecordInput extends InputStream {
        private final DataInputStream raw;
        private final byte[] key, iv;
        private byte[] buf = new byte[0];
        private int pos;

        RecordInput(DataInputStream raw, byte[] key, byte[] iv) {
            this.raw = raw;
            this.key = key;
            this.iv = iv;
        }

        private boolean fill() throws IOException {
            while (pos >= buf.length) {
                int len;
                try {
                    len = raw.readInt();
                } catch (EOFException e) {
                    return false;
                }
                if (len < 0 || len > 16 * 1024 * 1024) {
                    throw new IOException("bad record size " + len);
                }
                byte[] sealed = new byte[len];
                raw.readFully(sealed);
                try {
                    buf = unseal(key, iv, sealed);
                } catch (GeneralSecurityException e) {
                    throw new IOException(e.toString());
                }
                pos = 0;
            }
            return true;
        }

        public int read() throws IOException {
            return fill() ? buf[pos++] & 0xFF : -1;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (!fill()) {
                return -1;
            }
            int n = Math.min(len, buf.length - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
            return n;
        }
    }

    private static void writeRecords(OutputStream raw, byte[] key, byte[] iv, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(raw);
        try {
            for (int off = 0; off < data.length; off += RECORD) {
                byte[] sealed = seal(key, iv, data, off, Math.min(RECORD, data.length - off));
                out.writeInt(sealed.length);
                out.write(sealed);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e.toString());
        }
        out.flush();
    }

    // ------------------------------------------------------------------------------------------
    // one connection

    private void serve(Socket s, int id) {
        Protocol.Conn conn = new Protocol.Conn("socket", id);
        try {
            s.setTcpNoDelay(true);
            DataInputStream raw = new DataInputStream(new java.io.BufferedInputStream(s.getInputStream()));
            OutputStream rawOut = new java.io.BufferedOutputStream(s.getOutputStream());
            DataOutputStream plainOut = new DataOutputStream(rawOut);

            // key exchange
            int first = raw.read();
            if (first != 0x01) {
                throw new IOException("expected 0x01, got " + first);
            }
            int protocolId = raw.readInt();
            RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
            plainOut.writeByte(0x02);
            Wire.writeBytes(plainOut, pub.getModulus().toByteArray());
            Wire.writeBytes(plainOut, pub.getPublicExponent().toByteArray());
            plainOut.flush();
            if (raw.read() != 0x03) {
                throw new IOException("expected 0x03");
            }
            byte[] wrapped = Wire.readBytes(raw);
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            DataInputStream keys = new DataInputStream(new ByteArrayInputStream(rsaCipher.doFinal(wrapped)));
            byte[] k1 = Wire.readBytes(keys);
            byte[] v1 = Wire.readBytes(keys);
            if (k1.length != 16 || v1.length != 16) {
                throw new IOException("client key parts of " + k1.length + "/" + v1.length + " bytes");
            }
            byte[] k2 = new byte[16], v2 = new byte[16];
            random.nextBytes(k2);
            random.nextBytes(v2);
            Wire.Body mine = new Wire.Body();
            Wire.writeBytes(mine.out, k2);
            Wire.writeBytes(mine.out, v2);
            byte[] minePlain = mine.toArray();
            plainOut.writeByte(0x04);
            Wire.writeBytes(plainOut, seal(k1, v1, minePlain, 0, minePlain.length));
            plainOut.flush();
            byte[] key = xor(k1, k2), iv = xor(v1, v2);
            NavServer.log("socket#" + id + " connected from " + s.getRemoteSocketAddress() + ", protocol " + protocolId
                    + ", RSA " + pub.getModulus().bitLength() + " bit, session key set");

            DataInputStream in = new DataInputStream(new RecordInput(raw, key, iv));
            while (true) {
                int hdr = in.read();
                if (hdr < 0) {
                    break;
                }
                if (hdr == 0xAB) {
                    // ping: one byte back
                    writeRecords(rawOut, key, iv, new byte[] {0});
                    NavServer.log("socket#" + id + " ping");
                    continue;
                }
                if ((hdr & 0xF0) != 0xA0) {
                    throw new IOException("bad frame header " + Integer.toHexString(hdr));
                }
                byte type = in.readByte();
                int len;
                switch (hdr & 3) {
                    case 0: len = in.readUnsignedByte(); break;
                    case 1: len = in.readUnsignedShort(); break;
                    case 2: len = in.readInt(); break;
                    default: len = 0; break;
                }
                if (len < 0 || len > 16 * 1024 * 1024) {
                    throw new IOException("bad frame length " + len);
                }
                byte[] body = new byte[len];
                in.readFully(body);
                if ((hdr & 4) != 0) {
                    body = gunzip(body);
                }
                Protocol.Reply r = protocol.handle(conn, type, body);
                writeRecords(rawOut, key, iv, frame(r.code, r.body));
            }
            NavServer.log("socket#" + id + " closed by the client");
        } catch (Exception e) {
            NavServer.log("socket#" + id + " ended: " + e);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    static byte[] frame(byte code, byte[] body) {
        ByteArrayOutputStream b = new ByteArrayOutputStream(body.length + 6);
        int n = body.length;
        if (n == 0) {
            b.write(0xA3);
            b.write(code);
        } else if (n <= 0xFF) {
            b.write(0xA0);
            b.write(code);
            b.write(n);
        } else if (n <= 0xFFFF) {
            b.write(0xA1);
            b.write(code);
            b.write(n >> 8);
            b.write(n);
        } else {
            b.write(0xA2);
            b.write(code);
            b.write(n >>> 24);
            b.write(n >>> 16);
            b.write(n >>> 8);
            b.write(n);
        }
        b.write(body, 0, n);
        return b.toByteArray();
    }

    static byte[] gunzip(byte[] b) throws IOException {
        return HttpSide.readAll(new GZIPInputStream(new ByteArrayInputStream(b)));
    }
}
