/*
 * Screen that repaints whenever the setting it watches changes, and listens only while it is
 * visible.
 */
package unnamed;

public abstract class NotifyingScreen extends AbstractKeyHandler implements
		BooleanListener {
	protected final NightVisionMode notifier = AppController.getInstance()
			.getProfileStore().getSettingsHandler();

	protected void showNotify() {
		super.showNotify();
		notifier.addListener(this);
		// Calls onChanged once with the current state, so a change made while hidden is drawn on
		// showing.
		onChanged(notifier.isEnabled());
	}

	protected void hideNotify() {
		notifier.removeListener(this);
		super.hideNotify();
	}

	protected void repaintScreen() {
		repaint();
	}

	public void onChanged(boolean state) {
		repaintScreen();
	}
}
