package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The client-side key exchange. Subclasses supply the key material and cryptography, while this
 * class fixes the message order.
 */
public abstract class Handshake {

    protected Handshake() {
    }

    /**
     * Creates the default handshake implementation.
     *
     * @return new handshake instance.
     */
    public static Handshake create() {
        return new SessionCipher();
    }


    /**
     * Proceed with the hand-shake using server-defined protocol. If this is successful,
     * input and output streams will be ready for use. Otherwise, the exception will be thrown.
     *
     * @param in  input stream to receive data from
     * @param out output stream to send data to
     * @throws IOException if something goes wrong while performing the hand-shake
     */
    public final void handshake(final InputStream in, final OutputStream out) {
        // Expected message order: send 0x01 and the protocol id, receive 0x02 with the public key,
        // send 0x03 with the encrypted key, then receive 0x04 with the symmetric key.
        try {
            out.write(0x01); // start-handshake flag
            StreamUtil.writeInt(out, getProtocolId()); // send preferred protocol id
            out.flush();

            // Step 1. Get the public key of the server

            if (StreamUtil.readByte(in) != 0x02) {
                throw new IOException("Incorrect server response (expected pub key).");
            }

            receivePublicKey(in);

            // Step 2. Generate and send symmetric key

            final byte[] key = generateKey();
            // The generated key is handed to the subclass before it is encrypted and sent.
            acceptPeerKey(key);
            final byte[] encrypted = encryptKey(key);

            out.write(0x03);
            StreamUtil.writeByteArray(encrypted, out);
            out.flush();

            if (StreamUtil.readByte(in) != 0x04) {
                throw new IOException("Incorrect server response (expected sym key)");
            }

            setSymmetricKey(decryptKey(StreamUtil.readByteArray(in)));
        }
        catch (final Throwable thrown) {
            // Checked exceptions pass out unchanged even though the method declares none.
            throw sneakyThrow(thrown);
        }
    }

    public abstract int getProtocolId();

    public abstract OutputStream wrapOutput(final OutputStream out);

    public abstract InputStream wrapInput(final InputStream in);

    protected abstract void receivePublicKey(final InputStream in);

    protected abstract byte[] generateKey();

    protected abstract void acceptPeerKey(final byte[] data);

    protected abstract byte[] encryptKey(byte[] data);

    protected abstract void setSymmetricKey(byte[] data);

    protected abstract byte[] decryptKey(final byte[] data);

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
