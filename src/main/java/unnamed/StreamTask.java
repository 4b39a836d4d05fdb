package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Task bound to a server session. It can be executed only once and counts
 * how often it was run.
 */
public abstract class StreamTask {
	/**
	 * The connection.
	 */
	private ServerSession connection;

	/**
	 * Single invoke flag.
	 */
	private boolean finished;

	/**
	 * Run counter.
	 */
	private volatile int counter;

	/**
	 * Sets the connection.
	 * 
	 * @param connection
	 *            the connection.
	 */
	final void setConnection(ServerSession connection) {
		this.connection = connection;
	}

	/**
	 * Calls {@link #onSuccess()} once; I/O errors are ignored.
	 * 
	 * @return <code>true</code> on the first call, <code>false</code> on
	 *         later calls.
	 */
	public final boolean execute() {
		synchronized (this) {
			// Checked and set under the lock so two threads cannot both run onSuccess.
			if (finished) {
				return false;
			}
			finished = true;
		}
		try {
			onSuccess();
		} catch (IOException ignored) {
		}
		return true;
	}

	/**
	 * Called once by {@link #execute()}.
	 * 
	 * @throws java.io.IOException if an I/O error occurred.
	 */
	protected abstract void onSuccess() throws IOException;

	/**
	 * Starts task for handling single operation.
	 * 
	 * @throws java.io.IOException if exceptions occurs.
	 */
	protected abstract void run() throws IOException;

	/**
	 * Runs the task; on an I/O error the connection is disconnected.
	 */
	final void runSafely() {
		try {
			run();
		} catch (IOException ioe) {
			// The connection must have been set before; otherwise this throws
			// NullPointerException.
			connection.disconnect();
		}
	}

	/** 
	 * Reads a byte from the server.
	 * 
	 * @param okPrefix expected prefix.
	 * @param errBuff error buffer.
	 * 
	 * @return byte read.
	 * @exception IOException if an I/O error occurred.
	 */
	abstract byte readByte(byte okPrefix, byte[] errBuff) throws IOException;

	/**
	 * Write task command.
	 * 
	 * @throws java.io.IOException if an I/O error occurred
	 */
	abstract void write() throws IOException;

	/**
	 * Gets stream for data expected to be read.
	 */
	abstract DataInputStream openStream();

	/**
	 * Gets the run counter.
	 * 
	 * @return count
	 */
	final int getCounter() {
		return counter;
	}

	/**
	 * Increments the run counter.
	 * 
	 * @return the counter value before the increment.
	 */
	static int incrementCounter(StreamTask task) {
		// Post-increment on a volatile is not atomic, so concurrent callers can lose counts.
		return task.counter++;
	}

	static ServerSession getConnection(StreamTask task) {
		return task.connection;
	}
}
