/*
 * Creates and owns the application's persistent stores and the account session, and hands them out
 * through getters. The constructor obtains the session before building any store. initModules must
 * then be called to load the stored records; a store that fails to load is cleared and its error
 * logged. applyFlags clears chosen stores from a seven-entry flag array. loadTrip replaces the
 * trip-type table from a stream and revalidates the selected trip type against it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ServiceHub {
	private AccountManager session;

	private final DeviceStore gameState;
	private final PoiFilterSettings profileStore;
	private final RouteGroups statsStore;
	private final MapList routeStore;
	private final MapFileSelector tripStore;
	private final PointsSettings timeStore;
	private final RecentPoints mapStore;
	private final PreferenceRegistry settings;
	private final SoundPreferences resultStore;
	private final NightVisionMode settingsHandler;
	private final TripTypeSettings ratingStore;
	private final WaypointStore hintStore;

	public ServiceHub() {
		loadSession();
		settings = new PreferenceRegistry();
		resultStore = new SoundPreferences();
		// settings must already exist here, because NightVisionMode is given it.
		settingsHandler = new NightVisionMode(settings);
		gameState = new DeviceStore();
		routeStore = new MapList();
		profileStore = new PoiFilterSettings();
		statsStore = new RouteGroups();
		timeStore = new PointsSettings();
		mapStore = new RecentPoints();
		tripStore = new MapFileSelector();
		ratingStore = new TripTypeSettings();
		hintStore = new WaypointStore();
	}

	public final void initModules() {
		// Ten stores are loaded here; resultStore and settingsHandler are not.
		runSafely(settings, 326);
		runSafely(gameState, 78);
		runSafely(profileStore, 297);
		runSafely(statsStore, 298);
		runSafely(timeStore, 576);
		runSafely(routeStore, 504);
		runSafely(mapStore, 311);
		runSafely(tripStore, 112);
		runSafely(ratingStore, 113);
		runSafely(hintStore, 113);
	}

	private void loadSession() {
		try {
			session = AccountManager.getInstance();
		} catch (Exception ex) {
			// The first failure is logged and the lookup is retried once; a second failure aborts
			// construction.
			ErrorHandler.logError(ex, 322);
			try {
				session = AccountManager.getInstance();
			} catch (Exception ex2) {
				// The message suffix separates an AppException3, whether bare or wrapped in
				// WrappedIOException, from any other failure.
				if (ex2 instanceof AppException3
						|| (ex2 instanceof WrappedIOException && ((WrappedIOException) ex2).cause instanceof AppException3)) {
					throw new RuntimeException(StringTable.getString(321)
							+ StringTable.getString(313));
				} else {
					throw new RuntimeException(StringTable.getString(321)
							+ StringTable.getString(316));
				}
			}
		}
	}

	/**
	 * A load IOException leaves the store cleared rather than half-loaded, then logs the given
	 * code.
	 */
	private static void runSafely(StoredRecord t, int errorCode) {
		try {
			t.load();
		} catch (IOException e) {
			t.clear();
			ErrorHandler.logError(e, errorCode);
		}
	}

	public AccountManager getSession() {
		return session;
	}

	public DeviceStore getGameState() {
		return gameState;
	}

	public MapList getRouteStore() {
		return routeStore;
	}

	public PointsSettings getTimeStore() {
		return timeStore;
	}

	public PointsSettings getPointsSettings() { return timeStore; }

	public RecentPoints getMapStore() {
		return mapStore;
	}

	public RecentPoints getRecentPoints() { return mapStore; }

	public PreferenceRegistry getSettings() {
		return settings;
	}

	public PreferenceRegistry getPreferences() { return settings; }

	public PreferenceRegistry getRegistry() { return settings; }

	public PreferenceRegistry getStore() { return settings; }

	public PreferenceRegistry getConfig() { return settings; }

	public PreferenceRegistry getPrefs() { return settings; }

	public WaypointStore getHintStore() {
		return hintStore;
	}

	public WaypointStore getWaypointStore() { return hintStore; }

	public void tickSession() {
		try {
			session.clearValues();
		} catch (WrappedIOException ex) {
		}
	}

	public MapFileSelector getTripStore() {
		return tripStore;
	}

	public PoiFilterSettings getProfileStore() {
		return profileStore;
	}

	public RouteGroups getStatsStore() {
		return statsStore;
	}

	public NightVisionMode getSettingsHandler() {
		return settingsHandler;
	}

	public RecordTable getRating() {
		return ratingStore.getTypes();
	}

	public SoundPreferences getResultStore() {
		return resultStore;
	}

	/**
	 * Needs at least seven entries. Index 0 clears the device store, 1 the points settings, 2 the
	 * recent points, 3 both preferences and POI filters, 4 the map file selection, 5 the route
	 * groups and 6 the odometer.
	 */
	public void applyFlags(boolean[] selected) {
		if (selected[0]) {
			gameState.clear();
		}
		if (selected[1]) {
			timeStore.clear();
		}
		if (selected[2]) {
			mapStore.clear();
		}
		if (selected[3]) {
			settings.clear();
			profileStore.clear();
		}
		if (selected[4]) {
			tripStore.clear();
		}
		if (selected[5]) {
			statsStore.clear();
		}
		if (selected[6]) {
			AppController.getInstance().getOdometer().clear();
		}
	}

	public void loadTrip(DataInputStream input) throws IOException {
		ratingStore.readFrom(input);
		RecordTable trips = ratingStore.getTypes();
		ratingStore.markModified();
		// The int is always consumed from the stream and is passed as getLong's fallback argument.
		int key = (int) settings.getLong("user.trip_type", input.readInt());
		boolean found = false;
		TrptMessage[] messages = trips.getRecords();
		for (int i = 0; i < messages.length; ++i) {
			if (messages[i].value == key) {
				found = true;
				break;
			}
		}
		// A type absent from the loaded table resets the preference to 0; for example, key 3
		// against record values 0 and 2 stores 0.
		if (!found) {
			settings.putLong("user.trip_type", 0);
		} else {
			settings.putLong("user.trip_type", key);
		}
		// save runs after the preference update and persists the table that was marked modified
		// above.
		ratingStore.save();
	}
}
