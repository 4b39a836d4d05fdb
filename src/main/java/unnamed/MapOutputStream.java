package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that XORs each byte with the next byte of a key source; the writing counterpart of
 * XorInputStream, used to store downloaded maps and routes.
 */
public class MapOutputStream extends ForwardingOutputStream {

	/**
	 * XOR key source.
	 */
	private final ByteSource keyStream;

	/**
	 * Creates an encrypting stream from a string key.
	 * 
	 * @param out
	 *            destination stream.
	 * @param key
	 *            XOR key as string.
	 */
	public MapOutputStream(OutputStream out, String key) {
		super(out);
		keyStream = new ByteSource(key);
	}

	public void write(int value) throws IOException {
		// Array writes of ForwardingOutputStream come through here byte by byte.
		this.out.write((value ^ keyStream.nextByte()) & 0xff);
	}
}
