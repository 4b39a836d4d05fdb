/*
 * Multi-flag menu entry holding its own copies of labels, defaults and current flags. The array
 * length comes from labels, so defaults needs at least that many entries. createItem shows the
 * current flags, onShow reads the user's choices back, and onHide restores the defaults.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;

public class FlagChoiceItem extends MenuEntry2 {
	private ChoiceGroup choiceGroup;
	private final boolean[] defaults;
	private final String[] labels;
	private final boolean[] selected;

	public FlagChoiceItem(String key, String[] labels, boolean[] defaults) {
		super(key);
		int count = labels.length;
		this.labels = new String[count];
		this.defaults = new boolean[count];
		this.selected = new boolean[count];
		System.arraycopy(defaults, 0, this.defaults, 0, count);
		System.arraycopy(defaults, 0, this.selected, 0, count);
		System.arraycopy(labels, 0, this.labels, 0, count);
	}

	void onShow() {
		// Requires createItem to have built choiceGroup first.
		choiceGroup.getSelectedFlags(selected);
	}

	Item createItem() {
		int count = labels.length;
		choiceGroup = new ChoiceGroup(key, ChoiceGroup.MULTIPLE);
		for (int i = 0; i < count; i++) {
			choiceGroup.append(labels[i], null);
		}
		choiceGroup.setSelectedFlags(selected);
		return choiceGroup;
	}

	void onHide() {
		System.arraycopy(defaults, 0, selected, 0, selected.length);
	}

	public boolean[] getSelected() {
		// Returns a copy, so callers cannot change the stored flags.
		boolean[] result = new boolean[selected.length];
		System.arraycopy(selected, 0, result, 0, result.length);
		return result;
	}

	public boolean[] getFlags() { return getSelected(); }
}
