package unnamed;

/**
 * The table of voice clips: one named resource per instruction index.
 */
public interface RawSource {
	int getBlockCount();

	/**
	 * Base name of the clip resource of block i.
	 */
	String getResourceName(int i);

	/**
	 * Blocks that are not loaded in advance.
	 */
	boolean isDeferred(int i);

	/**
	 * Blocks dropped from the cache once played.
	 */
	boolean isReleasable(byte i);
}
