package unnamed;

import java.util.Vector;

/** 
 * Handler for a vector of results.
 */
public interface ResultHandler extends RawSource {
	/** 
	 * Handles the given results. 
	 * 
	 * @param items the result items.
	 * @param color the color passed with the results.
	 * @param background the flag passed with the results.
	 */
	void handleResult(Vector items, ColorRgb color, boolean background);

	/** Code of the pause played before a hands-free message. */
	int getPrePauseCode();

	/** Code of the pause played between segments. */
	int getPauseCode();
}
