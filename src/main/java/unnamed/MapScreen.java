/*
 * Drives an interactive map whose camera (the `player` object: `start` point, `end` heading point,
 * zoom in `y`, vertical anchor in `x`) follows a zoom selector, a cursor overlay and GPS readings,
 * in one of three modes fixed at construction. The factory methods build the screen, and
 * `refreshView` then loads the stored zoom and preferences, places the camera and calls `runLoop`.
 * Key, press, drag and tick handlers move the cursor or the camera, and nearly all of them end in
 * `applyCameraState`, which sets the tilt, sends zoom changes to the owner, submits the camera to
 * `mapView` and restyles the overlays. GPS events arrive through `onGpsEvent` under `lock2` and
 * are dropped once `tick` has marked the screen disposed.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

/**
 * A map screen combined with the position cursor 
 */
public class MapScreen extends GameScreen implements Ticker, GpsListener {
	
//-----|-----------------------------------------------------------------------> Constants
	/* Zooming Increments */
	private static final long ZOOM_STEP_SMALL = 	FixedMath.toFixed(2L);
	/**
	 * The three steps are the stops used by the context menu: zoom option 207 goes down to MEDIUM
	 * and then to SMALL, and option 210 goes up to MEDIUM and then to LARGE; 207 is offered only
	 * above SMALL and 210 only below LARGE.
	 */
	private static final long ZOOM_STEP_MEDIUM = 	FixedMath.toFixed(10L);
	private static final long ZOOM_STEP_LARGE = 	FixedMath.toFixed(100L);

	/** Key codes returned for the logical keys from 8 on */
	private static final int[] resourceIds = new int[] {
		211, 227, 205, 435, 358, 278, 419
	};

	
	/** Scale used when a view starts at the default zoom */
	public static final long DEFAULT_SCALE 			= ZOOM_STEP_SMALL;
	/** 0 browsing, 1 navigation, 2 2D record mode */
	private final int mode;
	/**
	 * Shown only while navigating (`setSound`), tilted with the 3D view and offset by the camera
	 * heading from `player.getLength()`.
	 */
	private final PointerOverlay positionOverlay; 
	/** Cursor renderer */
	private final MapOverlay cursor;
	/**
	 * Holds the camera scale; `applyCameraState` copies it into `player.y` and reports it to the
	 * owner when it changes.
	 */
	private final TimedValueSelector zoom;
	/**
	 * Gets its state byte from each GPS event, the speed (or -1 when unknown) and the visible
	 * satellite count.
	 */
	private final DistanceIndicator gpsStatus;
	/**
	 * Its total is set to the distance to `destination` on each new position, and `onMessage` sets
	 * its label.
	 */
	private final MemoryIndicator destinationBanner;
	/**
	 * Toggled by logical key 13; while it is visible its time is refreshed on every position
	 * event.
	 */
	private final StatusBar compassPanel;
	/**
	 * Visible only when a destination exists; it is synced to the device position on each new
	 * reading.
	 */
	private final ProgressIndicator guidancePanel;
	/**
	 * Only `setSound` sets this, to true solely when a route exists outside record mode; `tick`
	 * clears it directly.
	 */
	private boolean navigating;
	/** Flag if the view follows the GPS position */
	private boolean followGps;
	/**
	 * True when the last press landed on a `pressTracker` element; `onRelease` acts on arrows or
	 * the menu only then, and `showContextMenu` opens no menu while it is set.
	 */
	private boolean arrowEnabled;
	/** Last position from GPS */
	private final GeoCoordinate currentPosition;
	/**
	 * The reading before `currentPosition`; after a projected snap the heading is extrapolated
	 * from it.
	 */
	private final GeoCoordinate previousPosition;		
	/**
	 * The raw last reading, compared with each new one so repeats skip the full update;
	 * `onSignalLost` clears it.
	 */
	private final GeoCoordinate lastPosition;
	/**
	 * A point ahead of the current position, taken from `gpsData[1]` or derived with `addOffset`.
	 */
	private final GeoCoordinate headingPoint;
	/** Time of the last user interaction */
	private long lastUpdateTime;
	private boolean disposed;
	/**
	 * Guards `disposed`, so a GPS callback either finishes before `markDisposed` or sees the flag
	 * and returns.
	 */
	private final Object lock2;
	/**
	 * Set only by `createRouteView`; when it is null the guidance panel stays hidden and no
	 * distance is computed.
	 */
	private GpsCoordinate destination;	
	/**
	 * Time of the previous press, used for double taps and for long presses in `onTick`; 0 stops a
	 * later tap from pairing with it.
	 */
	private long lastTapTime;
	/**
	 * Editor for a direction arrow, opened by `startGuidance2` for option 1; while it is visible,
	 * zoom and pan input rotates or moves it instead.
	 */
	private DirectionArrow routeEditor;
	/**
	 * Result of `TrackConfig.readGpsMode`; only option 1 goes through the route editor before a
	 * track is queued.
	 */
	private byte selectedOption;
	/**
	 * Screen point of the pointer-driven cursor in scaled pixels; several paths reset it to the
	 * middle of the map area.
	 */
	private int centerX;
	private int centerY;
	/**
	 * True only while `applyInput` pans by key on a pointer device, so `computeZoomScale` leaves
	 * out its pointer factor of 2.
	 */
	private boolean zoomedByPointer;
	/**
	 * -1 after a press, so `onTick` watches for a long press; otherwise it counts ticks, and at 3
	 * the pointer cursor is hidden.
	 */
	private int idleCounter;

	/**
	 * Wires keys and overlays but places no camera; the factory methods finish the setup.
	 */
	private MapScreen(MapController parent, int mode) {
		super(parent);
		this.idleCounter = 0;
		this.mode = mode;

		player = new Position();
		mapKey(0, 4);
		mapKey(11, 10);
		
		// The saved zoom, read with the key map table timestamp as its default, becomes the
		// starting zoom in `refreshView` unless record mode or GPS following overrides it.
		startTime = AppController.getInstance().getProfileStore().getStore().getLong(
				"mapview.zoom2d.value.static", AbstractKeyMap.TABLE.timestamp);
				
		addExtra(11);
		
		// Navigation and record modes both map logical key 5 to 9 and differ only in what key 16
		// maps to; browse mode keeps the defaults.
		switch (mode) {
		case 1:
			mapKey(5, 9);
			mapKey(16, 9);
			break;
		case 2:
			mapKey(5, 9);
			mapKey(16, 12);
			break;
		default:
			break;
		}
		// Makes this screen the owner's callback; `renderSnapshot` restores the previous listener
		// afterwards.
		parent.setCallback(this);
		parent.resetState();
		
		positionOverlay = new PointerOverlay(mapView);
		cursor = new MapOverlay(mapView);
		guidancePanel = new ProgressIndicator(mapView);
		routeEditor = new DirectionArrow(mapView);
		zoom = new TimedValueSelector();
		gpsStatus = new DistanceIndicator();
		destinationBanner = new MemoryIndicator();
		compassPanel = new StatusBar();

		currentPosition = new GeoCoordinate();
		previousPosition = new GeoCoordinate();
		lastPosition = new GeoCoordinate();
		headingPoint = new GeoCoordinate();
		lastUpdateTime = System.currentTimeMillis();
		// `new Integer` always creates a distinct object, so each screen locks its own monitor.
		lock2 = new Integer(666);
		

		canvas.addFirstChild(guidancePanel);
		canvas.addFirstChild(pressTracker);
		canvas.addFirstChild(destinationBanner);
		canvas.addFirstChild(gpsStatus);
		canvas.addFirstChild(compassPanel);
		canvas.addFirstChild(zoom);
		canvas.addFirstChild(cursor);
		canvas.addFirstChild(routeEditor);
		canvas.addFirstChild(positionOverlay);
		canvas.addFirstChild(mapView);
		
		// The centre is taken from the full screen the loop shows, not the smaller normal canvas.
		((ScalingCanvas)canvas).setFullScreenMode(true);
		centerX = ((ScalingCanvas)canvas).getScaledWidth() / 2;
		centerY = canvas.getMapHeight() / 2;

		// On pointer devices the cursor's second visibility starts off; key input in `applyInput`
		// or a tap that shows the route editor brings it back.
		if (((ScalingCanvas)canvas).hasPointerEvents()) {
			cursor.setVisible2(false);
		}
		// Registered last, so GPS events can arrive once the overlays exist; `onAction`
		// unregisters it.
		AppController.getInstance().getLocationProvider().addListener(this);
	}

