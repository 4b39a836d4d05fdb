/*
 * Map screen that guides along a route in one of three modes picked by the factory methods. The
 * constructor binds keys and extras for the mode and stacks the overlays; onTripSaved attaches the
 * mode's LocationSource and starts navigation. Fixes arrive in onGpsEvent, go through applyFix
 * (optionally map-matched by the owner) and reach the map view via refreshView. Two flags gate
 * behaviour: navigating needs a route from the owner, and started means the view follows the fix.
 * A drag clears started outside track mode, and a fix faster than 20, seen more than five seconds
 * after the last manual move, sets it again.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

public class NavigationScreen extends GameScreen implements PositionListener, PlayerControls, GpsListener {
    // Key codes for commands 8 and above, indexed from command 8.
    private static final int[] keyCodes2 = { 222, 211, 214, 216, 224, 223, 204, 219, 225, 218, 206, 226, 435, 24, 278, 419 };
    /**
     * Fixed at construction; the is*Mode helpers and the switch statements branch on it.
     */
    private final int mode;
    /**
     * Several methods copy this into a local first, so they keep one reference even if
     * detachSource clears the field meanwhile.
     */
    private volatile LocationSource source;
    private final PointerOverlay mapView2;
    private final TimedValueSelector zoomController;
    private final DistanceIndicator gpsStatus;
    private final MemoryIndicator trackLog;
    private final StatusBar odometer;

    /**
     * Set by setPosition and cleared by stop and update(...); refreshView uses it to choose the
     * view factor.
     */
    private boolean hasTarget;
    /**
     * True only when navigation was requested and the owner has a route, as decided in setSound.
     */
    private boolean navigating;
    /**
     * Following flag: set by startNavigation, cleared by onAction and by drags outside track mode.
     */
    private boolean started;
    /**
     * Recorded on press and read on release, so a release only acts on controls when the press
     * also began on them.
     */
    private boolean pointerActive;
    /**
     * Latest position; applyFix may replace it with the map-matched point.
     */
    private final GeoCoordinate lastPoint;
    /**
     * Last distinct value of lastPoint, used to extrapolate the target one step ahead.
     */
    private final GeoCoordinate prevPoint;
    /**
     * Raw coordinate of the last handled fix; onGpsEvent skips a fix equal to it.
     */
    private final GeoCoordinate fixedPoint;
    /**
     * Point the view faces.
     */
    private final GeoCoordinate targetPoint;
    /**
     * Time of the last manual interaction while not following; auto-resume waits 5 seconds after
     * it.
     */
    private long lastUpdateTime;
    private boolean autoZoom;
    /**
     * Set by setSpeed and zeroed in onTripSaved; addWaypoint refuses to run while it is too large.
     */
    private long timeSinceFix;
    /**
     * The three constants are limits for updateBacklightState.
     */
    private static final long MIN_DURATION = FixedMath.toFixed(1500L);
    private static final long LOW_THRESHOLD = FixedMath.toFixed(120L);
    private static final long HIGH_THRESHOLD = FixedMath.toFixed(240L);
    /**
     * Throttles key 15 to one request per second.
     */
    private long lastRequestTime;

    private NavigationScreen(MapController controller, int mode) {
        super(controller);

        this.mode = mode;

        // player is the superclass Position that refreshView submits to the map view.
        player = new Position();

        PreferenceRegistry prefs = AppController.getInstance().getProfileStore().getRegistry();
        this.autoZoom = prefs.getBoolean("settings.auto.zoom", true);
        // The saved zoom value becomes startTime, which update() pushes into player.y and the zoom
        // controller.
        startTime = prefs.getLong("mapview.zoom2d.value.navi", AbstractKeyMap.TABLE.timestamp);
        player.threeD = prefs.getBoolean("user.3d_view", true);

        // These bindings are shared by all modes; the mode switch below adds the mode-specific
        // keys.
        mapKey(4, 14);
        mapKey(7, 16);
        mapKey(8, 8);
        mapKey(9, 23);
        mapKey(33, 21);
        mapKey(11, 18);
        mapKey(10, 22);
        addExtra(20);
        addExtra(19);

        // 0: drive, 1: free, 2: track
        switch (mode) {
            case 0:
                mapKey(16, 15);
                mapKey(2, 17);
                mapKey(5, 15);

                // Extra 9 is added in drive mode only when logged in, in track mode only when not
                // logged in, and always in free mode.
                if (AppController.getInstance().isLoggedIn()) {
                    addExtra(9);
                }
                break;

            case 1:
                mapKey(2, 12);
                mapKey(5, 13);

                addExtra(9);

                break;

            case 2:
                mapKey(2, 10);
                mapKey(5, 11);

                if (!AppController.getInstance().isLoggedIn()) {
                    addExtra(9);
                }
                break;

        }

        controller.setCallback(this);

        mapView2 = new PointerOverlay(mapView);
        zoomController = new TimedValueSelector();
        gpsStatus = new DistanceIndicator();
        trackLog = new MemoryIndicator();
        odometer = new StatusBar();
        lastPoint = new GeoCoordinate();
        prevPoint = new GeoCoordinate();
        fixedPoint = new GeoCoordinate();
        targetPoint = new GeoCoordinate();
        lastUpdateTime = System.currentTimeMillis();

        // Each overlay is created before it is attached; the order of these calls sets the
        // children's order, with mapView added last.
        pressTracker.setVisible(true);
        canvas.addFirstChild(pressTracker);
        canvas.addFirstChild(trackLog);
        canvas.addFirstChild(gpsStatus);
        canvas.addFirstChild(odometer);
        canvas.addFirstChild(zoomController);
        canvas.addFirstChild(mapView2);
        canvas.addFirstChild(mapView);
    }

    boolean isDriveMode() {
        return mode == 0;
    }

    private boolean isFreeMode() {
        return mode == 1;
    }

    boolean isTrackMode() {
        return mode == 2;
    }

    /**
     * Does nothing when newSource is already attached. Otherwise the old source is dropped first;
     * if ensureRunning throws AppException2, the message is shown and source stays null.
     */
    private void attachSource(LocationSource newSource) {
        if (source != newSource) {
            detachSource();
            try {
                newSource.ensureRunning();
                newSource.addListener(this);
                source = newSource;
            } catch (AppException2 e) {
                appendText(e.getMessage());
            }
        }
    }

    /**
     * Free and track sources are built per trip in onTripSaved, so they are disposed; drive mode's
     * source comes from AppController and is only unsubscribed.
     */
    private void detachSource() {
        LocationSource source = this.source;

        if (source != null) {
            source.removeListener(this);
            if (isFreeMode()
                    || isTrackMode())
            {
                source.dispose();
            }
            this.source = null;
        }
    }

    /**
     * Runs when the screen becomes active: it applies preferences, restores the zoom and view, and
     * then enters runLoop.
     */
    public void update() {
        owner.setMode(2, this);

        PreferenceRegistry prefs = AppController.getInstance().getProfileStore().getRegistry();
        if (prefs.getBoolean("user.day_night_switching", true)) {
            AppController.getInstance().getDayNightSwitcher().refresh();
        }

        owner.setRestricted(prefs.getBoolean("user.autorerouting_enabled", true));
        owner.setGpsEnabled(prefs.getBoolean("user.european_autorerouting_enabled", false));

        // The odometer page saved by onAction is restored here, defaulting to 2.
        odometer.setPage((int) prefs.getLong("registry.max.showing.odometer", 2L));
        long startTime = this.startTime;
        player.y = startTime;
        player.browseMode = false;

        // Re-evaluates navigating, because the owner's route may have changed since the last
        // visit.
        setSound(navigating);

        zoomController.setLooping(true);
        zoomController.setEnabled(autoZoom);
        zoomController.setValueIfChanged(startTime);
        gpsStatus.setBarVisible(true);
        odometer.setVisible(true);
        if (!isDriveMode()) {
            odometer.setSlotEnabled(false);
        }

        boolean freeze = true;
        // Seeds the view with the owner's last known position when it has one.
        GeoCoordinate lastKnownCoordinate = owner.getLastPosition();
        if (lastKnownCoordinate != null) {
            player.start.copyFrom(lastKnownCoordinate);
        }

        if (freeze) {
            GameScreen.addOffset(player.end, player.start);
        }
        updateThreeD();
        refreshView();

        mapView.resumeRendering();
        owner.update(player.start, player.end, player.y, true);
        runLoop();
    }

    /**
     * Returns whether the 3D flag changed, so callers such as refreshThreeD redraw only on change.
     */
    private boolean updateThreeD() {
        boolean previous = player.threeD;
        player.threeD = canUse3D() && AppController.getInstance().getProfileStore().getRegistry().getBoolean("user.3d_view", true);
        return player.threeD != previous;
    }

    /**
     * 3D needs active navigation and a zoom value below a fixed limit.
     */
    private boolean canUse3D() {
        return navigating && zoomController.getValue() < 20971520L;
    }

    public static NavigationScreen newDriveScreen(MapController controller) {
        return new NavigationScreen(controller, 0);
    }

    public static NavigationScreen newTrackScreen(MapController controller) {
        return new NavigationScreen(controller, 2);
    }

    public static NavigationScreen newFreeScreen(MapController controller) {
        return new NavigationScreen(controller, 1);
    }

    /**
     * Takes the array from captureState: index 0 goes to setRestricted and index 1 to
     * setGpsEnabled.
     */
    protected void restoreState(boolean[] state) {
        owner.setRestricted(state[0]);
        owner.setGpsEnabled(state[1]);
    }

    /**
     * Records the owner's two flags, then turns both off until restoreState is called.
     */
    protected boolean[] captureState() {
        boolean[] state = new boolean[] {owner.isStopped(), owner.isGpsEnabled()};
        owner.setRestricted(false);
        owner.setGpsEnabled(false);
        return state;
    }

    /**
     * States 8 and 9 come from dispatchOther for actions 14 and 17, and have the same effects as
     * dispatchAction.
     */
    protected void onOtherState(int state) {
        switch (state) {
            case 8:
                addWaypoint();
                break;

            case 9:
                owner.enqueue(TrackConfig.getGpsTrack());
                break;
        }
    }

    /**
     * Teardown: saves the odometer page, flushes the owner's queue, unsubscribes, stops following
     * and stores the zoom state. It always returns true.
     */
    protected boolean onAction(boolean hasActivity) {
        appendText(StringTable.getString(509));
        AppController.getInstance().getProfileStore().getRegistry().set("registry.max.showing.odometer",
                odometer.getIndex());
        owner.processQueue();

        owner.removeListener((PositionListener) this);
        detachSource();
        navigating = false;
        started = false;
        // The saved auto-zoom flag is whether the zoom controller had timed out at exit.
        autoZoom = zoomController.isTimedOut();
        startTime = zoomController.getValue();

        AppController.getInstance().getProfileStore().getRegistry().setAll(
                new String[] {"mapview.zoom2d.auto.navi", "mapview.zoom2d.value.navi"},
                new Object[] {new Boolean(autoZoom), new Long(startTime)});

        return true;
    }

    /**
     * Rebuilds the Position and submits it, so every path that changes the view must end here.
     */
    private void refreshView() {
        // Start and end must differ, so an equal pair gets a fresh end from addOffset.
        if (player.start.equals(player.end)) {
            GameScreen.addOffset(player.end, player.start);
        }
        long sin;

        // Four factors: navigating without a target versus any other case, each split by 3D or 2D.
        if (!hasTarget && navigating) {
            sin = player.threeD ? FixedMath.toFixed(19L) / 20L : FixedMath.toFixed(8L) / 10L;
        } else {
            sin = player.threeD ? FixedMath.toFixed(17L) / 20L : 524288L;
        }

        player.x = sin;

        // The owner is told only when the zoom value actually changed.
        if (player.y != zoomController.getValue()) {
            player.y = zoomController.getValue();
            owner.update(player.start, player.end, player.y, false);
        }
        mapView.submit(player);
        mapView2.setActive(player.threeD);
        zoomController.setPaused(player.threeD);
        mapView2.setOffset(player.getLength());
    }

    /**
     * Stops early when a message is shown, there is no source, no coordinate arrives, or (in drive
     * mode) there is no fix; a timeout of -1 starts nothing.
     */
    private void addWaypoint() {
        if (FixedMath.toInt(timeSinceFix * 1000L) > 100L) {
            appendText(StringTable.getString(521)
                    + '\n' + StringTable.getString(506));
        } else {
            LocationSource source = this.source;
            if (source == null) {
                return;
            }

            if (!isDriveMode()) {
                // Outside drive mode, waits for a coordinate from the simulated source instead of
                // requiring a fix.
                if (CoordinateWaiter.obtainCoordinate(source) == null) {
                    return;
                }
            } else if (!source.isPositionFixed()) {
                appendText(StringTable.getString(520));
                return;
            }
            int timeout = TrackConfig.readTimeout();
            if (timeout != -1) {
                owner.startFromIndex(timeout, source);
            }
        }
    }

    /**
     * A redraw happens only when the step changed the zoom; markLastUpdate always runs and
     * restarts the 5-second hold when not following.
     */
    protected void onRight() {
        if (zoomController.stepUp()) {
            updateThreeD();
            refreshView();
        }
        markLastUpdate();
    }

    protected void onLeft() {
        if (zoomController.stepDown()) {
            updateThreeD();
            refreshView();
        }
        markLastUpdate();
    }

    /**
     * Handles source notifications by numeric event code; codes not listed are ignored.
     */
    public void onGpsEvent(int event, Object[] data, LocationSource gpsReading) {
        long currentSpeed = gpsReading.getCurrentSpeed();

        switch (event) {
            case 536870913:
            case 536870917: {
                SoundPlayer soundPlayer = AppController.getInstance().getWorker();
                if (soundPlayer != null) {
                    soundPlayer.setQueueEnabled(true);
                }

                // A fix repeating the last handled coordinate skips applyFix, but the status
                // widgets below still update.
                if (!fixedPoint.isSameAs((GeoCoordinate) data[0])) {
                    applyFix(data, currentSpeed);
                }

                trackLog.requestLayout();
                gpsStatus.setState((byte) 1);

                if (currentSpeed != -1) {
                    gpsStatus.setValue(currentSpeed);
                    if (navigating) {
                        long sinceLastUpdate = System.currentTimeMillis() - lastUpdateTime;
                        // Auto-resume example: a drag at time t, then a fix at t+6 s with integer
                        // speed 25, calls startNavigation; at t+4 s, or at speed 15, nothing
                        // happens.
                        if (sinceLastUpdate > 5L * 1000L && FixedMath.toInt(currentSpeed) > 20) {
                            startNavigation();
                        }
                    }
                }

                short trend = gpsReading.getVisibleSatellitesNr();
                // A satellite count of zero or less leaves the previous trend shown.
                if (trend > 0) {
                    gpsStatus.setTrend(trend);
                }

                GeoCoordinate coord = owner.getSourceBounds();
                gpsStatus.setAnchorTime(Transform2D.angleBetween(player.start, coord) - player.getLength());

                if (odometer.isVisible()) {
                    odometer.refreshTime();
                }
                break;
            }

            // Turns the sound queue off and marks the fix as lost.
            case 536870918: {
                SoundPlayer soundPlayer = AppController.getInstance().getWorker();
                if (soundPlayer != null) {
                    soundPlayer.setQueueEnabled(false);
                }

                gpsStatus.setState((byte) 2);

                if (navigating) {
                    appendText(StringTable.getString(136));
                }

                onPositionLost();
                break;
            }

            case 536870914:
                gpsStatus.setState((byte) 4);
                break;
            case 536870915:
                gpsStatus.setState((byte) 3);

                // Track mode shows no message for this event.
                if (navigating && !isTrackMode()) {
                    appendText(StringTable.getString(54));
                }

                onPositionLost();
                break;
            case -2147483647:
                gpsStatus.setState((byte) 3);

                if (navigating) {
                    appendText(StringTable.getString(56));
                }

                onPositionLost();
                break;

            case -2147483644:
                // The bounds holder is flushed only when a sound worker exists.
                if ("PNOKVPR".equals(data[0])) {
                    if (AppController.getInstance().getWorker() != null) {
                        owner.getBoundsHolder().flush();
                    }
                }
                break;
        }
    }

    /**
     * Without a fix the speed is shown as unknown, and the next fix is handled in full even when
     * it repeats the last coordinate.
     */
    private void onPositionLost() {
        gpsStatus.setValue(-1L);
        fixedPoint.longitude = 0L;
        fixedPoint.latitude = 0L;
    }

    private void applyFix(Object[] data, long speed) {
        // Copying only when the points differ makes prevPoint hold the last distinct position, not
        // a repeat.
        if (!prevPoint.equals(lastPoint)) {
            prevPoint.copyFrom(lastPoint);
        }
        lastPoint.copyFrom((GeoCoordinate) data[0]);
        fixedPoint.copyFrom(lastPoint);

        // A GeoCoordinate in data[1] sets the target directly; otherwise, outside free mode, the
        // target is derived from lastPoint, and in free mode the old target stays.
        GeoCoordinate forced = null;
        if (data[1] instanceof GeoCoordinate) {
            forced = (GeoCoordinate) data[1];
            targetPoint.copyFrom(forced);
        } else if (!isFreeMode()) {
            GameScreen.addOffset(targetPoint, lastPoint);
        }

        if (navigating) {
            GeoCoordinate mapmatched = new GeoCoordinate();

            // When the owner map-matches the fix, the overlay range moves to the matched point.
            if (owner.updateOverlay(lastPoint, targetPoint, speed, mapmatched)) {
                mapView2.setPrimaryRange(mapmatched);

                // Extrapolates one step past the matched point when it differs from the raw fix, a
                // previous point exists and the target came from data[1]. Example: prev latitude
                // 100 and matched latitude 110 give a target latitude of 120.
                if (!mapmatched.equals(lastPoint)
                        && (prevPoint.longitude != 0 || prevPoint.latitude != 0)
                        && targetPoint.equals(forced))
                {
                    targetPoint.latitude = mapmatched.latitude + (mapmatched.latitude - prevPoint.latitude);
                    targetPoint.longitude = mapmatched.longitude + (mapmatched.longitude - prevPoint.longitude);
                }

                // The matched point becomes lastPoint, so the next fix's prevPoint is the matched
                // one.
                lastPoint.copyFrom(mapmatched);
            }

            owner.onPosition(lastPoint, targetPoint, player.y);
        }

        // The camera jumps to the fix only while following.
        if (navigating && started) {
            player.start.copyFrom(lastPoint);
            player.end.copyFrom(targetPoint);
        }
        refreshView();
    }

    /**
     * Returns early when already following; started is set before the source checks below.
     */
    private void startNavigation() {
        if (navigating && started) {
            return;
        }
        started = true;

        setSound(true);

        LocationSource gpsReading = source;
        if (gpsReading == null) {
            return;
        }

        try {
            gpsReading.ensureRunning();
        } catch (AppException2 e) {
            appendText(e.getMessage());
            return;
        }

        if (!isTrackMode()) {
            appendText(StringTable.getString(518));
        }
        GeoCoordinate fix = new GeoCoordinate();
        // Only a result of 1 moves the view; without a direction the end point comes from
        // addOffset.
        if (gpsReading.getCurrentCoordinate(fix) == 1) {
            player.start.copyFrom(fix);

            if (gpsReading.getDirection(player.end) != 1) {
                GameScreen.addOffset(player.end, player.start);
            }
        }
        updateThreeD();
        refreshView();
    }

    /**
     * Decides navigating from the request and the owner's route, then shows or hides the guidance
     * overlays to match.
     */
    private void setSound(boolean b) {
        navigating = b
                && owner.hasRoute();
        player.freeMode = !navigating;
        refreshView();
        trackLog.layoutIfPending(navigating);
        gpsStatus.setVisible(navigating);
        mapView2.setVisible(navigating);
    }

    /**
     * Stops following with a notice when following; otherwise starts following.
     */
    private void toggleNavigation() {
        if (navigating && started) {
            setSound(false);
            appendText(StringTable.getString(517));
            updateThreeD();
            refreshView();
        } else {
            startNavigation();
        }
    }

    /**
     * Only drive mode resets the readouts, using the same -1048576 marker as clearTrack.
     */
    public void getDelay() {
        if (isDriveMode()) {
            odometer.setFreeMemory(-1048576L);
            trackLog.setUsedMemory(-1048576L);
            trackLog.setTotalMemory(-1048576L);
            trackLog.requestLayout();
            owner.resetState();
        }
    }

    public void setSource(SegmentRef source) {
        trackLog.onStatusChanged(source);
    }

    public void setPosition(GeoCoordinate position) {
        mapView2.setSecondaryRange(position);
        hasTarget = true;
    }

    private void clearTrack() {
        trackLog.setShowIcon(false);
        trackLog.setUsedMemory(-1048576L);
        trackLog.setTotalMemory(-1048576L);
        trackLog.requestLayout();
    }

    public void stop() {
        mapView2.setSecondaryRange(null);
        clearTrack();
        hasTarget = false;
    }

    /**
     * Zoom from the owner applies only once the controller has timed out, only while following,
     * and only if update reports a change.
     */
    public void setZoom(long zoom) {
        if (zoomController.isTimedOut()
                && navigating && started
                && zoomController.update(zoom))
        {
            updateThreeD();
            refreshView();
        }
    }

    /**
     * dd is speed times 1000 divided by the odometer's average speed. If the display is lit and
     * unscheduled, a timer is registered above HIGH_THRESHOLD; otherwise one starts below
     * LOW_THRESHOLD or when speed times 1000 is under MIN_DURATION. Values between the limits
     * change nothing.
     */
    private void updateBacklightState(long speed) {
        AppController controller = AppController.getInstance();
        BacklightController display = controller.getGaugeHandler();
        long dt = speed * 1000L;
        long dd = FixedMath.divide(dt, controller.getOdometer().getAverageSpeed());

        if (((Displayable) canvas).isShown() && display.isShutdownMode()) {
            if (display.isLit() && !display.isScheduled()) {
                if (dd > HIGH_THRESHOLD) {
                    display.registerTimer();
                }
            } else {
                if ((dd < LOW_THRESHOLD) || (speed * 1000L) < MIN_DURATION) {
                    display.startTimer();
                }
            }
        }
    }

    /**
     * totalLength feeds both the backlight check and the track readout; hasTarget is cleared as in
     * stop.
     */
    public void update(boolean hasSegment, long currentPosition, long cumulativeRange, long totalLength) {
        updateBacklightState(totalLength);

        mapView2.setSecondaryRange(null);
        trackLog.setShowIcon(hasSegment);
        trackLog.setUsedMemory(totalLength);
        odometer.setFreeMemory(cumulativeRange);

        hasTarget = false;
        trackLog.setEnabled(hasSegment);
    }

    public void seek(long remainingRange) {
        zoomController.setMinA(remainingRange);
    }

    public void pause() {
        zoomController.setMinB(-1L);
    }

    public void resume() {
        updateBacklightState(0L);
        clearTrack();
        appendText(StringTable.getString(521));
    }

    /**
     * Track mode refuses and changes nothing; other modes take elapsed and return true.
     */
    public boolean isInRange(long generation, long elapsed) {
        if (isTrackMode()) {
            return false;
        }
        zoomController.setMinB(elapsed);
        updateBacklightState(elapsed);
        return true;
    }

    /**
     * The value is kept for addWaypoint's check and also fed to two readouts.
     */
    public void setSpeed(long speed) {
        timeSinceFix = speed;
        trackLog.setTotalMemory(speed);
        zoomController.setMinA(speed);
        trackLog.requestLayout();
    }

    public void setMode(int speed) {
        if (odometer.isFirstVisible()) {
            odometer.setOffsetSeconds(speed);
        }
    }

    /**
     * A press outside the open menu closes it before the superclass sees the press.
     */
    public final void onPress(int x, int y) {
        if (pressTracker.isShown() && !pressTracker.isOverMenu(x, y)) {
            pressTracker.hide();
        }
        super.onPress(x, y);
        pointerActive = pressTracker.isOverAny(x, y)
                || trackLog.contains(x, y)
                || odometer.containsPoint(x, y);
    }

    /**
     * Checked in order: the back area, then the right bottom-bar tap, and only then the controls
     * pressed on.
     */
    public final void onRelease(int x, int y) {
        super.onRelease(x, y);

        if (canvas.averageColor(x, y)) {
            navigateBack();
            return;
        }

        if (canvas.isBottomBarTapRight(x, y)) {
            checkExit();
            return;
        }

        if (pointerActive) {
            if (pressTracker.isOverArrowLeft(x, y)) {
                onLeft();
            } else if (pressTracker.isOverArrowRight(x, y)) {
                onRight();
            } else if (pressTracker.isOverArrowDown(x, y)) {
                toggleNightMode();
            } else if (trackLog.contains(x, y) || odometer.containsPoint(x, y)) {
                odometer.advanceIndex();
            } else if (pressTracker.isOverMenu(x, y)) {
                pressTracker.selectAt(x, y);
                dispatchMapped(16);
            }
        }
    }

    /**
     * One step is the scaled width or map height divided by 8, or by 16 at close zoom. Example:
     * width 240 gives 30 pixels, or 15 pixels once the zoom is at most toFixed(2). taped wins over
     * repeated, and held wins over longPressed.
     */
    protected void applyInput(boolean taped, boolean held, boolean repeated, boolean longPressed) {
        int stepDivider = 8;
        if (zoomController.getValue() <= FixedMath.toFixed(2)) {
            stepDivider *= 2;
        }
        onDrag((taped ? -1 : (repeated ? 1 : 0)) * ((ScalingCanvas) canvas).getScaledWidth() / stepDivider,
                (held ? -1 : (longPressed ? 1 : 0)) * canvas.getMapHeight() / stepDivider);
    }

    /**
     * Outside track mode a drag stops following; markLastUpdate then runs with started false, so
     * it restarts the 5-second hold.
     */
    protected void onDrag(int dx, int dy) {
        moveObject(dx, dy, player);
        owner.onPosition(player.start, player.end, player.y);
        if (!isTrackMode()) {
            started = false;
            markLastUpdate();
        }
        refreshView();
    }

    /**
     * With no speed or angle index, the view centres on the chosen anchor. Otherwise it fits the
     * path box and zooms to its length.
     */
    protected void showMenu() {
        Vector ways = owner.getVisibleTiles();

        SelectionResolver resolver = new SelectionResolver(ways);
        if (resolver.runSelection()) {
            player.speedIndex = resolver.getSelectedIndex();
            player.zoomIndex = resolver.getResultCode();
            player.angleIndex = resolver.getInsertIndex();
            player.anchor = resolver.getResult();

            if (player.speedIndex == -1 && player.angleIndex == -1) {
                if (player.anchor != null) {
                    player.start.copyFrom(player.anchor);
                    GameScreen.addOffset(player.end, player.start);
                    zoomController.setValue(estimateCost(ways, player.zoomIndex));
                }
            } else {
                BoundingBox box = GameScreen.findPathTo(ways, player);
                box.centerInto(player.start);
                GameScreen.addOffset(player.end, player.start);
                zoomController.setValue(GameScreen.computeLength(box));
            }

            refreshView();
        }
    }

    /**
     * Clears the selection indexes that showMenu fills.
     */
    private static void resetState(Position player) {
        player.speedIndex = -1;
        player.zoomIndex = -1;
        player.angleIndex = -1;
        player.anchor = null;
    }

    private void announceStreet() {
        String street = owner.getSourceName();
        appendText(StringTable.getString(215) + ' ' + street);
        refreshView();
    }

    /**
     * Uses lastPoint, or falls back to the source's current coordinate; when neither is available,
     * the view uses 0,0.
     */
    void refreshPosition() {
        GeoCoordinate coord = new GeoCoordinate(lastPoint);

        if (coord.longitude == 0 && coord.latitude == 0) {
            if (source.getCurrentCoordinate(coord) != 1) {
                coord.longitude = 0L;
                coord.latitude = 0L;
            }
        }
        SoundPlayer soundPlayer = AppController.getInstance().getWorker();
        if (soundPlayer != null) {
            // Outside drive mode the sound queue is on; in drive mode it needs a fix.
            soundPlayer.setQueueEnabled(!isDriveMode() || source.isPositionFixed());
        }

        GeoCoordinate target = new GeoCoordinate(targetPoint);
        owner.updateOverlay(coord, target, source.getCurrentSpeed(), new GeoCoordinate());
        player.start.copyFrom(coord);
        player.end.copyFrom(target);
        refreshView();
    }

    void refreshThreeD() {
        if (updateThreeD()) {
            refreshView();
        }
    }

    protected void tick() {
    }

    public void onSettingsLoaded(RouteNavigator navigator) {
        navigator.visit(this);
    }

    /**
     * Order matters: listener and layers are set up and the selection is cleared before the mode's
     * source is attached. Navigation then starts, and the position is refreshed only if a source
     * was attached.
     */
    public void onTripSaved(RouteIndex route, ItemLoader descriptor, RouteSearch instruction, long totalDistance, int segmentCount) {
        instruction.updateLabel();

        timeSinceFix = 0L;

        owner.setListener(isDriveMode(), this);

        updateLayers();
        resetState(player);

        switch (mode) {
            case 0:
                attachSource(AppController.getInstance().getLocationProvider());
                break;

            case 1:
                attachSource(new RouteSpeedGpsSource(route, descriptor));
                break;

            case 2:
                attachSource(new JunctionGpsSource(route, descriptor));
                break;
        }
        startNavigation();
        if (source != null) {
            refreshPosition();
        }
    }

    public void pauseRendering() {
        mapView.clear();
    }

    public void onTick() {
    }

    public void onDataReceived(Hashtable settings) {
    }

    /**
     * Only while not following: resets the 5-second auto-resume hold, with a notice if a route is
     * active.
     */
    private void markLastUpdate() {
        if (!started) {
            if (navigating) {
                appendText(StringTable.getString(519));
            }

            lastUpdateTime = System.currentTimeMillis();
        }
    }

    public void positionChanged(int state) {
        updateLayers();
    }

    /**
     * In drive mode extra 19 follows the owner's lock state, free mode always removes it, and
     * track mode leaves it unchanged.
     */
    private void updateLayers() {
        if (isDriveMode()) {
            if (owner.isSourceLocked()) {
                addExtra(19);
            } else {
                removeExtra(19);
            }
        } else {
            if (isFreeMode()) {
                removeExtra(19);
            }
        }
    }

    private void resetOdometer() {
        odometer.refreshTime();
        odometer.advanceIndex();
    }

    public void onMessage(String message) {
        trackLog.setLabel(message);
        trackLog.requestLayout();
    }

    /**
     * Commands 8 through 23 map onto keyCodes2's 16 entries; for example, command 9 gives 211.
     */
    protected final int getKeyCode(int keyCode) {
        if (keyCode < 8) {
            return super.getKeyCode(keyCode);
        }
        return keyCodes2[keyCode - 8];
    }

    /**
     * Handled commands return true; key 23 also returns true when 3D is not allowed, and unmatched
     * commands go to the superclass.
     */
    protected boolean dispatchKey(int keyCode) {
        LocationSource gpsReading = source;
        {
            switch (keyCode) {
                case 8:
                    toggleNightMode();
                    return true;

                case 9:
                    if (owner.hasRoute()) {
                        toggleNavigation();
                        return true;
                    }
                    return false;

                case 12:
                    if (gpsReading instanceof RouteSpeedGpsSource) {
                        ((RouteSpeedGpsSource) gpsReading).speedUp();
                        return true;
                    }
                    return false;

                case 13:
                    if (gpsReading instanceof RouteSpeedGpsSource) {
                        ((RouteSpeedGpsSource) gpsReading).speedDown();
                        return true;
                    }
                    return false;

                case 23:
                    if (canUse3D()) {
                        SettingsMenu.toggle3dView();
                        refreshThreeD();
                    }
                    return true;

                case 10:
                    if (gpsReading instanceof JunctionGpsSource) {
                        ((JunctionGpsSource) gpsReading).nextJunction();
                        return true;
                    }
                    return false;

                case 11:
                    if (gpsReading instanceof JunctionGpsSource) {
                        ((JunctionGpsSource) gpsReading).previousJunction();
                        return true;
                    }
                    return false;

                case 19:
                    announceStreet();
                    return true;

                case 16:
                    odometer.selectNext();
                    return true;

                case 15: {
                    long time = System.currentTimeMillis();
                    // Example: presses at 1000 ms and 1500 ms run the request once; the second
                    // press is still reported as handled.
                    if ((time - lastRequestTime) > 1000) {
                        owner.processQueue();
                        owner.startFromIndex(0, gpsReading);
                        lastRequestTime = time;
                    }
                }
                return true;

                case 21:
                    zoomController.toggleEnabled();
                    return true;

                case 22:
                    resetOdometer();
                    return true;

                case 18:
                    owner.processQueue();
                    return true;
            }
        }

        return super.dispatchKey(keyCode);
    }

    public boolean dispatchAction(int action)
            throws AppException5
    {
        switch (action) {
            case 14:
                addWaypoint();
                return true;

            case 17:
                owner.enqueue(TrackConfig.getGpsTrack());
                return true;

            case 20:
                SettingsMenu.openMainMenu();
                return true;
        }

        return super.dispatchAction(action);
    }

    /**
     * Defers actions 14 and 17 through setState, which later reaches onOtherState.
     */
    public boolean dispatchOther(int action) {
        switch (action) {
            case 14:
                setState(8);
                return true;

            case 17:
                setState(9);
                return true;

            default:
                return super.dispatchOther(action);
        }
    }

    /**
     * Flips the global SoundPlayer.muted flag and repaints; command 8 and the down arrow both lead
     * here.
     */
    private void toggleNightMode() {
        SoundPlayer.muted = !SoundPlayer.muted;
        ((Canvas) canvas).repaint();
    }
}
