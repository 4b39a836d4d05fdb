/*
 * Holds the key state for one encrypted channel. A modulus-and-exponent public key read from the
 * peer is used through Pkcs1PaddingCipher over RsaCipher to encrypt key material. An iv and key
 * pair drives CfbBlockCipher with 128 for bulk data. generateKey makes fresh 16-byte iv and key
 * bytes without installing them. acceptPeerKey installs a pair, and setSymmetricKey XORs a second
 * pair into it, so acceptPeerKey must come first. encrypt prefixes a four-byte length that
 * decryptKey strips off.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Assists in the construction of a stream cipher over a wrappable stream.
 */
public class SessionCipher extends Handshake {
   //~ Static variables/initializers

   private static final KeyedRandom random = new KeyedRandom();

   static {
      // The shared generator is seeded from the clock once, when the class loads; newRandom
      // derives a fresh generator from it on each call.
      long currentTimeMillis = System.currentTimeMillis();
      random.setSeed(currentTimeMillis);
   }

   //~ Instance variables

   //
   // The server's public key.
   //
   private TwoKeyParams cipher;
   /**
    * Null until acceptPeerKey succeeds. It is reset to null together with key when acceptPeerKey
    * or setSymmetricKey fails to read.
    */
   private byte[] iv;
   private byte[] key;

   //~ Methods

   private static final KeyedRandom newRandom() {
      KeyedRandom tmp;

      // Locking the shared generator keeps concurrent callers from interleaving its state. Each
      // call draws 16 bytes from it to seed a separate generator.
      synchronized (random) {
         byte[] seed = random.randomBytes(16);

         tmp = new KeyedRandom(seed);
      }

      return tmp;
   }

   public final void receivePublicKey(InputStream in) {
      // A null stream clears the public key, and so does a read error below.
      if (null == in) {
         cipher = null;
         return;
      }

      try {
         BigNumber modulus
                 = new BigNumber(StreamUtil.readByteArray(in));
         BigNumber exponent
                 = new BigNumber(StreamUtil.readByteArray(in));

         cipher = new TwoKeyParams(false, modulus, exponent);
      } catch (IOException ex) {
         cipher = null;
      }
   }

   public final byte[] encryptKey(byte[] input) {
      BlockCipher2 c
              = new Pkcs1PaddingCipher(new RsaCipher());
      // Uses whatever key receivePublicKey left behind; a TextException while processing gives
      // null instead of an exception.
      c.init(true, cipher);

      try {
         return c.processBlock(input, 0, input.length);
      } catch (TextException ex) {
         return null;
      }
   }

   private static final byte[][] newRandomBlocks() {
      KeyedRandom rng = newRandom();
      byte[] iv = new byte[16];

      rng.fillBytes(iv);

      byte[] key = new byte[16];

      rng.fillBytes(key);

      // IV first, key second; generateKey depends on this order.
      return new byte[][] {iv, key};
   }

   public final byte[] generateKey() {
      byte[][] blocks = newRandomBlocks();

      byte[] iv = blocks[0];
      byte[] key = blocks[1];

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
         // Both arrays are written with StreamUtil.writeByteArray, which matches the two reads in
         // acceptPeerKey and setSymmetricKey. The caller must pass the result to one of them,
         // because nothing is stored here.
         StreamUtil.writeByteArray(iv, baos);
         StreamUtil.writeByteArray(key, baos);
      } catch (Exception ex) {
         return null;
      }