	private boolean isBrowseMode() {
		return mode == 0;
	}
	
	/**
	 * Record mode (2) also counts as navigation mode here; code that means mode 1 alone must test
	 * `mode` directly.
	 */
	private boolean isNavigationMode() {
		return mode == 1 || mode == 2;
	}
	
	private boolean isRecordMode() {
		return mode == 2;
	}

	/**
	 * Actual init gets outsourced to a function
	 * which may be called also at other points, too
	 */
	private void refreshView(GeoCoordinate location) {
		AppController app = AppController.getInstance();
		// Navigation and record modes give view mode 1 and browse mode gives 3.
		int viewMode = isNavigationMode() ? 1 : (isBrowseMode() ? 3 : 0);
		owner.setMode(viewMode, null);
		// Called again after the zoom and `navigating` are settled, because the 3D flag depends on
		// both.
		update3dView();
		
		/* Applies the stored day/night switching setting */
		final PreferenceRegistry prefs = app.getProfileStore().getStore();
		// When the preference is unset it is treated as on.
		if (prefs.getBoolean("user.day_night_switching", true)) {
			app.getDayNightSwitcher().refresh();
		}
		owner.setRestricted(prefs.getBoolean("user.autorerouting_enabled", true));
		owner.setGpsEnabled(prefs.getBoolean("user.european_autorerouting_enabled", false));
		// `startTime` holds the zoom read in the constructor or the one `onAction` saved on
		// leaving.
		long zoomValue = startTime;
		
		player.y = zoomValue;
		player.browseMode = isBrowseMode();
		// The selector loops outside browse mode and starts disabled.
		zoom.setLooping(!isBrowseMode()); 
		zoom.setEnabled(false);
		
		// With no explicit location and a current tile, record mode fits the zoom to that tile
		// with `computeLength`; otherwise it uses DEFAULT_SCALE.
		if (isRecordMode()) {
			BoundingBox request = owner.getCurrentTile();
			long scale = (location == null && request != null) ? GameScreen.computeLength(request) : DEFAULT_SCALE;
			zoom.setValueIfChanged(scale);
		} else if (followGps) {
			zoom.setValueIfChanged(DEFAULT_SCALE);
		} else {
			zoom.setValueIfChanged(zoomValue);
		}
		
		gpsStatus.setBarVisible(false);
		compassPanel.setVisible(false);
		guidancePanel.setVisible(destination != null);
		// Decides whether the heading point is re-derived from the start point before the camera
		// is applied.
		boolean force = true;
		// The start point comes from the explicit location first, then the owner's view point,
		// then GPS, and last the owner's centre.
		GeoCoordinate pos = (location != null) ? location : owner.getViewPoint();
		
		if (pos != null) {
			player.start.copyFrom(pos);
		} else {
			LocationSource location2 = app.getLocationProvider();
			/* Without a GPS fix the default position is used */
			if (location2.getCurrentCoordinate(player.start) != 1) {
				owner.centerInto(player.start);
			} else {
				// The location is not forced ahead of the center only when navigating and the
				// provider gave a direction into player.end.
				force = !(navigating && location2.getDirection(player.end) == 1);
				// A GPS position outside the owner's area moves the camera to the centre and
				// forces a new heading point.
				if (!owner.containsPoint(player.start)) {
					owner.centerInto(player.start);
					force = true;
				}
			}
		}
		syncCursorToCamera();
		// Checks `navigating` again against `canNavigate` now that the owner has its mode and
		// settings; this also applies the camera once.
		setSound(navigating);
		// Only with a route and a logged-in user does logical key 9 map to 14 and extra 8 get
		// added.
		if (canNavigate() && app.isLoggedIn()) {			
			addExtra(8);
			mapKey(9, 14);
		}
		if (force) {			
			GameScreen.addOffset(player.end, player.start);
		}
		update3dView();
		applyCameraState();
		mapView.resumeRendering();
		owner.update(player.start, player.end, player.y, true);
		// By the 16.16 fixed-point reading that the tilt comments give (1 << 19 is 0.5), 1 << 21
		// is 32.0; at that zoom or closer the cursor text moves down one row.
		cursor.setTextOffset(zoom.getValue() <= (1 << 21) ? Fonts.ROW_HEIGHT : 0);
		runLoop();
	}
	
	/**
	 * Rebuilds the view with no explicit location, so the owner's view point or GPS decides the
	 * camera.
	 */
	public void update() {
		refreshView(null);
	}

	/**
	 * Returns whether the 3D flag changed, so `refreshIfChanged2` can skip the camera update when
	 * it did not.
	 */
	private boolean update3dView() {
		final boolean buffer = player.threeD;
		// 3D needs active navigation, the `user.3d_view` preference (on by default), a zoom below
		// 20971520 (320.0 in 16.16), and any mode other than record.
		player.threeD =  
			navigating && 
			AppController.getInstance().getProfileStore().getStore().getBoolean("user.3d_view", true) &&
			zoom.getValue() < 20971520L &&
			mode != 2;
		return player.threeD != buffer;
	}
	
	/**
	 * Browse-mode screen; `isPlaying` turns navigation on only if `canNavigate` allows it.
	 */
	public static MapScreen createMapView(
			MapController parent, boolean isPlaying) {
		MapScreen map = new MapScreen(parent, 0);
		map.setSound(isPlaying);
		return map;
	}
	
	/**
	 * Navigation-mode screen; the destination is assigned after construction, and `refreshView`
	 * later shows the guidance panel from it.
	 */
	public static MapScreen createRouteView(
			MapController parent,  GpsCoordinate destination, boolean isPlaying) {
		MapScreen navigation = new MapScreen(parent, 1);
		navigation.destination = destination;
		if (navigation.destination != null) {
			navigation.guidancePanel.setSource(navigation.destination);
		}
		navigation.setSound(isPlaying);
		return navigation;
	}

	/**
	 * Runs a record-mode screen to completion, puts back the listener that the constructor
	 * replaced, and returns the cursor's chosen target, which may be null.
	 */
	public static GpsCoordinate renderSnapshot(
			MapController parent, GeoCoordinate location) {
		
		TripListener listener = parent.getListener();
		MapScreen trackCreator = new MapScreen(parent, 2);
		trackCreator.refreshView(location);
		parent.setCallback(listener);
		return trackCreator.cursor.takeTarget();
	}
	
	private void markDisposed() {
		synchronized (lock2) {
			disposed = true;
		}
	}
	
