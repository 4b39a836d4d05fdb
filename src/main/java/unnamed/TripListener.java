package unnamed;

import java.util.Hashtable;

/**
 * Receives trip events from start through stop or back, and text through TextHandler.
 */
public interface TripListener extends TextHandler {

	void onStart();
	void onSettingsLoaded(RouteNavigator routeNavigator);
	void onTripSaved(RouteIndex routeIndex, ItemLoader itemLoader, RouteSearch routeSearch,
			long l, int i);
	void onStop();
	void onDataReceived(Hashtable hashtable);
	void onBack();

}
