package unnamed;

/**
 * Callback contract receiving either an int value or a boolean flag.
 */
public interface ValueListener {
	public void onValue(int varName);
	public void onFlag(boolean value);
}
