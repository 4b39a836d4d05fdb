/*
 * Forwards every write, flush and close to a wrapped stream, and reports activity to a StreamTask
 * through StreamTask.incrementCounter.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream {
	private final OutputStream out;
	private final StreamTask counter;

	public CountingOutputStream(StreamTask counter, OutputStream out) {
		this.counter = counter;
		this.out = out;
	}

	/**
	 * The counter is bumped once per single byte written.
	 */
	public void write(int b) throws IOException {
		this.out.write(b);
		StreamTask.incrementCounter(counter);
	}

	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	public void write(byte[] buffer, int off, int len) throws IOException {
		int offset = off;
		int length = len;
		// The range goes out in chunks of at most 4096 bytes, with one increment per chunk: a
		// 10000-byte write sends 4096, 4096 and 1808 and counts three. A len of zero writes and
		// counts nothing.
		while (length > 0) {
			int i = Math.min(4096, length);
			this.out.write(buffer, offset, i);
			StreamTask.incrementCounter(counter);
			offset += i;
			length -= i;
		}
	}

	public void close() throws IOException {
		this.out.close();
	}

	public void flush() throws IOException {
		this.out.flush();
		StreamTask.incrementCounter(counter);
	}
}
