package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that XORs each byte with the next byte of a key source.
 */
public class XorInputStream extends InputStream {

	/**
	 * Source stream to be decrypted.
	 */
	private InputStream source;

	/**
	 * XOR key source.
	 */
	private ByteSource keyStream;

	/**
	 * Creates decrypting stream from a string key.
	 * 
	 * @param source
	 *            decrypting source stream.
	 * @param key
	 *            XOR key as string.
	 */
	public XorInputStream(InputStream source, String key) {
		this.source = source;
		keyStream = new ByteSource(key);
	}

	/**
	 * Creates decrypting stream from a byte key.
	 * 
	 * @param source
	 *            decrypting source stream.
	 * @param key
	 *            XOR key as byte array.
	 */
	public XorInputStream(InputStream source, byte[] key) {
		this.source = source;
		keyStream = new ByteSource(key);
	}

	public int read() throws IOException {
		final int value = source.read();
		if (value == -1) {
			return -1;
		}
		// Encrypt/Decrypt all bytes from stream
		return (value ^ keyStream.nextByte()) & 0xff;
	}

	public void close() throws IOException {
		// Only the source stream is closed
		source.close();
	}
}
