package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/** Base controller of the map screen. It maps keys to actions, shows the
 * menu of actions and runs the screen loop.
 */
public abstract class GameScreen implements StatusListener, TextHandler, InputListener, TripListener {
	/** String ids of the action labels, indexed by action. */
	protected static final int[] keyCodes = {207, 210, 208, 171, 220, 217, 387, 391};

	/** The current position. */
	protected Position player;

	/** The map canvas. */
	protected final MapCanvas mapView;

	/** The actions map */
	private final Hashtable keyActions;

	/** The extra actions map. */
	private final Hashtable extraActions;

	/** The start time. */
	protected long startTime;

	/** The current state. */
	private int state;

	/** Set while waiting for a state change. */
	private volatile boolean waiting;

	/** The overlay canvas. */
	protected final OverlayCanvas canvas;

	/** The message box. */
	private final MessageBox textBuffer;

	/** The popup menu. */
	protected final PopupMenu pressTracker;

	/** The wait lock. */
	private final Object lock;

	/** The last x-coordinate of drag gesture. */
	private int anchorX;

	/** The last y-coordinate of drag gesture. */
	private int anchorY;

	/** The current x-coordinate of drag gesture. */
	private int dragX;

	/** The current y-coordinate of drag gesture. */
	private int dragY;

	/** The sum of all moved drag gesture distances. */
	private int dragDistance;

	/** Indicates that the screen is touched. */
	private volatile boolean touched;

	/** The controller for the screen. */
	protected final MapController owner;

	/** Point object used internally for drag support. */
	private GeoCoordinate tmpPoint = new GeoCoordinate();

	/** Indicates that the a drag gesture has been triggered. */
	private boolean moved;

	/**
	 * Instantiates a new game screen controller.
	 * @param owner the controller for the screen.
	 */
	public GameScreen(MapController owner) {
		// Runs before any field is set, so it cannot rely on this screen's state.
		AppController.getInstance().getProfileStore().getSettingsHandler().unlock();
		this.owner = owner;
		mapView = new MapCanvas(owner);
		canvas = new OverlayCanvas(AppController.getInstance().getScreenManager(),
				StringTable.getString(213),
				StringTable.getString(209));
		textBuffer = new MessageBox();
		pressTracker = new PopupMenu();
		lock = new Object();
		canvas.addChild(textBuffer);
		extraActions = new Hashtable();
		keyActions = new Hashtable();

		// Key codes mapped to actions
		mapKey(-2, -1);
		mapKey(1, 0);
		mapKey(3, 1);
		mapKey(6, 2);
		mapKey(26, -2);
		mapKey(27, 5);
		mapKey(25, 5);
		mapKey(12, -4);
		mapKey(13, -3);
		mapKey(14, -6);
		mapKey(15, -5);
		mapKey(42, -8);
		mapKey(43, -7);
		mapKey(21, 0);
		mapKey(22, 1);
		mapKey(28, 0);
		mapKey(29, 1);
		mapKey(44, 3);
		// Actions 6 and 7 have no key; they can only be reached from the menu of actions.
		if (PositionReporter.getInstance().hasPins()) {
			addExtra(6);
			addExtra(7);
		}
	}

	/**
	 * Sets the state.
	 * @param state the new state to set.
	 */
	protected void setState(int state) {
		synchronized (lock) {
			this.state = state;
			// Clearing the flag under the lock wakes runLoop; the flag, not the notify, ends its
			// wait, so a notify sent before the wait begins is not lost.
			waiting = false;
			lock.notify();
		}
	}

