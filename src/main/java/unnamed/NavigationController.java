/*
 * Runs the main navigation menus as loops. Each pass reads the chosen option from the menu
 * snapshot, matches it by reference, and stops when the choice is null. AppException2 raised by an
 * action is displayed and the menu is shown again. Routes from the prompts go through presentItem
 * and deliverItem: the odometer is cleared, a screen is picked, map state is reset, the trip type
 * is confirmed, navigator availability is checked, and a TypedRecord start point is resolved
 * before the map controller starts. WrappedIOException from the trip store is rethrown as
 * AppException2 with key 103.
 */
package unnamed;

import java.util.Vector;

public class NavigationController {
	private final AppController app;

	public NavigationController(final AppController controller) {
		this.app = controller;
	}

	public void run() {
		final LocationSource locationProvider = app.getLocationProvider();

		final LabeledValue gps = new LabeledValue(254);
		final LabeledValue simulation = new LabeledValue(154);
		final LabeledValue navi = new LabeledValue(200);
		final LabeledValue more = new LabeledValue(284);

		// Without a stored GPS receiver only the navi and more entries are offered, so the gps and
		// simulation branches cannot be reached.
		final LabeledValue[] choices = app.isLoggedIn() ? new LabeledValue[] { gps,
				simulation, navi, more } : new LabeledValue[] { navi, more };

		final Callback menu = app.getScreenManager()
				.show(StringTable.getString(241), choices);
		while (true) {
			// Fetched again on every pass, so a change in what getMapLayer returns is used on the
			// next choice.
			final MapController map = app.getMapLayer();
			try {
				final LabeledValue choice = menu.getSnapshot().target;

				if (choice == null) {
					return;
				}
				
				if (choice == gps) {
					// If GPS is not ready, this choice does nothing and the menu comes back.
					if (locationProvider.isGPSReady()) {
						app.getProfileStore().getHintStore().getWaypoints().reset();

						final RouteCursor2 element = CommandFlow.createEmpty();
						if (element != null) {
							map.resetState();

							presentItem(element, map);
						}
					}
				}
				else if (choice == simulation) {
					final NavigationScreen driveScreen = NavigationScreen
							.newDriveScreen(map);
					// A search is requested only when the map has a source; the screen is updated
					// either way.
					if (map.hasSource()) {
						writeSettings(map);
					}
					driveScreen.update();
				}
				else if (choice == navi) {
					final NavigationScreen trackScreen = NavigationScreen
							.newTrackScreen(map);
					// The screen is finished instead of updated when the guidance prompt is
					// dismissed or yields no route.
					if (handleVoiceGuidance(map)) {
						trackScreen.update();
					}
					else {
						trackScreen.finish();
					}
				}
				else if (choice == more) {
					runSecondary();
				}
			} catch (AppException2 javaMeException) {
				javaMeException.display();
			}
		}
	}

	private void runSecondary() {
		final LabeledValue street = new LabeledValue(255);
		final LabeledValue coord = new LabeledValue(642);
		final LabeledValue go = new LabeledValue(94);
		final LabeledValue settings = new LabeledValue(261);
		final LabeledValue images = new LabeledValue(242);
		final LabeledValue track = new LabeledValue(564);
		final Vector items = new Vector();
		items.addElement(street);
		items.addElement(coord);
		items.addElement(settings);
		items.addElement(images);
		items.addElement(track);
		final LabeledValue[] choices = new LabeledValue[items.size()];
		items.copyInto(choices);
		final Callback menuDialog = AppController.getInstance()
				.getScreenManager().show(StringTable.getString(241), choices);

		while (true) {
			final MapController mapController = app.getMapLayer();
			try {
				final LabeledValue choice = menuDialog.getSnapshot().target;

				if (choice == null) {
					// Returns to run, whose loop shows the main menu again.
					break;
				}
				
				if (choice == coord) {
					// The waypoint editor (title 642) works on the stored waypoints and returns null
					// when it is cancelled.
					final RouteCursor2 element = CommandFlow
							.runFlow(app.getProfileStore()
									.getHintStore().getWaypoints());
					if (element != null) {
						presentItem(element, mapController);
					}
				}
				else if (choice == go) {
					mapController.resetState();
					MessageDialog.showMessageKey(243);
				}
				else if (choice == street) {
					final RouteCursor2 element2 = CommandFlow
							.buildFromPrompt(app);
					if (element2 != null) {
						presentItem(element2, mapController);
					}
				}
				else if (choice == settings) {
					SettingsMenu.editTripType();
				}
				else if (choice == track) {
					final MapScreen2 mapScreen = MapScreen2
							.create(mapController);
					if (handleVoiceGuidance(mapController)) {
						mapScreen.update();
					}
					else {
						mapScreen.finish();
					}
				}
				else if (choice == images) {
					final GameScreen driveScreen = NavigationScreen
							.newFreeScreen(mapController);
					if (handleVoiceGuidance(mapController)) {
						driveScreen.update();
					}
					else {
						driveScreen.finish();
					}
				}
			} catch (AppException2 javaMeException) {
				javaMeException.display();
			}
		}
	}

