package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The LoginTask class defines a server login task. The task sends an 
 * authentication request passing user name, password and locale 
 * information.
 */
public final class LoginTask extends Task {
	/** The user name. */
	private final String userName;

	/** The password. */
	private final String password;

	/** The connector. */
	private ConnectionKeeper connector;

	/**
	 * Instantiates a new login task.
	 * @param username the user name
	 * @param password the password
	 */
	public LoginTask(String username, String password) {
		this.userName = username;
		this.password = password;
	}

	public boolean isAvailable() throws AppException2 {
		final AppController app = AppController.getInstance();
		final ServiceHub userData = app.getProfileStore();
		connector = app.getNavigator();
		boolean result;
		ServerSession session = null;

		try {
			session = connector.openSession();
			try {
				final DataOutputStream output = session.beginWrite();
				output.writeUTF(userName);
				output.writeUTF(password);
				// The order of the four strings is the request format the server expects.
				output.writeUTF(app.getLocalized("naviexpert.locale"));
				output.writeUTF(app.getPlatform().getLocale());
				final byte needLogin = session.exchange((byte) 15);
				final DataInputStream input = session.getInput();
				// Reply 17 carries the session id; any other reply is read as an error.
				if (needLogin == 17) {
					final String sessionId = input.readUTF();
					userData.tickSession();
					userData.getSession().setValues(sessionId, userName);
					return true;
				} else {
					ErrorHandler.readError(session, needLogin);
				}
			} catch (ConfigException e) {
				throw new AppException2(e.getMessage());
			} catch (WrappedIOException e) {
				// The session is ticked before the coded error is thrown.
				userData.tickSession();
				ErrorHandler.throwWithCode(e, 116);
			} catch (IOException e) {
				// An I/O error after cancel, or while still connected, returns false instead of
				// throwing.
				if (!stopped && !connector.isConnected()) {
					throw new AppException2(110);
				}
			}
			result = false;
		} catch (AppException e) {
			throw AppException2.fatal(e.getMessage());
		} catch (InterruptedException e) {
			result = false;
		} finally {
			if (session != null) {
				// Pending data is cleared on every path, including success and thrown errors.
				session.clearPending();
			}
		}
		return result;

	}

	public void cancel() {
		super.cancel();
		// connector is set only in isAvailable, so it may still be null here.
		final ConnectionKeeper current = connector;
		if (current != null) {
			current.closeSession();
		}
	}
}
