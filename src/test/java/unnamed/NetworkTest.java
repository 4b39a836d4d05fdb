package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** The client's session crypto, inflate and socket framing against the JDK's own. */
public class NetworkTest {
    private static KeyPair rsa;
    private static final Random RND = new Random(6);

    @BeforeClass
    public static void makeKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        rsa = g.generateKeyPair();
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b;
    }

    /** BA(a) BA(b) ...: int length and bytes each, as StreamUtil.writeByteArray writes them. */
    static byte[] ba(byte[]... parts) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bos);
        for (byte[] p : parts) {
            out.writeInt(p.length);
            out.write(p);
        }
        return bos.toByteArray();
    }

    /** A socket record as the protocol defines it: AES/CFB over PKCS#7-padded (int length, payload). */
    static byte[] seal(byte[] key, byte[] iv, byte[] payload) throws Exception {
        int padded = (4 + payload.length) / 16 * 16 + 16;
        byte[] plain = new byte[padded];
        System.arraycopy(ba(payload), 0, plain, 0, 4 + payload.length);
        for (int i = 4 + payload.length; i < padded; i++) {
            plain[i] = (byte) (padded - 4 - payload.length);
        }
        Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(plain);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        int n;
        while ((n = in.read(buf, 0, buf.length)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    /** The socket handshake's key wrap (SessionCipher over Pkcs1PaddingCipher/RsaCipher) opens with the JDK. */
    @Test
    public void rsaKeyWrapAgreesWithJdk() throws Exception {
        RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
        SessionCipher client = new SessionCipher();
        client.receivePublicKey(new ByteArrayInputStream(ba(pub.getModulus().toByteArray(), pub.getPublicExponent().toByteArray())));
        byte[] secret = client.generateKey();
        byte[] wrapped = client.encryptKey(secret);
        assertEquals(128, wrapped.length);
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        assertArrayEquals(secret, jdk.doFinal(wrapped));

        // raw RSA on the hex key lines of the HTTP transport; a small result is left-padded to the block
        RsaCipher raw = new RsaCipher();
        raw.init(true, new TwoKeyParams(false, new BigNumber(pub.getModulus().toString(16), 16),
                new BigNumber(pub.getPublicExponent().toString(16), 16)));
        Cipher plain = Cipher.getInstance("RSA/ECB/NoPadding");
        plain.init(Cipher.ENCRYPT_MODE, pub);
        for (byte[] m : new byte[][] {{1}, bytes(127)}) {
            assertArrayEquals(plain.doFinal(m), raw.processBlock(m, 0, m.length));
        }
    }

    /** Socket records (CipherEngine in CfbBlockCipher in BlockCipherBuffer) match JDK AES/CFB both ways. */
    @Test
    public void socketRecordsAgreeWithJdkAesCfb() throws Exception {
        byte[] k1 = bytes(16), v1 = bytes(16), k2 = bytes(16), v2 = bytes(16);
        SessionCipher client = new SessionCipher();
        client.acceptPeerKey(ba(k1, v1));
        // the server's half of the key exchange comes sealed under the client's half
        byte[] serverHalf = ba(k2, v2);
        assertArrayEquals(serverHalf, client.decryptKey(seal(k1, v1, serverHalf)));
        client.setSymmetricKey(serverHalf);
        byte[] key = xor(k1, k2), iv = xor(v1, v2);
        for (int len : new int[] {0, 12, 1000}) {
            byte[] data = bytes(len);
            byte[] jdk = seal(key, iv, data);
            assertArrayEquals(jdk, client.encrypt(data, 0, len));
            assertArrayEquals(data, client.decryptKey(jdk));
        }
        byte[] bad = seal(key, iv, bytes(20));
        bad[bad.length - 1] ^= 0x5A; // breaks the PKCS#7 padding
        try {
            client.decryptKey(bad);
            fail("bad padding accepted");
        } catch (RuntimeException expected) {
        }
    }

    /** HTTP packets (CompressedWriter / CompressedInputStream over AES-ECB) match JDK AES/ECB/PKCS5Padding. */
    @Test
    public void httpPacketsAgreeWithJdkAesEcb() throws Exception {
        byte[] key = bytes(16);
        Cipher enc = Cipher.getInstance("AES/ECB/PKCS5Padding");
        enc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        BlockCodec out = new BlockCipherBuffer(new CipherEngine());
        out.init(true, new ByteData(key));
        BlockCodec in = new BlockCipherBuffer(new CipherEngine());
        in.init(false, new ByteData(key));
        CompressedWriter writer = new CompressedWriter(out);
        for (int len : new int[] {0, 32, 1001}) { // the same codecs serve every packet
            byte[] data = bytes(len);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            writer.writeCompressed(data, 0, len, bos);
            assertArrayEquals(enc.doFinal(data), bos.toByteArray());
            assertArrayEquals(data, readAll(new CompressedInputStream(new ByteArrayInputStream(enc.doFinal(data)), in)));
        }
        // a 'G' reply: gzip, then encryption
        byte[] text = "Route 66 and route 66 and route 66".getBytes("UTF-8");
        assertArrayEquals(text, readAll(new DecompressingInputStream(
                new CompressedInputStream(new ByteArrayInputStream(enc.doFinal(gzip(text, -1))), in))));
        byte[] sealed = enc.doFinal(bytes(40));
        for (byte[] bad : new byte[][] {java.util.Arrays.copyOf(sealed, 40), flipLast(sealed)}) {
            try {
                readAll(new CompressedInputStream(new ByteArrayInputStream(bad), in));
                fail("bad packet accepted");
            } catch (IOException expected) {
                in.reset();
            }
        }
    }

    static byte[] flipLast(byte[] b) {
        byte[] r = b.clone();
        r[r.length - 1] ^= 1;
        return r;
    }

    static byte[] gzip(byte[] data, final int level) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(bos) {
            {
                def.setLevel(level);
            }
        };
        gz.write(data);
        gz.close();
        return bos.toByteArray();
    }

    /** DecompressingInputStream inflates stored, fixed-code and dynamic-code blocks from java.util.zip. */
    @Test
    public void inflateReadsJdkGzip() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4000; i++) {
            sb.append("turn ").append(i % 7 == 0 ? "left" : "right").append(" after ").append(i * 37 % 1000).append(" m\n");
        }
        byte[] text = sb.toString().getBytes("UTF-8");
        byte[][] cases = {gzip(bytes(70000), 0), gzip("abcabcabcabc x".getBytes("UTF-8"), -1), gzip(text, 9)};
        byte[][] expected = {null, "abcabcabcabc x".getBytes("UTF-8"), text};
        for (int i = 0; i < cases.length; i++) {
            assertEquals("block type", i, (cases[i][10] >> 1) & 3);
            byte[] got = readAll(new DecompressingInputStream(new ByteArrayInputStream(cases[i])));
            if (expected[i] != null) {
                assertArrayEquals(expected[i], got);
            } else {
                assertEquals(70000, got.length);
            }
        }
        byte[] broken = cases[2].clone();
        broken[broken.length - 8] ^= 1; // CRC-32 of the trailer
        try {
            readAll(new DecompressingInputStream(new ByteArrayInputStream(broken)));
            fail("corrupt trailer accepted");
        } catch (IOException expected2) {
            assertEquals("Corrupt GZIP trailer", expected2.getMessage());
        }
    }

    /** A reply block or an archive whose source ends before its stated length still closes. */
    @Test(timeout = 10000)
    public void blocksCutShortStillClose() throws Exception {
        new LimitedInputStream2(null, 10, new ByteArrayInputStream(new byte[3])).close();
        try {
            new DataReader(new ByteArrayInputStream(new byte[] {0, 0, 0, 10, 0, 0, 0, 10, 1, 2, 3})).close();
        } catch (java.io.EOFException e) {
            // the archive tells that it was cut short
        }
    }

    /**
     * Frames written by SocketLink come back through its own reader: a loopback peer does the key
     * exchange with the JDK and then echoes the encrypted records unchanged.
     */
    @Test
    public void socketFramesReadBack() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread peer = new Thread(() -> {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
                in.readByte();
                in.readInt();
                out.write(0x02);
                out.write(ba(pub.getModulus().toByteArray(), pub.getPublicExponent().toByteArray()));
                in.readByte();
                byte[] wrapped = new byte[in.readInt()];
                in.readFully(wrapped);
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
                DataInputStream keys = new DataInputStream(new ByteArrayInputStream(c.doFinal(wrapped)));
                byte[] k1 = new byte[keys.readInt()];
                keys.readFully(k1);
                byte[] v1 = new byte[keys.readInt()];
                keys.readFully(v1);
                out.write(0x04);
                // a zero server half leaves the session key at the client's half
                out.write(ba(seal(k1, v1, ba(new byte[16], new byte[16]))));
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        peer.start();
        StreamTask link = null;
        try {
            link = new ConnectionPool().connect("socket://127.0.0.1:" + server.getLocalPort(), 20000);
            byte code = 0;
            for (int len : new int[] {0, 255, 256, 70000}) { // no length, 8-, 16- and 32-bit lengths
                byte[] body = bytes(len);
                link.write();
                assertEquals(++code, link.readByte(code, body));
                byte[] back = new byte[len];
                link.openStream().readFully(back);
                assertArrayEquals(body, back);
            }
        } finally {
            if (link != null) {
                link.execute();
            }
            server.close();
            peer.join(5000);
        }
    }
}