      return baos.toByteArray();
   }

   public final void acceptPeerKey(byte[] input) {
      ByteArrayInputStream in
              = new ByteArrayInputStream(input);

      try {
         iv = StreamUtil.readByteArray(in);
         key = StreamUtil.readByteArray(in);
      } catch (IOException ex) {
         // A read that fails partway leaves neither field set.
         iv = key = null;
      }
   }

   public final void setSymmetricKey(byte[] input) {
      ByteArrayInputStream in
              = new ByteArrayInputStream(input);

      try {
         byte[]  nextIv = StreamUtil.readByteArray(in);
         byte[] nextKey = StreamUtil.readByteArray(in);
         // Combines the new pair with the installed one instead of replacing it; for example, an
         // iv byte 0x0F XOR 0xF0 becomes 0xFF.
         xorInto(nextIv, nextKey);
      } catch (IOException ex) {
         // A failed read discards the installed pair as well, not just the new one.
         iv = key = null;
      }
   }

   private final void xorInto(byte[] nextIv, byte[] nextKey) {
      // Needs iv and key already set by acceptPeerKey. The loops run over the incoming lengths, so
      // the incoming arrays must be no longer than the installed ones.
      for (int i = 0; i < nextIv.length; ++i) {
         iv[i] ^= nextIv[i];
      }

      for (int i = 0; i < nextKey.length; ++i) {
         key[i] ^= nextKey[i];
      }
   }

   public final byte[] encrypt(byte[] input, int offset, int length) {
      // A new cipher is built on every call and starts from the stored iv, so each message is
      // encrypted independently of the ones before it.
      BlockCodec cipher = new BlockCipherBuffer(new CfbBlockCipher(new CipherEngine(), 128));
      cipher.init(true, new ByteSlice(new ByteData(iv), key));

      // Output is sized for the four-byte prefix plus the payload. For example, a length of 300
      // gives prefix bytes 0, 0, 1, 44.
      byte[] output = new byte[cipher.getOutputSize(4 + length)];
      // Big-endian length prefix ahead of the payload.
      byte[] lengthBuffer = new byte[] {
         (byte)(length >>> 24 & 255), (byte)(length >>> 16 & 255),
         (byte)(length >>> 8 & 255), (byte)(length & 255) };
      int bufferOffset = cipher.processBytes(
            lengthBuffer, 0, lengthBuffer.length, output, 0);
      bufferOffset += cipher.processBytes(
            input, offset, length, output, bufferOffset);

      try {
         cipher.doFinal(output, bufferOffset);
      } catch (CodecException ex) {
         // A finalization error returns null instead of throwing.
         return null;
      }

      return output;
   }

   public final byte[] decryptKey(byte[] input) {
      BlockCodec cipher = new BlockCipherBuffer(new CfbBlockCipher(new CipherEngine(), 128));
      cipher.init(false, new ByteSlice(new ByteData(iv), key));

      // Reverses encrypt: decrypts all of the input, reads the big-endian length from the first
      // four bytes, and returns that many of the bytes that follow.
      byte[] buffer = new byte[cipher.getOutputSize(input.length)];
      int    dataSize = cipher.processBytes(input, 0, input.length, buffer, 0);

      try {
         cipher.doFinal(buffer, dataSize);
      } catch (CodecException ex) {
         throw new RuntimeException(new StringBuffer().append(
               "Could not decrypt data: ").append(ex.toString()).toString());
      }

      if (buffer.length < 4) {
         throw new RuntimeException(
               "Could not decrypt data: missing length header");
      }

      // The masks keep sign extension in the lower three bytes from spilling into higher bits. The
      // top byte keeps its sign, so a set high bit yields a negative length that the next check
      // rejects.
      int headerLength = ((buffer[0] << 24) | (buffer[1] << 16 & 0xFF0000)
                          | (buffer[2] << 8 & 0xFF00) | (buffer[3] & 0xFF));

      // Lengths beyond the bytes after the header are rejected; for example, a 10-byte buffer
      // allows at most 6.
      if (headerLength < 0 || headerLength > buffer.length - 4) {
         throw new RuntimeException(new StringBuffer().append(
               "Could not decrypt data: invalid length ").append(
               headerLength).toString());
      }

      byte[] result = new byte[headerLength];
      System.arraycopy(buffer, 4, result, 0, headerLength);

      return result;
   }

   public final int getProtocolId() {
      return 1;
   }

   /**
    * Both wrappers receive this object, so they rely on the key state installed here.
    */
   public final OutputStream wrapOutput(OutputStream out) {
      return new BufferedCipherOutputStream(this, out);
   }

   public final InputStream wrapInput(InputStream in) {
      return new DecodingInputStream(this, in);
   }
}
