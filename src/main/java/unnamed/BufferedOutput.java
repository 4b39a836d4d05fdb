/*
 * Collects bytes in a fixed-size array and passes them to the subclass in blocks through
 * writeBlock, either when the array fills or on close, after which onClose runs.
 */
package unnamed;

import java.io.OutputStream;

public abstract class BufferedOutput extends OutputStream {
	private final byte[] buffer;
	private int count;

	public BufferedOutput(int bufferSize) {
		buffer = new byte[bufferSize];
	}

	/**
	 * A full buffer is flushed before storing, so a buffer of size 4 passes its first four bytes
	 * on only when the fifth arrives.
	 */
	public final void write(int b) throws WrappedIOException {
		if (buffer.length == count) {
			flushBuffer();
		}
		buffer[count++] = (byte) (b & 0xFF);
	}

	public final void write(byte[] source, int offset, int len)
			throws WrappedIOException {
		int remaining;
		int available;
		int lengthToWrite;
		if (source == null) {
			throw new NullPointerException();
		} else if (offset < 0 || len < 0 || source.length < offset + len) {
			throw new IndexOutOfBoundsException();
		}
		remaining = len;
		while (remaining > 0) {
			available = buffer.length - count;
			// After a flush, available is still zero on this pass, so nothing is copied; the next
			// pass recomputes the free space.
			if (available == 0) {
				flushBuffer();
			}
			lengthToWrite = Math.min(available, remaining);
			System.arraycopy(source, offset, buffer, count, lengthToWrite);
			offset += lengthToWrite;
			count += lengthToWrite;
			remaining -= lengthToWrite;
		}
	}

	/**
	 * Does nothing: bytes leave only when the buffer fills or on close.
	 */
	public final void flush() {
	}

	public final void close() throws WrappedIOException {
		try {
			flushBuffer();
		} finally {
			// Placed in finally so onClose runs even when writeBlock throws.
			onClose();
		}
	}

	private final void flushBuffer() throws WrappedIOException {
		if (count > 0) {
			// count is reset only after writeBlock returns, so a failing writeBlock leaves the
			// bytes in place; writeBlock must finish with the array before returning because it is
			// reused.
			writeBlock(buffer, count);
			count = 0;
		}
	}

	protected abstract void writeBlock(byte[] buffer, int count)
			throws WrappedIOException;

	protected abstract void onClose() throws WrappedIOException;
}
