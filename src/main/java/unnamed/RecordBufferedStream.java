package unnamed;

import java.io.InputStream;

/**
 * Reads a store record by record through a buffer of one record; the input mirror of
 * BufferedOutput. Every record but the last holds exactly bufferSize bytes.
 */
public abstract class RecordBufferedStream extends InputStream {
	private final byte[] buffer;
	private int pos;
	private int count;
	private long position;

	protected RecordBufferedStream(int bufferSize) {
		buffer = new byte[bufferSize];
		pos = 0;
		count = 0;
	}

	/**
	 * Fills the buffer with the next record and returns its length, 0 at the end.
	 */
	protected abstract int readRecord(byte[] buffer) throws WrappedIOException;

	/**
	 * Skips whole records.
	 */
	protected abstract void seek(long records) throws WrappedIOException;

	public abstract void close() throws WrappedIOException;

	/**
	 * Total payload bytes of the store.
	 */
	protected abstract long length();

	private boolean fill() throws WrappedIOException {
		if (pos < count) {
			return true;
		}
		int len = readRecord(buffer);
		if (len <= 0) {
			pos = 0;
			count = 0;
			return false;
		}
		pos = 0;
		count = len;
		return true;
	}

	public int read() throws WrappedIOException {
		if (!fill()) {
			return -1;
		}
		position++;
		return buffer[pos++] & 0xFF;
	}

	public int read(byte[] target, int offset, int len) throws WrappedIOException {
		if (target == null) {
			throw new NullPointerException();
		} else if (offset < 0 || len < 0 || target.length < offset + len) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		int done = 0;
		while (done < len && fill()) {
			int n = Math.min(count - pos, len - done);
			System.arraycopy(buffer, pos, target, offset + done, n);
			pos += n;
			done += n;
		}
		position += done;
		return done == 0 ? -1 : done;
	}

	/**
	 * Whole records are passed over without being read, except the last one, which is read to
	 * learn its length. A skip stops at the end of the data.
	 */
	public long skip(long n) throws WrappedIOException {
		n = Math.min(n, length() - position);
		long remaining = n;
		while (remaining > 0) {
			if (pos == count) {
				final long whole = remaining / buffer.length;
				if (whole > 1) {
					seek(whole - 1);
					remaining -= (whole - 1) * buffer.length;
				}
				if (!fill()) {
					break;
				}
			}
			final int step = (int) Math.min(count - pos, remaining);
			pos += step;
			remaining -= step;
		}
		final long skipped = n > 0 ? n - remaining : 0;
		position += skipped;
		return skipped;
	}

	public int available() {
		return count - pos;
	}
}
