/*
 * Base input stream that counts progress against a fixed limit, while subclasses supply the bulk
 * read and advance the protected position. available and isAtEnd are derived from position and
 * limit. close drains the unread remainder before marking the stream closed, and mark/reset are
 * not supported.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class BoundedInputStream extends InputStream {
	private final byte[] oneByte;
	private final int length;

	protected final int limit;
	protected int position;

	private volatile boolean closed;

	public BoundedInputStream(int length, int limit) {
		this.length = length;
		this.limit = limit;
		oneByte = new byte[1];
	}

	public final int getSize() {
		return length;
	}

	public final boolean isAtEnd() {
		return closed == true || position >= limit;
	}

	public final int available() {
		return limit - position;
	}

	/**
	 * Routes through the bulk read into a reused one-byte buffer and masks the byte to 0..255.
	 */
	public int read() throws IOException {
		if (closed == true)
			throw new IOException();

		if (read(oneByte, 0, oneByte.length) == -1)
			return -1;

		return oneByte[0] & 0xff;
	}

	public abstract int read(byte[] b, int off, int len) throws IOException;

	public final int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * Drains limit minus position bytes, so the source ends up past this stream's span; for
	 * example, limit 10 and position 4 means 6 bytes are skipped.
	 */
	public void close() throws IOException {
		long remaining = limit - position;

		while (remaining > 0L) {
			long skipped = skip(remaining);
			// A source that has ended skips nothing; a single byte read tells it apart.
			if (skipped == 0L && read() == -1)
				break;
			remaining -= skipped;
		}

		// Set only after draining, because read() throws once closed is true; position = limit
		// then makes available() return 0.
		closed = true;
		position = limit;
	}

	public final boolean markSupported() {
		return false;
	}

	public final synchronized void mark(int readlimit) {
		super.mark(readlimit);
	}

	public final synchronized void reset() throws IOException {
		super.reset();
	}
}
