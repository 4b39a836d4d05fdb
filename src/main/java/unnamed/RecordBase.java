package unnamed;

/**
 * Unchecked error of the cipher layer.
 */
public class RecordBase extends RuntimeException {

	public RecordBase() {
	}

	public RecordBase(String message) {
		super(message);
	}
}
