/*
 * Answers findChild by letting put fill a one-slot array that is reused across calls, then reading
 * back slot 0.
 */
package unnamed;

class StringLookup extends CompositeSequence implements TextLookup {
	private final String[] buffer;

	StringLookup() {
		buffer = new String[1];
	}

	public String findChild(int id) {
		put(id, buffer);
		return buffer[0];
	}
}