	/**
	 * With no stored trip map, goes straight to the route prompt. Otherwise it asks: speak
	 * requests a search on the stored map and returns true, drive runs the prompt, and dismissing
	 * returns false.
	 */
	private boolean handleVoiceGuidance(final MapController mapController)
			throws AppException2 {
		final LabeledValue speak = new LabeledValue(345);
		final LabeledValue drive = new LabeledValue(255);
		final LabeledValue[] choices = new LabeledValue[] { speak, drive };
		try {
			if (!app.getProfileStore().getTripStore().mapExists()) {
				return speakCurrent(mapController);
			}
			while (true) {
				final Callback menu = app.getScreenManager().show(
						StringTable.getString(241), choices);
				final LabeledValue choice = menu.getSnapshot().target;

				if (choice == null) {
					return false;
				}
				
				if (choice == speak) {
					writeSettings(mapController);
					return true;
				}
				
				if (choice == drive) {
					return speakCurrent(mapController);
				}
				continue;
			}
		} catch (WrappedIOException wrappedIOException) {
			throw new AppException2(103, wrappedIOException);
		}
	}

	/**
	 * Resets map state, then prompts. Returns true only if a route was built and then delivered.
	 */
	private boolean speakCurrent(final MapController mapController)
			throws AppException2 {
		mapController.resetState();
		final RouteCursor2 element = CommandFlow.buildFromPrompt(app);
		if (element != null) {
			// The odometer is cleared only once a route has actually been obtained.
			app.getOdometer().clear();
			return deliverItem(element, 0, mapController);
		}
		return false;
	}

	public void finishInput(final MapController mapController)
			throws AppException2 {
		if (mapController.hasSource()) {
			writeSettings(mapController);
		}
		NavigationScreen.newFreeScreen(mapController).update();
	}

	/**
	 * Succeeds only if the trip type dialog is confirmed and the navigator is available. index is
	 * passed on to startWith, and every call here uses 0.
	 */
	private boolean deliverItem(final RouteCursor2 element, final int index, final MapController mapController)
			throws AppException2 {
		if (SettingsMenu.showTripTypeDialog(false)) {
			
			if (!this.app.getNavigator().isAvailable()) {
				return false;
			}
			
			final GpsCoordinate obj = (GpsCoordinate) element.current();
			// A TypedRecord current point is replaced with a coordinate from the location
			// provider; if none is obtained, AppException2 638 is thrown. A repeating cursor has
			// its existing object overwritten through copyFrom. Otherwise the cursor swaps in a
			// new GpsCoordinate built from the fix.
			if (obj instanceof TypedRecord) {
				GpsCoordinate create = CoordinateWaiter
						.obtainCoordinate(this.app.getLocationProvider());
				if (create == null) {
					throw new AppException2(638);
				}
				if (element.isRepeating()) {
					obj.copyFrom(create);
				}
				else {
					element.replace(obj, new GpsCoordinate(create));
				}
			}
			mapController.startWith(element, index);
			return true;
		}
		return false;
	}

	public void enqueueItem(final ItemList list) throws AppException2 {
		presentItem(new RouteCursor2(list), app.getMapLayer());
	}

	/**
	 * Logged-in users get the drive screen and others get MapScreen2. The screen is created before
	 * the map is reset and is updated only if delivery succeeds.
	 */
	public void presentItem(final RouteCursor2 element, final MapController mapController)
			throws AppException2 {
		this.app.getOdometer().clear();

		GameScreen driveScreen;
		if (app.isLoggedIn()) {
			driveScreen = NavigationScreen.newDriveScreen(mapController);
		}
		else {
			driveScreen = MapScreen2.create(mapController);
		}
		
		mapController.resetState();
		
		if (this.deliverItem(element, 0, mapController)) {
			driveScreen.update();
		}
	}

	private void writeSettings(final MapController mapController)
			throws AppException2 {
		try {
			final MapFileSelector mapFileSelector = app.getProfileStore()
					.getTripStore();
			// A missing stored map is raised as fatal key 244. Otherwise a search is requested by
			// the map's name.
			if (!mapFileSelector.mapExists()) {
				throw AppException2.fatal(244);
			}
			mapController.requestSearch(mapFileSelector
					.getMapName());
		} catch (WrappedIOException wrappedIOException) {
			throw new AppException2(103, wrappedIOException);
		}
	}
}
