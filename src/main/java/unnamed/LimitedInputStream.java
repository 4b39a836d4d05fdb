/*
 * Reads from the owner's source without passing the limit inherited from BoundedInputStream.
 * position counts the bytes consumed, and reads and skips are cut to limit - position. Reaching
 * the limit returns -1, while an early end of the source throws EOFException.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

final class LimitedInputStream extends BoundedInputStream {
	private final DataReader owner;

	public LimitedInputStream(DataReader owner, int remaining, int limit) {
		super(remaining, limit);
		this.owner = owner;
	}
	public int read() throws IOException {
		if (isAtEnd()) {
			return -1;
		}
		int ch = super.read();
		if (ch == -1) {
			throw new EOFException();
		}
		return ch;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		// The OR is negative if any part is: a negative offset or length, an overflowing sum, or a
		// range past the array end; offset 4 and length 8 on a 10-byte array give 10 - 12 = -2.
		if ((offset | length | (offset + length) | (buffer.length -
				(offset + length))) < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (isAtEnd()) {
			return -1;
		}
		// A read of 100 bytes with 30 left before the limit asks the source for only 30.
		int bytes = DataReader.getSource(owner).read(buffer, offset, Math.min(
				limit - position, length));
		if (bytes == -1) {
			throw new EOFException();
		}
		position += bytes;
		return bytes;
	}

	public long skip(long n) throws IOException {
		if (isAtEnd()) {
			return 0L;
		}
		long bytes_skipped = DataReader.getSource(owner).skip(Math.min(limit
				- position, n));
		position += (int) bytes_skipped;
		return bytes_skipped;
	}

	public void close() throws IOException {
		super.close();
		// Closing also reports to the owner through setClosed.
		DataReader.setClosed(owner, false);
	}
}
