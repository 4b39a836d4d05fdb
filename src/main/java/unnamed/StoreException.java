package unnamed;

/**
 * Raised when a stored record has the wrong type or version.
 */
public class StoreException extends WrappedIOException {

	public StoreException(String message) {
		super(message);
	}

	public String getDescription() {
		return getMessage();
	}
}
