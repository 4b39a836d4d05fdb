package unnamed;

import java.util.Hashtable;

/**
 * The map view MapController drives: guidance set-up, task progress and results, and text
 * through TextHandler.
 */
public interface TripListener extends TextHandler, SelectionListener {

	void onSettingsLoaded(RouteNavigator routeNavigator);
	void onTripSaved(RouteIndex routeIndex, ItemLoader itemLoader, RouteSearch routeSearch,
			long l, int i);
	void onDataReceived(Hashtable hashtable);

	/** Moves the view to the point, see MapController.centerOn. */
	void moveTo(GeoCoordinate point);

	/** Ends the progress display of a finished task. */
	void close();

	/** Ends the screen. */
	void finish();

	void refresh();

	void showError(String message);

	void showStatus(String message);

	/** Drops what the view can rebuild, after an out-of-memory failure. */
	void releaseMemory();

	/** Clears the map display, e.g. before a new map is shown. */
	void resetDisplay();

	void clearText();

}