	/**
	 * Expects the two-element array from `captureState`: element 0 goes to `setRestricted` and
	 * element 1 to `setGpsEnabled`.
	 */
	protected void restoreState(boolean[] buffer) {
		owner.setRestricted(buffer[0]);
		owner.setGpsEnabled(buffer[1]);
	}

	/**
	 * Records `isStopped` and `isGpsEnabled`, then turns both owner settings off until
	 * `restoreState` is given the array.
	 */
	protected boolean[] captureState() {
		boolean[] buffer = new boolean[]{ 	owner.isStopped(),
				owner.isGpsEnabled() };
				owner.setRestricted(false);
				owner.setGpsEnabled(false);
				return buffer;
	}

	/**
	 * The first press with the route editor open only closes it; when `prohibit` is false the
	 * screen stays. Otherwise the screen stops listening to GPS and saves its zoom for the next
	 * `refreshView`.
	 */
	protected boolean onAction(boolean prohibit) {
		if (routeEditor.isVisible()) {
			clearText();
			routeEditor.setVisible(false);
			if (!prohibit) {
				return false;
			}
		}
		AppController app = AppController.getInstance();
		app.getLocationProvider().removeListener(this);
		showText(StringTable.getString(509));
		startTime = zoom.getValue();
		app.getProfileStore().getStore().putLong("mapview.zoom2d.value.static", startTime);
		return true;
	}
	
	/**
	 * Marks the screen disposed first, so GPS callbacks stop before the owner is reset; it clears
	 * the navigation flags directly, leaving overlay visibility as `setSound` last set it.
	 */
	protected void tick() {
		markDisposed();
		owner.resetState();
		SoundPlayer player = AppController.getInstance().getWorker();
		if (player != null) {
			player.stopPlayback();
		}
		navigating = false;
		followGps = false;
	}
	
	private final void applyCameraState() {
		// Equal points give no heading, so the heading point is re-derived from the start.
		if (player.start.equals(player.end)) {
			GameScreen.addOffset(player.end, player.start);
		}
		// Anchor fraction of the map height used by `updateViewport`: 0.85 or 0.5 (3D or 2D) when
		// not navigating, 0.95 or 0.8 when navigating in browse mode, and 0.85 or 0.6 when
		// navigating in modes 1 and 2. Example: toFixed(17) / 20 is 0.85, so on a 200 px map the
		// camera point sits 170 px down.
		long angle;
		if (!isNavigationMode() || !navigating) {
			if (!navigating) {
				angle = player.threeD ? FixedMath.toFixed(17L) / 20L : 1 << 19 ; 					//0.5
			} else {
				angle = player.threeD ? (FixedMath.toFixed(19L) / 20L) : (FixedMath.toFixed(8L) / 10L);
			}
		} else {
			angle = player.threeD ? (FixedMath.toFixed(17L) / 20L) 
							: (FixedMath.toFixed(6L) / 10L);							//0.6
		}
		player.x = angle;
		
		// The owner gets the zoom only when it changed, and with `false` as the last argument,
		// unlike the forced call in `refreshView`.
		if (player.y != zoom.getValue()) {
			player.y = zoom.getValue();
			owner.update(player.start, player.end, player.y, false);
		}
		
		mapView.submit(player);
		positionOverlay.setActive(player.threeD);
		positionOverlay.setOffset(player.getLength());
		// The key cursor overlay is shown only in record mode.
		cursor.setVisible(isRecordMode());
		guidancePanel.setActive(player.threeD);
		owner.setStartPoint(player.start);
	}
	
	/**
	 * With the cursor shown, the camera first moves onto it so the zoom step keeps the cursor's
	 * point; the camera is rebuilt only if `stepUp` reports a change.
	 */
	protected void onRight() {
		if (routeEditor.isVisible()) {
			return;
		}
		if (cursor.isVisible()) {
			resetCursor();
			if (((ScalingCanvas)canvas).hasPointerEvents()) {
				cursor.setVisible2(false);
			}
		}
		if (zoom.stepUp()) {
			update3dView();
			applyCameraState();
			syncCursorToCamera();
			cursor.setTextOffset(zoom.getValue() <= (1 << 21) ? Fonts.ROW_HEIGHT : 0);
		}
		markUpdated();
		syncView();
	}
	
	protected void onLeft() {
		if (routeEditor.isVisible()) {
			return;
		}
		if (cursor.isVisible()) {
			// On a pointer device with the pointer cursor hidden, the cursor is first put back at
			// the centre of the map area so the zoom keeps that point.
			if (((ScalingCanvas)canvas).hasPointerEvents() && !cursor.isVisible2()) {
				centerX = ((ScalingCanvas)canvas).getScaledWidth() / 2;
				centerY = canvas.getMapHeight() / 2;
				snapCursorToCenter();
			}
			resetCursor();
		}
		// Converts the current pointer centre to map coordinates and marks the cursor dirty, so
		// the next press recentres its marker.
		if (((ScalingCanvas)canvas).hasPointerEvents()) {
			cursor.setDirty(true);
			updateViewport(((ScalingCanvas)canvas).getScaledWidth(), canvas.getMapHeight(), centerX, centerY);
		}
		if (zoom.stepDown()) {
			update3dView();
			applyCameraState();
			syncCursorToCamera();
			cursor.setTextOffset(zoom.getValue() <= (1 << 21) ? Fonts.ROW_HEIGHT : 0);
		} else {
			// The cursor is re-synced even when the zoom did not move, because the camera may have
			// been moved onto it.
			syncCursorToCamera();
		}
		markUpdated();
		syncView();
		if (((ScalingCanvas)canvas).hasPointerEvents()) {
			cursor.setVisible2(false);
		}
	}
	
	/**
	 * Synchronizes the camera with the overlay position
	 */
	private void resetCursor() {
		cursor.copyPositionTo(player.start);
		GameScreen.addOffset(player.end, player.start);
	}
	
	/**
	 * Synchronizes the overlay position with the camera
	 */
	private void syncCursorToCamera() {
		// Clears any picked target, since the cursor now stands on the camera point rather than on
		// a marker.
		cursor.setTarget(null);
		cursor.setPosition(player.start);
		if (((ScalingCanvas)canvas).hasPointerEvents()) {
			centerX = ((ScalingCanvas)canvas).getScaledWidth() / 2;
			centerY = canvas.getMapHeight() / 2;
			cursor.setCenterX(centerX);
			cursor.setCenterY(centerY);
		}
	}
	
	/**
	 * Recenters the map on the current GPS position
	 */
	private void centerOnGps() {
		// Uses `gpsData[0]` when the provider has data and the current camera point otherwise,
		// keeping the zoom.
		Object[] gpsData = AppController.getInstance().getLocationProvider().getGpsData();
		if (gpsData != null) {
			owner.centerOn((GeoCoordinate) gpsData[0], zoom.getValue(), true);
		} else {
			owner.centerOn(
					player.start, zoom.getValue(), true);
		}
	}
	
	public void zoomToSelection() {
		GeoCoordinate location = owner.getLastPosition();
		if (location != null) {
			// 1 << 20 is 16.0 in the 16.16 reading.
			zoomToPoint(location, 1 << 20);
		}
	}

	/**
	 * Zooms to the given point
	 */
	private void zoomToPoint(GeoCoordinate target, long zoom) {
		// A null target is ignored; the owner loads the area before the camera and zoom are set,
		// and `setValue` assigns the zoom even when it is unchanged.
		if (target == null) {
			return;
		}
		owner.loadRoute(target, zoom);
		player.start.copyFrom(target);
		this.zoom.setValue(zoom);
		GameScreen.addOffset(player.end, player.start);
		applyCameraState();
	}

