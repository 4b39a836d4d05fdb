package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Encoded session response stream.
 */
final class DecodingInputStream extends InputStream {
	private final SessionCipher decoder;
	private final InputStream source;
	private InputStream current;
	private volatile boolean closed;
	
	public DecodingInputStream(SessionCipher decoder, InputStream source) {
		this.decoder = decoder;
		this.source = source;
	}
	/**
	 * Tries to read a block.
	 * @return the decoded block, or null at the end of the source
	 */
	private InputStream openBlock() throws IOException {
		int a = readByte();
		if (a ==-1) {
			return null;
		}
		int b = readByte();
		int c = readByte();
		int d = readByte();
		if ((b | c | d) < 0) throw new EOFException("L:[" + a + '|' + b + '|' + c + '|' + d + ']');
		int offset = 0;
		int size = (a << 8 | b) << 8 | c;
		size = (size << 8) | d;
		if (size < 0) throw new IOException("L:[" + a + '|' + b + '|' + c + '|' + d + ']');
		byte[] section = new byte[size];
		while (size > 0) {
			int read = readRaw(section, offset, size);
			if (read == -1) throw new EOFException("off=" + offset + ";left=" + size + ":" + source.getClass().getName());
			size -= read;
			offset += read;
		}
		return new ByteArrayInputStream(decoder.decryptKey(section));
	}
	
	private int readByte() throws IOException {
		if (closed) source.close();
		return (source.read());
	}

	private int readRaw(final byte[] section, int offset, int size) throws IOException {
		if (closed) source.close();
		return source.read(section, offset, size);
	}
	@Override
	public int available() throws IOException {
		return (current != null ? current.available() : 0); 
	}
	/**
	 * Method implements InputStream.read().
	 * 
	 * @return the byte read, -1 if EOF has been reached
	 */
	public final int read() throws IOException {
		if (current == null || current.available() <= 0) {
			current = openBlock();
			if (current == null) return -1;
		}
		return current.read();
	}
	/**
	 * Reads into a byte array and returns the number of bytes read or -1, if the EOF 
	 * has been already reached.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (current == null || current.available() <= 0) {
			current = openBlock();
			if (current == null) return -1;
		}
		return current.read(b, off, len);
	}
	/* (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	public final void close() {
		this.closed = true;
	}
}