	/**
	 * Runs the screen loop until the state is set to finished (1).
	 */
	protected final void runLoop() {
		try {
			final AppController app = AppController.getInstance();
			synchronized (lock) {
				// A screen already finished returns without showing the canvas.
				if (state == 1) {
					return;
				}
				waiting = true;
				do {
					// Show main GUI
					canvas.setListener(this);
					((Canvas) canvas).setFullScreenMode(true);
					app.setScreen(canvas);
					try {
						// The timeout only re-checks the flag; the loop continues until setState
						// clears it.
						while (waiting) {
							lock.wait(120000L);
						}
					} catch (InterruptedException e) {
						throw new AppException5(e.getMessage());
					}
					waiting = true;
					// The listener is detached while the state is handled, so input cannot set a
					// new state in the middle of a dialog.
					canvas.setListener((InputListener) null);
					// The flags are captured before the state is handled and restored after it, in
					// this order for every state, including 0 and the default case.
					boolean[] flags = captureState();
					switch (state) {
						case 0:
							break;
						case 1:
							// Returns without calling restoreState; the lock is released on
							// return.
							return;
						case 2:
							showActionMenu();
							break;
						case 3:
							showMenu();
							break;
						case 4:
							InputDialog.ask("");
							break;
						default:
							onOtherState(state);
							break;
					}
					restoreState(flags);
				} while (true);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Reset GUI components to initial state and set new state.
	 *
	 * @param state the new state.
	 */
	private void resetTo(int state) {
		// setState takes the same lock again; Java locks are reentrant, so nested use is allowed
		// here.
		synchronized (lock) {
			owner.setCallback((TripListener)null);
			resetDisplay();
			stopAudio();
			clearText();
			setState(state);
		}
	}

	/**
	 * Show application main menu.
	 */
	protected abstract void showMenu();

	/**
	 * Shows the menu of actions and dispatches the chosen one.
	 * @return true if the chosen action has been handled.
	 * @throws AppException5 if an error occurs
	 */
	private boolean showActionMenu() throws AppException5 {
		Object[] data = buildActionMenu();
		// buildActionMenu() returns the labels at index 0 and the matching actions at index 1,
		// both in the same order.
		final LabeledValue[] labels = (LabeledValue[]) data[0];
		final int[] actions = (int[]) data[1];
		final MenuEntry choice = AppController.getInstance().getScreenManager().
			show(StringTable.getString(213), labels).getSnapshot();
		// Nothing chosen
		if (choice.target == null) {
			return false;
		}
		// The chosen index selects the action from the parallel array, so both arrays must be
		// built in the same order.
		return dispatchAction(actions[choice.index]);
	}

	/**
	 * Sets the state that shows the menu of actions.
	 */
	protected void navigateBack() {
		setState(2);
	}

	/**
	 * Sets the state that opens the input dialog.
	 */
	protected void navigateHome() {
		setState(4);
	}

	/**
	 * Sets the state that shows the main menu.
	 */
	protected void navigateMain() {
		setState(3);
	}

	/**
	 * Performs an action during a specified state.
	 * @param state the new state to be used.
	 */
	protected void onOtherState(int state) {
		// Empty stub
	}

	/**
	 * Captures the state before a state change is processed.
	 * @return the captured flags.
	 */
	protected abstract boolean[] captureState();

	/**
	 * Restores the state after a state change has been processed.
	 * @param updatedSpeedProfiles the flags returned by {@link #captureState()}.
	 */
	protected abstract void restoreState(boolean[] updatedSpeedProfiles);

	/**
	 * Clear map display.
	 */
	public void resetDisplay() {
		mapView.destroyRenderer();
	}

	public void onItemSelected(int id) {
		textBuffer.setTotal(id);
	}

	public void onItemDeselected(int id) {
		textBuffer.setCount(id);
	}

	public final void appendText(String s) {
		textBuffer.showTextIfIdle(s);
	}

	public final void setText(String s) {
		textBuffer.showText(s);
	}

	public void showText(String s) {
		// The text is cleared before the timed one is shown so the new text does not stay behind
		// older text.
		textBuffer.clearText();
		textBuffer.showTimedText(s);
		stopAudio();
	}

	public final void clearText() {
		textBuffer.clearText();
		textBuffer.setTotal(0);
	}

	public final String getText() {
		return textBuffer.getText();
	}

	/**
	 * Hides the popup menu if it is shown, otherwise checks for exit.
	 */
	public final void onSelect() {
		if (pressTracker.isShown()) {
			pressTracker.hide();
		} else {
			checkExit();
		}
	}

	/**
	 * Decides whether the screen should be finished.
	 *
	 * @return true if the screen should be finished.
	 */
	protected abstract boolean onAction(boolean foo);

	protected void stopAudio() {
		BacklightController backlight = AppController.getInstance().getGaugeHandler();
		if (backlight.isShutdownMode()) {
			backlight.startTimer();
		}
	}

	/**
	 * Called when a drag gesture has moved far enough.
	 *
	 * @param deltaX the summed movement on the x axis.
	 * @param deltaY the summed movement on the y axis.
	 */
	protected abstract void onDrag(int deltaX, int deltaY);

	/**
	 * Indicates whether an on move event has been triggered.
	 *
	 * @return true, if is moved
	 */
	protected boolean isMoved() {
		return moved;
	}

	public void onMove(int x, int y) {
		// Moves only count above the map height; a move in the lower strip keeps the old anchor.
		if (canvas.getMapHeight() > y) {
			dragX += anchorX - x;
			dragY += anchorY - y;
			// The distance adds the running dx and dy on every move, so it grows faster than the
			// path length: moves of 10 and then 10 on x give 10 + 20 = 30.
			dragDistance += Math.abs(dragX) + Math.abs(dragY);
			anchorX = x;
			anchorY = y;
			// Every 40 units of summed distance fire one onDrag with the movement since the last
			// one; the rest carries over to the next move.
			if (dragDistance >= 40) {
				moved = true;
				dragDistance -= 40;
				onDrag(dragX, dragY);
				dragX = 0;
				dragY = 0;
			}
		}
	}

	public void onPress(int x, int y) {
		// Only these resets are synchronized; onMove updates the same fields without a lock.
		synchronized (this) {
			anchorX = x;
			anchorY = y;
			dragDistance = 0;
			dragX = 0;
			dragY = 0;
		}
		touched = true;
		moved = false;
	}

	public void onRelease(int x, int y) {
		touched = false;
		moved = false;
	}

	/**
	 * Indicates whether the touch screen is touched.
	 *
	 * @return true, if is pressed
	 */
	protected boolean isPressed() {
		return touched;
	}

	/**
	 * Move object by drag gesture.
	 *
	 * @param dx the drag movement in pixels on the <code>x</code> axis.
	 * @param dy the drag movement in pixels on the <code>y</code> axis.
	 * @param object a moving object position.
	 */
	protected void moveObject(int dx, int dy, Position object) {
		final int height = ((ScalingCanvas) canvas).getScaledHeight();
		final FixedPoint mov = new FixedPoint(FixedMath.toFixed(dx),
				FixedMath.toFixed(dy));
		// Let's move the object on the map
		final long sx = FixedMath.divide(object.y,
				height * GeoMath.computeSeries(object.start.latitude));
		// Both scales divide object.y by the height in pixels; the x scale also depends on
		// latitude through computeSeries.
		final long sy = FixedMath.divide(object.y, height * GeoMath.scaleFactor);
		final Transform2D transf = new Transform2D();
		transf.negate();
		transf.rotate(-object.getLength());
		transf.scale(sx, sy);
		transf.translate(object.start.longitude, object.start.latitude);
		// The pixel movement is transformed in place to map coordinates and becomes the new start
		// point.
		transf.transformPoint(mov, mov);
		// The offset from start to end is kept so the end point moves by the same amount as the
		// start.
		tmpPoint.longitude = object.end.longitude - object.start.longitude;
		tmpPoint.latitude = object.end.latitude - object.start.latitude;
		object.start.longitude = mov.xFixed;
		object.start.latitude = mov.yFixed;
		object.end.longitude = mov.xFixed + tmpPoint.longitude;
		object.end.latitude = mov.yFixed + tmpPoint.latitude;
	}

	/**
	 * Handles a key; an unmapped key shows the menu of actions.
	 *
	 * @param code the key code.
	 */
	public final void handleKey(int code) {
		stopAudio();
		// Any key without a mapping, or whose action is not handled, opens the menu of actions.
		if (!dispatchMapped(code)) {
			navigateBack();
		}
	}

	/**
	 * Applies an input action.
	 * 
	 * @param up Applies Up
	 * @param back
	 *            Applies Back
	 * @param down
	 *            Applies Down
	 * @param home
	 *            Applies Home
	 */
	protected abstract void applyInput(boolean up, boolean back, boolean down, boolean home);

	/**
	 * Processes an action for "left".
	 */
	protected abstract void onLeft();

	protected abstract void onRight();

	/**
	 * Collects the bounds of all items whose indices match the given position.
	 *
	 * @param railroad the state to search in.
	 * @param player the position to match.
	 * @return the bounding box of the matching items.
	 */
	private static BoundingBox findPath(GameState railroad, Position player) {
		BoundingBox result = new BoundingBox();
		BoundingBox selection = new BoundingBox();
		ItemLoader search = railroad.getTrackStore().getResources();
		ParsedHeader prop1 = new ParsedHeader();
		final int length = search.size();
		for (int i = 0; i < length; i++) {
			search.loadItem(i, prop1);
			// An item matches when either its offset equals the speed index or its length equals
			// the angle index, and every match widens the box.
			if ((prop1.getOffset() == player.speedIndex) ||
					(prop1.getLength() == player.angleIndex)) {
				prop1.copyPosition(selection);
				result.includeBox(selection);
			}
		}
		return result;
	}

	/**
	 * Finds the bounds of the items matching a position, searching the state
	 * whose hash code equals the position's zoom index.
	 *
	 * @param travelPassList a list of states to search
	 * @param blockPoint the position to use for search
	 *
	 * @return the bounding box of the matching items.
	 */
	protected static final BoundingBox findPathTo(Vector travelPassList,
			Position blockPoint) {
		BoundingBox start = findPath(findById(
				travelPassList, blockPoint.zoomIndex), blockPoint);
		// Both branches return the same box, so an empty box is returned as it is.
		if (!start.isEmpty()) {
			return start;
		} else {
			return start;
		}
	}

	/**
	 * Estimate traverse cost for a state from list, by given unique id.
	 *
	 * @param travelPassList a list of states to estimate
	 * @param hashCode unique id for estimation
	 * @return estimation offset in fixed-point format.
	 */
	protected long estimateCost(Vector travelPassList, int hashCode) {
		GameState railroad = findById(travelPassList, hashCode);
		// An active state costs 2 and any other costs 20, both in fixed point.
		if (railroad.isActive()) {
			return FixedMath.toFixed(2L);
		}
		return FixedMath.toFixed(20L);
	}

	/**
	 * Finds a state by a given hash code value.
	 *
	 * @param travelPassList a list of states.
	 * @param hashCode the hash code value of the state to find.
	 * @return the found state, the last one of the list if none matches, or
	 *         <code>null</code> for an empty list.
	 */
	private static GameState findById(Vector travelPassList, int hashCode) {
		GameState railroad = null;
		// With no match the last state is returned; an empty list gives null, which callers then
		// use without a check.
		Enumeration rids = travelPassList.elements();
		while (rids.hasMoreElements()) {
			railroad = (GameState) rids.nextElement();
			if (railroad.hashCode() == hashCode) {
				break;
			}
		}
		return railroad;
	}

	/**
	 * Compute an arbitrary length for a bounding box.
	 *
	 * @param area the area to compute the length from.
	 * @return the length along the longer side of the box, plus 20%.
	 */
	protected static final long computeLength(BoundingBox area) {
		long length;
		if (area.getHeight() > area.getWidth()) {
			length = GeoMath.approxDistance(
					area.getMinY(),
					area.getMinX(),
					area.getMaxY(),
					area.getMinX());
		} else {
			length = GeoMath.approxDistance(
					area.getMinY(),
					area.getMinX(),
					area.getMinY(),
					area.getMaxX());
		}
		// 120% of the measured side
		return length * 12L / 10L;
	}

	/**
	 * Copies a coordinate and shifts its latitude.
	 *
	 * @param players the coordinate to set.
	 * @param s the coordinate to copy.
	 */
	protected static final void addOffset(GeoCoordinate players, GeoCoordinate s) {
		players.copyFrom(s);
		players.latitude += 1048576L;
	}

	/**
	 * Return the label string id for action.
	 * @param action the action to be checked
	 * @return the label string id for action.
	 */
	protected int getKeyCode(int action) {
		// Indexes keyCodes directly; only actions 0 to 7 are valid, and a negative action throws.
		return keyCodes[action];
	}

	/**
	 * Dispatch specified action.
	 *
	 * @param opt the option to perform.
	 * @return true, if action has been handled.
	 * @throws AppException5 if an exception occurs.
	 */
	protected boolean dispatchAction(int opt) throws AppException5 {
		// A listener is added on every dispatch, so it may be registered more than once.
		AppController.getInstance().getProfileStore().getSettingsHandler().addListener(canvas);
		switch (opt) {
			case 3:
				InputDialog.ask("");
				return true;
			case 4:
				showMenu();
				return true;
			default:
				return dispatchKey(opt);
		}
	}

	/**
	 * Dispatch actions which change the state.
	 *
	 * @param opt the option to perform.
	 * @return true, if action has been handled.
	 */
	protected boolean dispatchOther(int opt) {
		switch (opt) {
			case -2:
				navigateBack();
				return true;
			case 3:
				navigateHome();
				return true;
			case 4:
				navigateMain();
				return true;
			default:
				return dispatchKey(opt);
		}
	}

	/**
	 * Dispatch actions directly related to keys.
	 * 
	 * @param opt the opt
	 * 
	 * @return true, if successful
	 */
	protected boolean dispatchKey(int opt) {
		NightVisionMode nightVision = AppController.getInstance().getProfileStore().getSettingsHandler();
		switch (opt) {
			case -8:
				setSound(true);
				return true;
			case -7:
				setSound(false);
				return true;
			case -6:
			case -5:
			case -4:
			case -3:
				// One flag is true for each of the four actions: -6 up, -4 back, -5 down, -3 home.
				applyInput(opt == -6, opt == -4,
						opt == -5, opt == -3);
				return true;
			case -1:
				// Action -1 is consumed and does nothing.
				return true;
			case 0:
				if (pressTracker.isShown()) {
					applyInput(false, true, false, false);
				} else {
					onLeft();
				}
				return true;
			case 1:
				if (pressTracker.isShown()) {
					applyInput(false, false, false, true);
				} else {
					onRight();
				}
				return true;
			case 2:
				nightVision.toggle(true);
				return true;
			case 5:
				onSelect();
				return true;
			case 6:
				if (PositionReporter.getInstance().isAlwaysOn()) {
					appendText(StringTable.getString(387));
				} else {
					clearText();
				}
				return true;
			case 7:
				PositionReporter.getInstance().startTraffic();
				return true;
			default:
				return false;
		}
	}

	/**
	 * Enable or disable sound engine.
	 *
	 * @param enable <code>true</code> to enable, <code>false</code> to
	 * disable.
	 */
	private void setSound(boolean enable) {
		SoundPlayer soundPlayer = AppController.getInstance().getWorker();
		if (soundPlayer != null) {
			if (enable) {
				soundPlayer.volumeUp();
			} else {
				soundPlayer.volumeDown();
			}
		}
	}

	/**
	 * Dispatch action registered with {@link #mapKey(int, int)}. If key
	 * was not yet mapped to action, false is returned.
	 *
	 * @param key the key to dispatch action for.
	 * @return true, if successful
	 */
	protected final boolean dispatchMapped(int key) {
		// Keys are stored as boxed Integer objects, so the lookup needs an equal Integer.
		final Integer iKey = new Integer(key);
		if (keyActions.containsKey(iKey)) {
			return dispatchOther(((Integer) keyActions.get(iKey)).intValue());
		}
		return false;
	}

	/**
	 * Maps key to action.
	 * 
	 * @param key the key.
	 * @param action the action
	 */
	protected final void mapKey(int key, int action) {
		keyActions.put(new Integer(key), new Integer(action));
	}

	/**
	 * Prepare labels and actions for menu from stored keys.
	 *
	 * @return array of with prepared labels and actions.
	 */
	private final Object[] buildActionMenu() {
		final LabeledValue[] headers = new LabeledValue[keyActions.size()];
		final int[] actions = new int[keyActions.size()];
		// Copy mapped keys and sort them by label.
		int length = 0;
		Enumeration keys = keyActions.keys();
		while (keys.hasMoreElements()) { // sort alphabetically
			Integer key = (Integer) keys.nextElement();
			Integer iAction = (Integer) keyActions.get(key);
			final int action = iAction.intValue();
			// Negative actions are left out of the menu, so they only run from their keys.
			if (action < 0) {
				// skip negative actions
				continue;
			}
			// Create label with description for key
			final StringBuffer buffer = new StringBuffer();
			final String keyString = GraphicsUtils.keyLabel(key.intValue());
			// A key that GraphicsUtils gives no label for is left out of the menu.
			if (keyString.equals("")) { // skip unrecognized keys
				continue;
			}
			boolean num_pressed = false;
			buffer.append(keyString);
			buffer.append(" - "); //$NON-NLS-1$
			buffer.append(StringTable.getString(getKeyCode(action)));
			String label = buffer.toString();
			// Labels starting with '0' are appended at the end
			int index = length;
			// A label starting with '0' keeps its index at the end and is not compared with
			// others; the rest are sorted by insertion ahead of the first larger label.
			if (buffer.charAt(0) != '0') {
				num_pressed = true;
			}
			// An insertion sort by label; for example, with labels "2", "5" and "9" in the list,
			// "4" is put in at index 1.
			for (int i = 0; num_pressed && i < length; i++) {
				if (label.compareTo(headers[i].getName()) < 0) {
					index = i;
					break;
				}
			}
			// Insert key on position according to label
			System.arraycopy(headers, index, headers, index + 1, length
					- index);
			System.arraycopy(actions, index, actions, index + 1, length
					- index);
			headers[index] = new LabeledValue(label);
			actions[index] = iAction.intValue();
			length++;
		}
		// Extra actions come first, mapped keys after them
		final int items_count = extraActions.size();
		final LabeledValue[] timeBar = new LabeledValue[length + items_count];
		final int[] items = new int[length + items_count];
		int joinOffset = 0;
		keys = extraActions.keys();
		while (keys.hasMoreElements()) {
			Integer key = (Integer) keys.nextElement();
			timeBar[joinOffset] = (LabeledValue) extraActions.get(key);
			items[joinOffset] = key.intValue();
			joinOffset++;
		}
		System.arraycopy(headers, 0, timeBar, items_count, length);
		System.arraycopy(actions, 0, items, items_count, length);
		return new Object[] { timeBar, items};
	}

	/**
	 * Registers an extra action to be shown in the menu of actions, without
	 * a key mapped to it.
	 *
	 * @param action the action to be added.
	 */
	protected void addExtra(int action) {
		// Adding the same action again replaces its label, so it does not show up twice.
		extraActions.put(new Integer(action),
				new LabeledValue(getKeyCode(action)));
	}

	/**
	 * Removes an extra action from the menu.
	 *
	 * @param action the action identifier previously registered.
	 */
	protected void removeExtra(int action) {
		extraActions.remove(new Integer(action));
	}

	/**
	 * Updates the screen.
	 */
	public abstract void update();

	/**
	 * Ticks loop-based task.
	 */
	protected abstract void tick();

	public final void tickAndCheckExit() {
		// The tick runs first so the exit check sees its result.
		tick();
		checkExit();
	}

	/** The view callback's repaint, e.g. after a route or map arrived. */
	public void refresh() {
		mapView.resumeRendering();
	}

	/** The view callback's move to a point, as MapController.centerOn asks. */
	public void moveTo(GeoCoordinate point) {
		player.start.copyFrom(point);
		addOffset(player.end, player.start);
		mapView.submit(player);
	}

	public void close() {
		clearText();
	}

	public void finish() {
		resetTo(1);
	}

	public void showError(String message) {
		showText(message);
	}

	public void showStatus(String message) {
		showText(message);
	}

	public void releaseMemory() {
		resetDisplay();
	}

	/**
	 * Finishes the screen if {@link #onAction(boolean)} says so.
	 */
	protected void checkExit() {
		if (onAction(false)) {
			resetTo(1);
		}
	}

	/** Rethrows the given exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
