package unnamed;

import java.io.IOException;

/**
 * Item that is loaded from a stream and reports its size.
 */
public interface LoadableItem {
	/**
	 * Gets the size of the item.
	 */
	int getSize();

	/**
	 * Loads the item's content from a stream.
	 *
	 * @param input the input stream to read from
	 * @throws IOException if an I/O error occurred
	 * @throws InstantiationException if loading fails
	 */
	void load(DataReader input) throws IOException, InstantiationException;
}
