/*
 * Reads from a source stream while copying every byte it returns into a sink, so the sink receives
 * exactly what callers read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TeeInputStream extends InputStream {

	private final InputStream source;
	private final OutputStream sink;

	public TeeInputStream(InputStream source, OutputStream sink) {
		this.source = source;
		this.sink = sink;
	}

	public int available() throws IOException {
		return this.source.available();
	}

	public void close() throws IOException {
		// Sink errors on close are ignored, so the source is still closed.
		try {
			this.sink.flush();
			this.sink.close();
		} catch (IOException e) {
		}
		this.source.close();
	}

	public int read() throws IOException {
		int data = this.source.read();
		if (data != -1) {
			this.sink.write(data);
		}
		return data;
	}

	public int read(byte b[], int i, int j) throws IOException {
		int bytesRead = this.source.read(b, i, j);
		// Only the bytes actually read are copied; end of stream copies nothing.
		if (bytesRead > 0) {
			this.sink.write(b, i, bytesRead);
		}
		return bytesRead;
	}
}
