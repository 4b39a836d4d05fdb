/*
 * Persists a string array in the store named SERVER.MESSAGES, with every access synchronized on
 * this object.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MessageStore {
	public synchronized void clearMessages() {
		AppController.getInstance().getServices().deleteStore("SERVER.MESSAGES");
	}

	public synchronized void saveMessages(String[] messages) throws IOException {
		try {
			OutputStream stream = AppController.getInstance().getServices().openOutput("SERVER.MESSAGES");
			try {
				StreamUtil.writeStringArray(messages, stream);
			} finally {
				StreamUtil.closeOutputQuietly(stream);
			}
		} catch (IOException ex) {
			// A failed write deletes the store, so a later load sees no messages instead of
			// partial data, and the error still reaches the caller.
			clearMessages();
			throw ex;
		}
	}

	public synchronized String[] loadMessages() {
		try {
			InputStream stream = AppController.getInstance().getServices().openInput("SERVER.MESSAGES");
			try {
				return StreamUtil.readStringArray(stream);
			} finally {
				StreamUtil.closeInputQuietly(stream);
			}
		} catch (StoreNotFoundException ex) {
			// We'll just pretend that nothing has been saved.
		} catch (IOException ex) {
			// Unreadable data is deleted, and the method falls through to return an empty array.
			clearMessages();
		}

		return new String[0];
	}

}