	/**
	 * Moves the view and the cursor to the given point
	 */
	public void moveTo(GeoCoordinate target) {
		// Unlike `zoomToPoint` there is no null check; the cursor is re-synced after the camera so
		// both show the target.
		player.start.copyFrom(target);
		GameScreen.addOffset(player.end, player.start);
		applyCameraState();
		syncCursorToCamera();
	}

	public void onGpsEvent(int event, Object[] gpsData, LocationSource locate) {
		synchronized (lock2) {
			if (disposed) {
				return;
			}
			// Speed is read for every event; -1 marks it as unknown.
			long speed = locate.getCurrentSpeed();
			switch (event) {
			// This code and 536870915 and 536870918 set a status state, show a message only while
			// navigating, and clear the speed and last reading through `onSignalLost`.
			case -2147483647:
				gpsStatus.setState((byte) 3);
				if (navigating) {
					showText(StringTable.getString(56));
				}
				onSignalLost();
				break;
			case 536870913:
			case 536870917:
				// A repeat of the last raw reading skips the camera work and only refreshes the
				// banner text.
				if (!lastPosition.isSameAs((GeoCoordinate) gpsData[0])) {
					// Keeps the previous point one reading behind, updating it only when it
					// differs from the current point.
					if (!previousPosition.equals(currentPosition)) {
						previousPosition.copyFrom(currentPosition);
					}
					currentPosition.copyFrom((GeoCoordinate) gpsData[0]);
					lastPosition.copyFrom(currentPosition);
					if (gpsData[1] instanceof GeoCoordinate) {
						headingPoint.copyFrom((GeoCoordinate) gpsData[1]); 
					} else {
						GameScreen.addOffset(headingPoint,currentPosition);
					}
					if (navigating) {
						GeoCoordinate projected = new GeoCoordinate();
						// The owner may project the reading into `projected`; if it does, that
						// projection replaces the current point.
						boolean result = owner.updateOverlay(
								currentPosition, headingPoint, speed,
								projected);
						if (result) {
							positionOverlay.setPrimaryRange(projected);
							// When the projection moved the point, the heading is extrapolated by
							// one step from the previous reading. Example: previous latitude 100
							// and projected 110 give a heading latitude of 120.
							if (!projected.equals(lastPosition)) {
								headingPoint.latitude = projected.latitude
										+ (projected.latitude - previousPosition.latitude); 
								headingPoint.longitude = projected.longitude
										+ (projected.longitude - previousPosition.longitude);
							}
							currentPosition.copyFrom(projected);
						}
						owner.onPosition(currentPosition, headingPoint, player.y);
					}
					// The camera takes the GPS point and heading only while navigating and
					// following; after manual panning it stays put.
					if (navigating && followGps) {
						player.start.copyFrom(currentPosition);
						player.end.copyFrom(headingPoint);
					}
					if (destination != null) {
						GeoCoordinate location = new GeoCoordinate();
						AppController.getInstance().getLocationProvider().getCurrentCoordinate(location);
						guidancePanel.syncTo(location, player.getLength());
						System.out.println("SET DST STRING " + 
								FormatUtil.formatQuantity(
										GeoMath.distanceBetween(
												location,new GeoCoordinate(destination)),
										1 << 20, StringTable.getString(233), StringTable.getString(194)));
						// Distance from the provider's current coordinate to the destination, not
						// from the projected point.
						destinationBanner.setTotalMemory(GeoMath.distanceBetween(location, new GeoCoordinate(destination)));
					}
					applyCameraState();
				} else {
					destinationBanner.updateText();
				}
				gpsStatus.setState((byte) 1);
				if (speed != -1) {
					gpsStatus.setValue(speed);
					/* Follows the GPS again when moving fast and left alone for 5 seconds */
					if (navigating && 
							System.currentTimeMillis() - lastUpdateTime > 5000 &&
								FixedMath.toInt(speed) > 20) {
						startFollowing();
					}
				}
				
				short sats = locate.getVisibleSatellitesNr();
				// A count of zero leaves the last trend shown.
				if (sats > 0) {
					gpsStatus.setTrend(sats);
				}
				if (compassPanel.isVisible()) {
					compassPanel.refreshTime();
				}
				break;
			case 536870914:
				gpsStatus.setState((byte) 4);
				break;
			case 536870915:
				gpsStatus.setState((byte) 3);
				if (navigating) {
					showText(StringTable.getString(54));
				}
				onSignalLost();
				break;
			case 536870918:
				gpsStatus.setState((byte) 2);
				if (navigating) {
					showText(StringTable.getString(136));
				}
				onSignalLost();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Without a fix the speed is shown as unknown, and the next fix is handled in full even when
	 * it repeats the last coordinate.
	 */
	private void onSignalLost() {
		gpsStatus.setValue(-1L);
		lastPosition.longitude = 0L;
		lastPosition.latitude = 0L;
	}

	/**
	 * `setSound(false)` clears the navigation and follow flags and hides the navigation overlays;
	 * the 3D flag is then recomputed, and it drops because navigation is off.
	 */
	private void stopNavigation() { 
			if (navigating) {
				setSound(false);
				showText(StringTable.getString(517));
				GameScreen.addOffset(player.end, player.start);
				update3dView();
				applyCameraState();
			}
	}

	private void startFollowing() {
		// Runs unless navigation and following are both on already; `setSound` sets `followGps`
		// back to false when no route allows navigation.
		if (!navigating || !followGps) {
			followGps = true;
			setSound(true);
			LocationSource locate = AppController.getInstance().getLocationProvider();
			try {
				locate.ensureRunning();
			} catch (AppException2 ex) {
				showText(ex.getMessage());
				return;
			}
			showText(StringTable.getString(518));
			GeoCoordinate currentLocation = new GeoCoordinate(); 
			if (locate.getCurrentCoordinate(currentLocation) != 1) {
				/* 
				 * The camera position is updated by the arrival of a 
				 * new location. 
				 */
			} else {
				player.start.copyFrom(currentLocation);
				/* Derives the camera direction when the provider has none */
				if (locate.getDirection(player.end) != 1){
					GameScreen.addOffset(player.end, player.start);
				}
			}
			update3dView();
			applyCameraState();
		}
	}
	
	/**
	 * Sets navigation state, not audio: navigation is on only if `canNavigate` allows it,
	 * following copies it and free mode is its opposite. The camera is applied before the
	 * overlays, because the tilt depends on the new flag.
	 */
	private void setSound(boolean navigating) {
		this.navigating = navigating && canNavigate();
		followGps = this.navigating;
		player.freeMode = !this.navigating;
		applyCameraState();
		destinationBanner.setVisible(this.navigating);
		gpsStatus.setVisible(this.navigating);
		positionOverlay.setVisible(this.navigating);
	}

	/**
	 * Stops only when navigation and following are both on; any other state starts following.
	 */
	private void toggleNavigation() {
		if (!navigating || !followGps) {
			startFollowing();
		} else {
			stopNavigation();
		}
	}

	/**
	 * Needs a route from the owner and any mode other than record.
	 */
	private boolean canNavigate() {
		return owner.hasRoute() && 
			(mode != 2);
	}
	
	public final void onPress(int x, int y) {
		long time = System.currentTimeMillis();
		if (pressTracker.isShown()) {
			if (!pressTracker.isOverMenu(x, y)) {
				pressTracker.hide();
			}
		}
		int deltaX, deltaY;
		// On key-cursor devices the press is measured from the cursor marker. Elsewhere it is
		// measured from the pointer centre, and a dirty marker is first recentred on the map area.
		if (!routeEditor.isVisible() && !((ScalingCanvas)canvas).hasPointerEvents()) {
			deltaX = x - cursor.getMarkerOffsetX();
			deltaY = y - cursor.getMarkerOffsetY();
		} else {
			if (cursor.isDirty()) {
				cursor.setDirty(false);
				cursor.setMarkerOffsetX(((ScalingCanvas)canvas).getScaledWidth() / 2);
				cursor.setMarkerOffsetY(canvas.getMapHeight() / 2);
			}
			deltaX = x - centerX;
			deltaY = y - centerY;
		}
		// The tap logic runs when the route editor is hidden or `averageColor` holds at the point;
		// otherwise the cursor is shown again for the editor.
		if (!routeEditor.isVisible() || canvas.averageColor(x, y)) {
			/* A second tap close to the first one within a second acts as OK */
			if (time - lastTapTime <= 1000 && deltaX * deltaX + deltaY * deltaY <= 25) {
				snapToPoint(x, y, null);
				dispatchMapped(16);
				// Resetting the time stops a third tap from pairing with this one.
				lastTapTime = 0;
				super.onRelease(0, 0);
				return;	
			}
			lastTapTime = time;
			// A single tap on the map area with no menu open becomes the new centre; on pointer
			// devices, unless it hits a tracker element, the cursor jumps there and picks the
			// nearest marker.
			if (!pressTracker.isShown() && y < canvas.getMapHeight()) {
				centerX = x;
				centerY = y;
				if (((ScalingCanvas)canvas).hasPointerEvents() && !pressTracker.isOverAny(x, y)) {
					cursor.setVisible2(false);
					snapCursorToCenter();
					snapToPoint(x, y, null);
				}
			}
		} else {
			cursor.setVisible2(true);
		}
		super.onPress(x, y);
		arrowEnabled = pressTracker.isOverAny(x, y);
		if (routeEditor.isVisible() && !canvas.averageColor(x, y)) {
			routeEditor.setOrigin(x, y);
		}
		// Only in record mode on key-cursor devices does a press off the tracker and within the
		// canvas pan toward the pressed point.
		if (!arrowEnabled && isRecordMode() && 
				canvas.getHeight() > y && !routeEditor.isVisible() && !((ScalingCanvas)canvas).hasPointerEvents()) {
			panBy(deltaX, deltaY);
		}

		// -1 arms the long-press check, which `onTick` runs on its next tick.
		idleCounter = -1;
		AppController.getInstance().getTimer().schedule(this);
	}
	
	private void snapCursorToCenter() {
		cursor.setCenterX(centerX);
		cursor.setCenterY(centerY);
		updateViewport(((ScalingCanvas)canvas).getScaledWidth(), canvas.getMapHeight(), centerX, centerY);
		cursor.refresh();
	}
	
	private void snapToPoint(int x, int y, int[] adjusted) {
		// Search radius is min(width, height) / `computeZoomScale()` - 1. Example: 240 by 320 px
		// at scale 8 gives 29 px. When a marker is found, `adjusted` is moved by the marker's
		// offset from (x, y): a marker at column 110 for x = 100 adds 10.
		RouteKey picked = findNearestPoi(x, y, Math.min(((ScalingCanvas)canvas).getScaledWidth(), canvas.getHeight()) / computeZoomScale() - 1);
		if (picked != null) {
			if (adjusted != null && adjusted.length == 2) {
				adjusted[0] += picked.getColumn() - x;
				adjusted[1] += picked.getRow() - y;
			}
			cursor.setTarget(picked.buildRecord());
		} else {
			// The cast selects the `ProfileData` overload for null.
			cursor.setTarget((ProfileData)null);
		}
	}
	
	/**
	 * Near an edge while moving toward it (within the cursor radius), the camera jumps to the
	 * cursor's map point and the cursor returns to the middle. Example: w 240, radius 10, centerX
	 * 5 and dx -3 recentre to 120.
	 */
	private void clampCursor(int centerX, int centerY, int dx, int dy) {
		int w = ((ScalingCanvas)canvas).getScaledWidth();
		int h = canvas.getMapHeight(); 
		int minBorder = cursor.getRadius();
		if ((centerX < minBorder && dx <= 0) || (centerX > w - minBorder && dx >= 0)) {
			long camX = cursor.getPrimaryValue();
			player.start.longitude = camX;
			player.end.longitude = camX;
			cursor.setMarkerOffsetX(w / 2);
			cursor.setCenterX(w / 2);
			this.centerX = w / 2;
		} else {
			cursor.setMarkerOffsetX(centerX);
			cursor.setCenterX(centerX);
		}
		if ((centerY < minBorder && dy <= 0) || (centerY > h - minBorder && dy >= 0)) {
			long camY = cursor.getSecondaryValue();
			player.start.latitude = camY;
			player.end.latitude = camY;
			cursor.setMarkerOffsetY(h / 2);
			cursor.setCenterY(h / 2);
			this.centerY = h / 2;
		} else {
			cursor.setMarkerOffsetY(centerY);
			cursor.setCenterY(centerY);
		}
		owner.onPosition(player.start, player.end, player.y);
		// Following is cleared before `markUpdated`, so the time is always recorded and the 5 s
		// GPS auto-follow waits.
		followGps = false;
		markUpdated();
		applyCameraState();
	}
	
	public final void onRelease(int x, int y) {
		// Releasing cancels the pending long-press check on pointer devices.
		if (((ScalingCanvas)canvas).hasPointerEvents()) {
			AppController.getInstance().getTimer().unschedule(this);
		}
		super.onRelease(x, y);
		if (routeEditor.isVisible()) {
			routeEditor.setOrigin(x, y);
		}
		// On key-cursor devices a zero pan re-snaps the cursor to the nearest marker after a
		// press.
		if (cursor.isVisible() && 
				canvas.getHeight() > y && !routeEditor.isVisible() && !((ScalingCanvas)canvas).hasPointerEvents()) {
			panBy(0, 0);
		}
		// Only one action runs, in this order: back, bottom-bar right, then arrows or menu, and
		// the last of these only for a press that began on the tracker.
		if (canvas.averageColor(x, y)) {
			navigateBack();
		} else if (canvas.isBottomBarTapRight(x, y)) {
			checkExit();
		} else if (arrowEnabled && !routeEditor.isVisible()) {
			if (pressTracker.isOverArrowLeft(x, y)) {
				onLeft();
			} else if (pressTracker.isOverArrowRight(x, y)) {
				onRight();
			} else if (pressTracker.isOverMenu(x, y)) {
				pressTracker.selectAt(x, y);
				dispatchMapped(16);
			}
		}
		syncView();
	}
	
	private void syncView() {
		// At zoom 32.0 or closer the owner gets the cursor point as both start and heading with
		// zoom 0; farther out only the banner visibility is refreshed.
		if (zoom.getValue() <= (1 << 21)) {
			owner.onPosition(cursor.getPosition(), cursor.getPosition(), 0);
		} else {
			destinationBanner.setVisible(navigating);
		}
	}
	
	protected void onDrag(int deltaX, int deltaY) {
		// Dragging cancels the long-press check.
		AppController.getInstance().getTimer().unschedule(this);
		if (((ScalingCanvas)canvas).hasPointerEvents()) {
			cursor.setVisible2(false);
		}
		if (routeEditor.isVisible()) {
			cursor.setVisible2(true);
			routeEditor.moveOrigin(deltaX, deltaY);
		} else if (!cursor.isVisible() || ((ScalingCanvas)canvas).hasPointerEvents()) {
			cursor.setCenterX(centerX - deltaX);
			cursor.setCenterY(centerY - deltaY);
			centerX -= deltaX;
			centerY -= deltaY;
			panBy(deltaX, deltaY);
		} else {
			panBy(-deltaX, -deltaY);
		}
	}

	/**
	 * From their use, `deltaX` and `x` step left and right and `deltaY` and `y` step up and down;
	 * an open menu moves its selection, and the route editor rotates.
	 */
	protected void applyInput(boolean deltaX, boolean deltaY, boolean x, boolean y) {
		if (((ScalingCanvas)canvas).hasPointerEvents()) {
			// The first key press on a pointer device brings the cursor back at the centre and
			// restarts the idle count.
			if (!pressTracker.isShown() && !cursor.isVisible2()) {
				centerX = ((ScalingCanvas)canvas).getScaledWidth() / 2;
				centerY = canvas.getMapHeight() / 2;
				snapCursorToCenter();
				cursor.setVisible2(true);
			}
			idleCounter = 0;
			AppController.getInstance().getTimer().schedule(this);
		}
		if (pressTracker.isShown()) {
			if (deltaY) {
				pressTracker.selectPrevious();
			} else if (y) {
				pressTracker.selectNext();
			}
		} else if (routeEditor.isVisible()) {
			if (!deltaX && !y) {
				if (x || deltaY) {
					routeEditor.rotateRight();
				}
			} else {
				routeEditor.rotateLeft();
			}
		} else {
			arrowEnabled = false;
			if (((ScalingCanvas)canvas).hasPointerEvents()) {
				// Set before `computeZoomScale`, so the pointer factor is left out of the step.
				setPointerZoom(true);
				cursor.setDirty(true);
			}
		
			int zoomScale = computeZoomScale();
			// One step is 1 / zoomScale of the screen. Example: 240 px wide at scale 8 steps 30
			// px.
			int offsetX = (deltaX ? -1 : x ? 1 : 0) * ((ScalingCanvas)canvas).getScaledWidth() / zoomScale; 
			int offsetY = (deltaY ? -1 : y ? 1 : 0) * canvas.getHeight() / zoomScale;
			if (((ScalingCanvas)canvas).hasPointerEvents()) {
				int[] adjustment = new int[] {
					offsetX, offsetY
				};
				
				// The step starts as the plain offset and gains the pull toward any marker near
				// the target point; the centre then moves by the total, and `clampCursor` may
				// recentre it.
				snapToPoint(centerX + offsetX, centerY + offsetY, adjustment);
				centerX += adjustment[0];
				centerY += adjustment[1];
				updateViewport(((ScalingCanvas)canvas).getScaledWidth(), canvas.getMapHeight(), centerX, centerY);
				clampCursor(centerX, centerY, adjustment[0], adjustment[1]);
				setPointerZoom(false);
			} else	{						
				panBy(offsetX, offsetY);
			}
		}
		syncView();
	}

	/**
	 * Handles the action key: applies an open menu's selection, confirms
	 * the route editor, or opens the context menu
	 */
	private void onActionKey() {
		// An open menu applies its selection through `resetTo`, the route editor confirms, and
		// otherwise the context menu opens.
		if (pressTracker.isShown()) {
			int selected = pressTracker.getSelectedItem();
			pressTracker.hide();
			resetTo(selected);
		} else if (routeEditor.isVisible()) {
			onSelectOption();
		} else {
			showContextMenu();
		}
	}

	/**
	 * Shows the context menu with the options that fit the current
	 * selection and zoom
	 */
	private void showContextMenu() {
		if (pressTracker.isShown()) {
			int selected = pressTracker.getSelectedItem();
			pressTracker.hide();
			dispatchAction2(selected);
		} else if (routeEditor.isVisible()) {
			clearText();
			setState(6);
		} else if (!arrowEnabled) {
			// Each option id doubles as the action id handled by `resetTo` and `dispatchAction2`;
			// 169 needs a picked target, and 218 appears only at zoom 209715 or closer.
			ChunkedIntList options = new ChunkedIntList(6);
			if (cursor.hasTarget()) {
				options.add(169);
			}
			options.add(358);
			if (zoom.getValue() > ZOOM_STEP_SMALL) {
				options.add(207);
			}
			if (zoom.getValue() < ZOOM_STEP_LARGE) {
				options.add(210);
			}
			if (zoom.getValue() <= 209715) {
				options.add(218);
			}
			options.add(30);
			// Pointer devices anchor the menu at the pointer centre, and key devices at the cursor
			// marker.
			pressTracker.show(options.toArray(),
					((ScalingCanvas)canvas).hasPointerEvents() ? centerX : cursor.getMarkerOffsetX(), 
							((ScalingCanvas)canvas).hasPointerEvents() ? centerY : cursor.getMarkerOffsetY());
		}
	}
	
	private void onSelectOption() {
		clearText();
		// A track is queued only when the dialog returns true and the option is 1, from the
		// editor's target to its neighbour tile; the editor closes in every case.
		if (MessageDialog.askNo(StringTable.getString(8), StringTable.getString(334)) && selectedOption == 1) {
			owner.enqueue(
					TrackConfig.createTrack(
							selectedOption, routeEditor.getTarget(), routeEditor.getNeighborTile(), 0));
			showText(StringTable.getString(339));
		}
		routeEditor.setVisible(false);
	}

	private void resetTo(int id) {
		switch (id) {
		// Chosen from the menu, 218 starts guidance at once instead of setting state 5 as
		// `dispatchAction2` does.
		case 218:
			if (((ScalingCanvas)canvas).hasPointerEvents()) {
				updateViewport(((ScalingCanvas)canvas).getScaledWidth(), canvas.getMapHeight(), centerX, centerY);
			}
			startGuidance2();
			break;
		default:
			dispatchAction2(id);
			break;
		}
	}
	
	private void dispatchAction2(int id) {
		switch(id) {
		case 30:
			// Closing the menu restarts the idle count while the pointer cursor is shown, and
			// skips the shared code after the switch.
			if (((ScalingCanvas)canvas).hasPointerEvents() && cursor.isVisible2()) {
				idleCounter = 0;
				AppController.getInstance().getTimer().schedule(this);
			}
			return;
		case 169:
			if (cursor.hasTarget()) {
				owner.saveRecord(cursor.getTargetItem());
			}
			break;
		case 207:
			if (((ScalingCanvas)canvas).hasPointerEvents()) {
				updateViewport(((ScalingCanvas)canvas).getScaledWidth(), canvas.getMapHeight(), centerX, centerY);
				cursor.setVisible2(false);
			}
			
			// Zooming in goes down one stop, with the cursor's point kept in view, and does
			// nothing at SMALL or below.
			if (zoom.getValue() > ZOOM_STEP_MEDIUM) {
				zoomToPoint(cursor.getPosition(), ZOOM_STEP_MEDIUM);
			} else if (zoom.getValue() > ZOOM_STEP_SMALL) {
				zoomToPoint(cursor.getPosition(), ZOOM_STEP_SMALL);
			}
			syncCursorToCamera();
			break;
		case 210:
			if (((ScalingCanvas)canvas).hasPointerEvents()) {
				updateViewport(((ScalingCanvas)canvas).getScaledWidth(), canvas.getMapHeight(), centerX, centerY);
				cursor.setVisible2(false);
			}
			
			// Zooming out goes up one stop and does nothing at LARGE or above.
			if (zoom.getValue() < ZOOM_STEP_MEDIUM) {
				zoomToPoint(cursor.getPosition(), ZOOM_STEP_MEDIUM);
			} else if (zoom.getValue() < ZOOM_STEP_LARGE) {
				zoomToPoint(cursor.getPosition(), ZOOM_STEP_LARGE);
			}
			syncCursorToCamera();
			break;
		case 218:
			if (((ScalingCanvas)canvas).hasPointerEvents()) {
				updateViewport(((ScalingCanvas)canvas).getScaledWidth(), canvas.getMapHeight(), centerX, centerY);
			}
			setState(5);
			break;
		case 358:
			if (((ScalingCanvas)canvas).hasPointerEvents()) {
				updateViewport(((ScalingCanvas)canvas).getScaledWidth(), canvas.getMapHeight(), centerX, centerY);
			}
			cursor.requestTarget();
			// After requesting the cursor's target, `checkExit` is called, which lets a snapshot
			// return it.
			checkExit(); 
			break;
		default:
			break;
		}
	}

	private void panBy(int x, int y) {
		// With the cursor shown, the marker moves by the step plus any marker pull; without it the
		// camera itself moves through `moveObject`.
		if (cursor.isVisible()) {
			int w = ((ScalingCanvas)canvas).getScaledWidth();
			int h = canvas.getMapHeight();
			int oldX = cursor.getMarkerOffsetX();
			int oldY = cursor.getMarkerOffsetY();
			int newX = oldX + x;
			int newY = oldY + y;
			int[] adjustment = new int[] {
				x, y
			};
			
			snapToPoint(newX, newY, adjustment);
			int dx = adjustment[0];
			int dy = adjustment[1];
			int clampedX = oldX + dx;
			int clampedY = oldY + dy;
			updateViewport(w, h, clampedX, clampedY);
			int minBorder = cursor.getRadius();
			// On pointer devices the camera always follows the cursor's map point. On key devices
			// it jumps there only when the marker nears an edge while no press is held, and the
			// marker returns to the middle.
			if (((ScalingCanvas)canvas).hasPointerEvents()) {
				long camX = cursor.getPrimaryValue();
				player.start.longitude = camX;
				player.end.longitude = camX;
			} else if (!isPressed() && 
					((clampedX < minBorder && dx <= 0) || (clampedX > w - minBorder && dx >= 0))) {
				long camX = cursor.getPrimaryValue();
				player.start.longitude = camX;
				player.end.longitude = camX;
				cursor.setMarkerOffsetX(w / 2);
			} else {
				cursor.setMarkerOffsetX(clampedX);
			}
			if (((ScalingCanvas)canvas).hasPointerEvents()) {
				long camY = cursor.getSecondaryValue();
				player.start.latitude = camY;
				player.end.latitude = camY;
			}else if (!isPressed() && 
					((clampedY < minBorder && dy <= 0) || (clampedY > h - minBorder && dy >= 0))) {
				long camY = cursor.getSecondaryValue();
				player.start.latitude = camY;
				player.end.latitude = camY;
				cursor.setMarkerOffsetY(h / 2);
			} else {
				cursor.setMarkerOffsetY(clampedY);
			}
		} else {
			moveObject(x, y, player);
		}
		owner.onPosition(player.start, player.end, player.y);
		// Following is cleared before `markUpdated`, so manual panning always records the time.
		followGps = false;
		markUpdated();
		applyCameraState();
	}
	
	/**
	 * Converts the screen point into map coordinates for the cursor
	 */
	private void updateViewport(int w, int h, int x, int y) {	
		// Fixed-point screen point that the transform turns into map coordinates in place.
		FixedPoint cursorPos = new FixedPoint(FixedMath.toFixed(x), FixedMath.toFixed(y));
		
		// The zoom is divided by the map height; x is also scaled by `computeSeries` of the camera
		// latitude, and y by the constant `scaleFactor`.
		long scaleX = FixedMath.divide(player.y, h * GeoMath.computeSeries(player.start.latitude));
		long scaleY = FixedMath.divide(player.y, h * GeoMath.scaleFactor);

		Transform2D transformation = new Transform2D();
		// Puts the origin at the camera's screen anchor (w / 2, h * `player.x`), so that point
		// maps exactly to `player.start`. Example: w 240, h 200 and x 0.5 give the anchor (120,
		// 100).
		transformation.translate(-FixedMath.toFixed(w) / 2L, -h * player.x);
		transformation.negate();
		transformation.rotate(-player.getLength());
		transformation.scale(scaleX, scaleY);
		transformation.translate(player.start.longitude, player.start.latitude);
		transformation.transformPoint(cursorPos, cursorPos);
		
		cursor.setCoordinate(cursorPos.xFixed, cursorPos.yFixed);
	}
	
	/**
	 * Finds the marker nearest to the given screen point.
	 * @return null or the nearest marker if it lies within maxDistance pixels
	 */
	private RouteKey findNearestPoi(int refX, int refY, int maxDistance) {
		// Linear scan by squared pixel distance; on a tie the earlier marker wins, and an empty
		// array gives null.
		RouteKey[] candidates = mapView.getMarkers();
		int best = Integer.MAX_VALUE;
		RouteKey winner = null;
		for (int i = 0; i < candidates.length; i++) {
			RouteKey candidate = candidates[i];
			int dx = refX - candidate.getColumn();
			int dy = refY - candidate.getRow();
			int dist = dx*dx + dy*dy;
			if (dist < best) {
				best = dist;
				winner = candidate;
			}
		}
		// Distances are compared squared, so a negative limit such as -1 still acts as a 1 px
		// radius.
		if (winner != null && best <= maxDistance * maxDistance) {
			return winner;
		}
		return null;
	}
	
	/**
	 * Returns the integer factor required by the pointer
	 * based navigation system to translate key presses
	 * into map coordinates to move to, in accord to the
	 * device resolution.
	 */
	private int computeZoomScale() {
		// The result is 8, doubled at zoom 2.0 or closer and doubled again on pointer devices
		// outside pointer zoom. Example: pointer device at 2.0 gives 2 * 8 * 2 = 32.
		int o2 = zoom.getValue() <= FixedMath.toFixed(2L) ? 2 : 1;
		int o1 = 8;
		int o3 = ((ScalingCanvas)canvas).hasPointerEvents() && !isPointerZoom() ? 2 : 1;
		return o2 * o1 * o3;
	}
	
	/**
	 * Moves the view to the selection resolved from the route nodes
	 */
	protected void showMenu() {
		if (routeEditor.isVisible()) {
			return;
		}
		Vector nodes = owner.getVisibleTiles();
		SelectionResolver resolver = 
			new SelectionResolver(nodes);
		// With no selected index and no insert index, the camera jumps to the anchor at an
		// estimated zoom; otherwise it fits the zoom to the box of the path found.
		if (resolver.runSelection()) {
			player.speedIndex = resolver.getSelectedIndex();
			player.zoomIndex = resolver.getResultCode();
			player.angleIndex = resolver.getInsertIndex();
			player.anchor = resolver.getResult();
			if (player.speedIndex == -1 && player.angleIndex == -1) {
				if (player.anchor != null) {
					player.start.copyFrom(player.anchor);
					GameScreen.addOffset(player.end, player.start);
					zoom.setValue(estimateCost(nodes, player.zoomIndex));
				}
			} else {
				BoundingBox dst = GameScreen.findPathTo(nodes, player);
				dst.centerInto(player.start);
				
				GameScreen.addOffset(player.end, player.start);
				zoom.setValue(GameScreen.computeLength(dst));
			}
			applyCameraState();
		}
		// In record mode the cursor is re-synced whether or not a selection was made.
		if (isRecordMode()) {
			syncCursorToCamera();
		}
	}
	
	/**
	 * Reloads the map layers
	 */
	public void reloadLayers() {
		mapView.reload();
	}

	/**
	 * Only browse mode jumps to the owner's last position after the navigator has visited this
	 * screen.
	 */
	public void onSettingsLoaded(RouteNavigator navigator) {
		navigator.visit(this);
		GeoCoordinate last = owner.getLastPosition();
		if (isBrowseMode() && last != null) {
			player.start.copyFrom(last);
			GameScreen.addOffset(player.end, player.start);
			applyCameraState();
		}
		syncView();
	}

	public void onTripSaved(RouteIndex weePath, ItemLoader timeSource, RouteSearch engine,
			long previousEdge, int errors) {
	}

	public void onIdle() {
	}

	public void onDataReceived(Hashtable params) {
		if (params.containsKey("POI")) {
			// A "POI" entry must hold `ProfileData`, or the cast throws.
			ProfileData dst = (ProfileData)params.get("POI");
			cursor.setTarget(dst);
			AppController app = AppController.getInstance();
			String name = dst.getAuthor();
			String addressString = CityDialogs.formatAddress(dst, ", ");
			Alert alert = new Alert(name, addressString, null, AlertType.INFO);
			String phone = FormatUtil.sanitizeDialString(dst.getTag());
			Command ok2 = new Command(StringTable.getString(30), Command.CANCEL, 1);
			Command callNumber = null; 
			// The call command exists only when the sanitized phone string is non-null; the alert
			// stays until a command is chosen.
			if (phone != null) {
				callNumber = new Command(StringTable.getString(171), Command.SCREEN, 0);
			}	
			CommandHandler cmdListener = new CommandHandler(this, ok2, app, callNumber, phone);
			if (phone != null)
				alert.addCommand(callNumber);
			alert.addCommand(ok2);
			alert.setCommandListener(cmdListener);
			alert.setTimeout(Alert.FOREVER);
			app.showAlert(alert, canvas);
		}
		if (params.containsKey("NEW_MAP")) {
			mapView.reload();
		}
	}
	
	private void markUpdated() {
		// Runs only while not following: it records the time that delays GPS auto-follow, and
		// shows a notice when navigating.
		if (!followGps) {
			if (navigating) {
				showText(StringTable.getString(519));
			}
			lastUpdateTime = System.currentTimeMillis();
		}
	}

	private void toggleCompass() {
		compassPanel.setVisible(!compassPanel.isVisible());
		if (compassPanel.isVisible()) {
			compassPanel.refreshTime();
		}
	}
	
	public void onMessage(String message) {
		if (navigating || cursor.isVisible()) {
			// Only acts while navigating or with the cursor shown; the banner also shows outside
			// navigation when the message is non-empty.
			destinationBanner.setVisible(navigating || message != null && !"".equals(message));
			destinationBanner.setLabel(message);
			destinationBanner.updateText();
		}
	}
	
	private void resetView() {
		owner.resetState();
	}
	
	protected final int getKeyCode(int keyCode) {
		// Codes 8 to 14 read the seven-entry table; a higher code throws
		// `ArrayIndexOutOfBoundsException`.
		if (keyCode < 8) {
			return super.getKeyCode(keyCode);
		}
		return resourceIds[keyCode - 8];
	}

	protected boolean dispatchKey(int logicalAction) {
		switch (logicalAction) {
		case 8:
			// Without a route, key 8 returns false and is not passed to the superclass.
			if (canNavigate()) {
				toggleNavigation();
				return true;
			}
			return false;
		case 9:
			centerOnGps();
			return true;
		case 10:
			resetView();
			return true;
		case 13:
			toggleCompass();
			return true;
		case 14:
			// After the setting flips, the camera is rebuilt only if the 3D flag actually changed.
			SettingsMenu.toggle3dView();
			refreshIfChanged2();
			return true;
		default:
			return super.dispatchKey(logicalAction);
		}
	}
	
	protected boolean dispatchOther(int logicalAction) {
		switch (logicalAction) {
		case 12:
			showContextMenu();
			return true;
		default:
			return super.dispatchOther(logicalAction);
		}
	}
	
	public boolean dispatchAction(int logicalAction) throws AppException5{
		switch (logicalAction) {
		case 11:
			SettingsMenu.openMainMenu();
			return true;
		case 12:
			onActionKey();
			return true;
		default:
			return super.dispatchAction(logicalAction);
		}
	}

	void refreshIfChanged2() {
		if (update3dView()) {
			applyCameraState();
		}
	}

	protected void onOtherState(int state) {
		switch (state) {
		// State 5 comes from menu option 218 in `dispatchAction2`, and state 6 from
		// `showContextMenu` while the route editor is open.
		case 5: 
			if (!startGuidance2()) {
				return;
			}
			break;
		case 6:
			onSelectOption();
			break;
		default:
			break;
		}
	}
	
	private boolean startGuidance2() {
		// A mode of -1 means the choice was cancelled, and nothing changes.
		selectedOption = TrackConfig.readGpsMode();
		if (selectedOption == -1) {
			return false;
		}
		routeEditor.setTarget(new GeoCoordinate(cursor.getPosition()));
		// Options other than 1 queue a track with the cursor point as both ends after
		// confirmation; option 1 opens the route editor, and `onSelectOption` queues it later.
		if (selectedOption != 1) {
			if (MessageDialog.askNo(StringTable.getString(8), StringTable.getString(334))) {
				owner.enqueue(TrackConfig.createTrack(
						selectedOption, routeEditor.getTarget(), routeEditor.getTarget(), 0));		
				showText(StringTable.getString(339));
				return true;
			}
		} else {
			routeEditor.setVisible(true);
			cursor.setVisible2(true);
			setText(StringTable.getString(309));
		}
		return true;
	}

	private void setPointerZoom(boolean flag) {
		zoomedByPointer = flag;
	}
	
	private boolean isPointerZoom() {
		return zoomedByPointer;
	}
	
	/**
	 * With ticks at this period, `onTick`'s count of 3 is about three seconds.
	 */
	public long getDelay() {
		return 1000L;
	}

	public void onTick() {
		// After a press: if the press is still held, has not moved and is at least 1000 ms old, it
		// acts as OK; the timer stops on the first tick while held. After release the counter goes
		// to 0 and idle counting begins.
		if (idleCounter == -1) {
			if (isPressed()){
				/* A press held for a second acts as OK */
				if (!isMoved() && System.currentTimeMillis() - lastTapTime >= 1000) {
					snapToPoint(centerX, centerY, null);
					dispatchMapped(16);
					lastTapTime = 0;
					super.onRelease(0, 0);
				}
				AppController.getInstance().getTimer().unschedule(this);
			} else {
				idleCounter++;
			}
		} else if(++idleCounter == 3 && !pressTracker.isShown() && !cursor.hasTarget()) {
			idleCounter = 0;
			cursor.setVisible2(false);
			cursor.refresh();
			AppController.getInstance().getTimer().unschedule(this);
		}
	}
}
