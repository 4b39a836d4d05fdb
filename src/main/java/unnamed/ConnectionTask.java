/*
 * Opens one connection on a worker thread and wraps it in a stream object chosen by connection
 * type, storing any failure for rethrowFailure. On every exit, performTask marks itself finished,
 * removes itself from the owner pool's thread list and wakes waiters on it. cancel and performTask
 * share this task's lock, so a connection that is cancelled while opening is closed once opening
 * completes or when the task finishes.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

class ConnectionTask extends WorkerThread {
	private final String url;
	private Throwable failure;
	private Connection connection;
	private StreamTask streamWrapper;
	private boolean cancelled;
	private boolean finished;
	private final ConnectionPool owner;

	public ConnectionTask(ConnectionPool owner, String url) {
		super("Connector: " + url, ConnectionPool.getLock(owner));
		this.owner = owner;
		this.url = url;
	}

	public boolean performTask() {
		try {
			Connection connection = Connector.open(url);
			synchronized (this) {
				// A cancel that arrived while open was blocking closes the new connection here.
				if (cancelled) {
					connection.close();
					return false;
				}
			}
			this.connection = connection;
			if (connection instanceof HttpConnection) {
				HttpConnection conn = (HttpConnection) connection;
				streamWrapper = new HttpPacketConnection(conn);
			} else if (connection instanceof SocketConnection) {
				SocketConnection conn = (SocketConnection) connection;
				streamWrapper = new SocketLink(conn);
			} else {
				if (connection != null) {
					connection.close();
				}
				// Schemes other than HTTP or socket are closed and then reported as a stored
				// failure through the catch below.
				throw new RuntimeException("Scheme");
			}
		} catch (Throwable ex) {
			failure = ex;
			return false;
		} finally {
			synchronized (this) {
				if (cancelled) {
					closeConnection();
				}
				finished = true;
			}
			synchronized (ConnectionPool.getThreads(owner)) {
				ConnectionPool.getThreads(owner).removeElement(this);
				ConnectionPool.getThreads(owner).notifyAll();
			}
		}
		return false;
	}

	private void closeConnection() {
		if (connection != null) {
			try {
				// With a wrapper present, its execute is called instead of closing the raw
				// connection.
				if (streamWrapper != null) {
					streamWrapper.execute();
				} else {
					connection.close();
				}
			} catch (IOException ex) {
			} finally {
				streamWrapper = null;
				connection = null;
			}
		}
	}

	/**
	 * A missing failure, or one that is not an IOException, RuntimeException or Error, returns
	 * normally.
	 */
	public void rethrowFailure() throws IOException {
		if (failure instanceof IOException) {
			throw (IOException) failure;
		} else if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		} else if (failure instanceof Error) {
			throw (Error) failure;
		}
	}

	public StreamTask getStreamWrapper() {
		return streamWrapper;
	}

	/**
	 * After finishing, the connection is closed at once; before that, the flag makes performTask
	 * close it.
	 */
	public synchronized void cancel() {
		if (finished) {
			closeConnection();
		}
		cancelled = true;
	}
}
