package unnamed;

/**
 * Handles key presses and sends correct commands. Long hold keys
 * are allowed to repeat.
 */
public abstract class AbstractKeyHandler extends ScalingCanvas implements Ticker {
	/**
	 * Time of the last numeric press, used by onTick to tell a long hold from a tap.
	 */
	private long lastPressTime;
	/**
	 * This variable data belongs to the scheduler thread.
	 */
	private volatile int keyCode;

	/**
	 * An action was performed.
	 * @param action action being performed
	 */
	protected void onKeyAction(int action) {
	}

	protected void onKeyRelease(int action) {}

	/**
	 * A key has been held down.
	 * @param keyCode a key code
	 */
	final protected void keyRepeated(int keyCode) {
		// Repeats are forwarded only for soft keys; numeric keys get their repeat from the timer
		// in onTick instead.
		int action = AppController.getInstance().getKeyCodeMapper().mapKey(keyCode, this, false);
		if (KeyCodeMapper.isSoftKeyCode(action)) {
			onKeyAction(action);
		}
	}

	protected final void keyPressed(int keyCode) {
		try {
			AppController.getInstance().getGaugeHandler().startTimer();
			int action = AppController.getInstance().getKeyCodeMapper().mapKey(keyCode, this, false);
			if (KeyCodeMapper.isNumericKey(action)) {
				this.keyCode = keyCode;
				lastPressTime = System.currentTimeMillis();
				DelayedTaskThread timer = AppController.getInstance().getTimer();
				// Unschedules until none is left, so exactly one pending tick remains after a
				// fresh press.
				while (timer.isScheduled(this)) {
					timer.unschedule(this); // clear out pending repeated presses.
				}
				timer.schedule(this);
			} else {
				onKeyAction(action);
			}
		} catch (Exception ex) {
		}
	}

	protected final void keyReleased(int keyCode) {
		try {
			DelayedTaskThread timer = AppController.getInstance().getTimer();
			int action = AppController.getInstance().getKeyCodeMapper().mapKey(keyCode, this, false);
			// A numeric key still scheduled on release was a short press, so its normal action
			// fires here; after a long hold onTick has already unscheduled it and nothing fires.
			if (KeyCodeMapper.isNumericKey(action) && timer.isScheduled(this)) {
				while (timer.isScheduled(this)) {
					timer.unschedule(this); // clear out pending repeated presses.
				}
				onKeyAction(action);
			}
			onKeyRelease(action);
		} catch (Exception ex) {
		}
	}

	public long getDelay() {
		return 250L;
	}

	public void onTick() {
		DelayedTaskThread timer = AppController.getInstance().getTimer();
		long pressTime = System.currentTimeMillis() - lastPressTime;
		// Only a hold longer than 1000 ms sends the long-press mapping; ticks before that do
		// nothing.
		if (pressTime > 1000L) {
			onKeyAction(AppController.getInstance().getKeyCodeMapper().mapKey(keyCode, true));
			// Clear out repeated key actions.
			while (timer.isScheduled(this)) {
				timer.unschedule(this);
			}
		}
	}
}
