package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A named file of the file store; the store keeps the locks, the file only the data.
 */
interface StorageFile {
	/**
	 * Total payload bytes of the file.
	 */
	int getSize() throws WrappedIOException;

	boolean exists() throws WrappedIOException;

	/**
	 * Deletes the file; true if anything existed.
	 */
	boolean isAvailable();

	InputStream openInput() throws WrappedIOException;

	OutputStream openOutput() throws WrappedIOException;
}
