/*
 * Runs one server-backed operation. isAvailable takes the connection from AppController, opens a
 * session, performs the handshake and returns the subclass's doRun result. Failures become
 * AppException2 while the task is still running; once stopped, the operation just returns false.
 * cancel closes the session on the connection that isAvailable stored.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

public abstract class AsyncOperation extends Task {
	protected ConnectionKeeper connection;
	protected ServerSession session;

	public AsyncOperation(Titled listener) {
		super(listener);
	}
	
	public AsyncOperation() {
	}

	/**
	 * Returns false at once if the task is already stopped, without touching the connection.
	 */
	public final boolean isAvailable() throws AppException2 {
		if (stopped == true)
			return false;

		connection = AppController.getInstance().getNavigator();

		try {
			// The title is saved before message code 628 is reported and is restored after the
			// handshake.
			String title = getTitle();
			reportMessageCode(628);
			session = connection.openSession();

			try {
				connection.performHandshake();
				setTitle(title);
				return doRun();
			} catch (InterruptedIOException e) {
				// An interrupted read after cancel counts as a stop, not an error.
				if (stopped == false)
					throw new AppException2(110, e);

				return false;
			} catch (MessageException e) {
				throw new AppException2(
						new StringBuffer().append(
								StringTable.getString(11)).append('\n').append(
								e.getMessage()).toString());
			} catch (IOException e) {
				// A plain IOException is an error only when the task is still running and the
				// connection has dropped; otherwise the operation reports false.
				if (stopped == false && connection.isConnected() == false)
					throw new AppException2(110);

				return false;
			} catch (ConfigException e) {
				throw new AppException2(e.getMessage());
			}
		} catch (AppException e) {
			throw new AppException2(e.getMessage());
		} catch (InterruptedException e) {
		} finally {
			// Runs on success, failure and stop alike, so pending session state never outlives the
			// call.
			if (session != null)
				session.clearPending();
		}

		return false;
	}

	public synchronized void cancel() {
		super.cancel();

		if (connection != null) {
			connection.closeSession();
		}
	}

	protected abstract boolean doRun() throws IOException, AppException2, ConfigException;

	public static final AsyncOperation create() {
		return new AlwaysOnToggle();
	}
}
