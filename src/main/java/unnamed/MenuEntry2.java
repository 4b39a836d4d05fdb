package unnamed;

import javax.microedition.lcdui.Item;

/**
 * Menu entry with a key, a label and a visibility state.
 */
public abstract class MenuEntry2 {
	/**
	 * Identifier of the entry.
	 */
	final String key;

	/**
	 * Entry visibility flag.
	 */
	private volatile boolean visible;

	/**
	 * Entry label.
	 */
	private String text;

	/**
	 * Creates menu entry identified by given key.
	 * 
	 * @param key
	 *            menu entry to be identified.
	 */
	MenuEntry2(String key) {
		this.key = key;
	}

	/**
	 * Changes menu entry label.
	 * 
	 * @param text
	 *            new label for entry.
	 */
	public void setLabel(String text) {
		this.text = text;
	}

	/**
	 * Changes menu entry label.
	 * 
	 * @param resourceId
	 *            string id of the new label.
	 */
	public final void setLabelRes(int resourceId) {
		setLabel(StringTable.getString(resourceId));
	}

	// the label is the help text shown under the field
	public final void setHelp(int resourceId) { setLabelRes(resourceId); }
	public final void setHelp(String text) { setLabel(text); }

	/**
	 * Obtains menu entry label.
	 * 
	 * @return menu entry label.
	 */
	public final String getLabel() {
		return text;
	}

	/**
	 * Clears the visibility flag.
	 */
	final void clearVisible() {
		visible = false;
	}

	/**
	 * Inquire entry visibility.
	 * 
	 * @return visibility status for this menu entry.
	 */
	public final boolean isVisible() {
		return visible;
	}

	// visible means changed by the user
	public final boolean isChanged() { return visible; }

	/**
	 * Creates the item for this entry.
	 * 
	 * @return the item.
	 */
	abstract Item createItem();

	/**
	 * Called just before the entry is marked visible.
	 */
	abstract void onShow();

	/**
	 * Calls {@link #onShow()} and marks the entry visible.
	 */
	void show() {
		// onShow runs while the entry still reads as not visible.
		onShow();
		visible = true;
	}

	/**
	 * Called just before the entry is marked not visible.
	 */
	abstract void onHide();

	/**
	 * Calls {@link #onHide()} and marks the entry not visible.
	 */
	void hide() {
		// onHide runs while the entry still reads as visible.
		onHide();
		visible = false;
	}

	/**
	 * Sets menu entry visibility callback.
	 * @param visible true, to make menu entry visible
	 * false, to mark it not visible.
	 */
	protected void onVisibilityChanged(boolean visible) {
		// Empty stub
	}
}
