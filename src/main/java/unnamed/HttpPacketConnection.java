/*
 * Runs an encrypted request-and-reply packet channel over HTTP POST. The constructor does the key
 * exchange: it fetches the server's RSA key, posts a fresh 16-byte key RSA-encrypted to the
 * Location URL, and keys one encrypting and one decrypting buffer with that same key. readByte
 * then posts one packet per request, reads the reply's packet id from a header and leaves the
 * decrypted reply body open in input. openStream hands that body out until write closes it and its
 * connection. run posts a bodiless packet tagged N, and onSuccess sets closed, after which
 * readByte and run fail; every failure is rethrown unwrapped through sneakyThrow.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class HttpPacketConnection extends StreamTask {
    private final String url;
    private final BlockCodec encryptOut;
    private final BlockCodec decryptIn;
    private final CompressedWriter cipher;
    private DataInputStream input;
    private Connection connection2;
    /**
     * Set by onSuccess and checked at the start of readByte and run; volatile so a write from one
     * thread is seen by the others.
     */
    private volatile boolean closed;

    public HttpPacketConnection(HttpConnection connection) {
        try {
            connection.setRequestMethod(HttpConnection.POST);
            checkResponse(connection);

            // The first response holds the RSA modulus and public exponent as two hex lines, in
            // that order; the Location header gives the URL used for all later packets.
            Reader reader = new InputStreamReader(((InputConnection) connection).openInputStream());
            BigNumber modulus = new BigNumber(TextUtil.readLine(reader), 16);
            BigNumber exponent = new BigNumber(TextUtil.readLine(reader), 16);
            this.url = connection.getHeaderField("Location");
            reader.close();

            // These 16 random bytes become the symmetric key for both directions and leave the
            // device only in RSA-encrypted form.
            KeyedRandom random = new KeyedRandom();
            byte[] keyData = new byte[16];
            random.fillBytes(keyData);

            BlockCipher2 encryptor = new Pkcs1PaddingCipher(new RsaCipher());
            encryptor.init(true, new TwoKeyParams(false, modulus, exponent));

            byte[] encrypted;
            try {
                encrypted = encryptor.processBlock(keyData, 0, keyData.length);
            } catch ( TextException e ) {
                throw new IOException(e.getMessage());
            }

            // The first connection is closed only after its body and Location header have been
            // read.
            connection.close();

            // The key goes to the Location URL, and the server must answer 200 before any packet
            // can be sent.
            HttpConnection keyPost = (HttpConnection) Connector.open(url);
            keyPost.setRequestMethod(HttpConnection.POST);

            OutputStream keyOut = ((OutputConnection) keyPost).openOutputStream();
            StreamUtil.writeByteArray(encrypted, keyOut);
            keyOut.close();
            checkResponse(keyPost);
            keyPost.close();

            encryptOut = new BlockCipherBuffer(new CipherEngine());
            decryptIn = new BlockCipherBuffer(new CipherEngine());

            ByteData dataKey = new ByteData(keyData);
            // Both buffers get the same key, one in encrypt mode and one in decrypt mode, so
            // replies are read with the key this side sent.
            encryptOut.init(true, dataKey);
            decryptIn.init(false, dataKey);

            cipher = new CompressedWriter(encryptOut);

        } catch (Throwable t) {
            // sneakyThrow lets checked exceptions such as IOException leave a constructor that
            // declares none.
            throw sneakyThrow(t);
        }        
    }
    
    DataInputStream openStream() {
        return this.input;
    }
    
    byte readByte(byte packetType, byte[] packetBuf) {
        try {
            if (closed) {
                // After onSuccess has run, every new packet fails at once with the message C.
                throw new IOException("C");
            }

            HttpConnection connection = (HttpConnection) Connector.open(this.url);
            connection.setRequestMethod(HttpConnection.POST);
            // The packet type goes out as its signed decimal text, so a byte of -5 is sent as -5.
            connection.setRequestProperty("x-pkt-id", Integer.toString(packetType));

            // The body is encrypted through cipher into a CountingOutputStream wrapped around the
            // HTTP stream, and it has to be closed before checkResponse can read the status.
            OutputStream httpOut = new CountingOutputStream(this, ((OutputConnection) connection).openOutputStream());
            this.cipher.writeCompressed(packetBuf, 0, packetBuf.length, httpOut);
            httpOut.flush();
            httpOut.close();

            this.checkResponse(connection);

            String responseType = connection.getHeaderField("x-pkt-id");
            if (responseType != null && responseType.length() != 0) {
                // A leading G marks a compressed reply. For example, G5 gives compressed true and
                // result 5, while 12 gives compressed false and result 12; a value outside the
                // byte range makes Byte.parseByte throw.
                boolean compressed = responseType.charAt(0) == 'G';
                byte resultByte = Byte.parseByte(compressed?responseType.substring(1):responseType);

                // Reply bytes go through tracking, then decryption, then decompression if marked,
                // and last through ClosingDataInputStream.
                InputStream rawIn = new CompressedInputStream(new TrackingInputStream(this, ((InputConnection)connection).openInputStream()), this.decryptIn);
                if (compressed) {
                    rawIn = new DecompressingInputStream(rawIn);
                }

                // The reply stream and its connection stay open so the caller can read the body
                // through openStream; write closes both.
                this.input = new ClosingDataInputStream(this, rawIn);
                this.connection2 = connection;
                return resultByte;
            }

            throw new IOException("Pkt ID missing");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Releases the reply kept by the last readByte and does nothing when none is open.
     */
    void write() {
        try {
            if (input != null) {
                input.close();
                input = null;
                connection2.close();
                connection2 = null;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    protected final void run() {
        try {
            if (closed) {
                throw new IOException("C");
            }

            HttpConnection connection = (HttpConnection) Connector.open(this.url);
            connection.setRequestMethod(HttpConnection.POST);
            // The id is the letter N instead of a number, and no body is written; only a 200
            // status counts as success.
            connection.setRequestProperty("x-pkt-id", "N");
            this.checkResponse(connection);
            connection.close();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Any status other than 200, redirects included, fails with a message such as HTTP 404.
     */
    private void checkResponse(HttpConnection connection) {
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                throw new IOException(new StringBuffer().append("HTTP ").append(responseCode).toString());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    protected final void onSuccess() {
        this.closed = true;
    }

    // Rethrows any throwable without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // With T inferred as an unchecked type at each call site, callers need no throws clause.
        // The return type only lets callers write throw before the call.
        throw (T) thrown;
    }
}
