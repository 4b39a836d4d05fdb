/*
 * Single-checkbox menu entry: createItem builds a one-option multiple-choice group from the stored
 * value, onShow copies the box state back into value, and onHide reverts value to the constructor
 * default. The int constructors resolve their strings through StringTable first, and the
 * title-less ones pass an empty title.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;

public class CheckBoxItem extends MenuEntry2 {
	private final String label;
	private final boolean defaultValue;
	private boolean value;
	private ChoiceGroup choiceGroup;

	public CheckBoxItem(int titleId, int labelId, boolean defaultValue) {
		this(StringTable.getString(titleId), StringTable.getString(labelId), defaultValue);
	}

	public CheckBoxItem(String title, String label, boolean defaultValue) {
		super(title);
		this.label = label;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
	}

	public CheckBoxItem(int labelId, boolean defaultValue) {
		this(StringTable.getString(labelId), defaultValue);
	}

	public CheckBoxItem(String label, boolean defaultValue) {
		super("");
		this.label = label;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
	}

	/**
	 * Reads choiceGroup, so createItem must have run first or this throws a NullPointerException.
	 */
	void onShow() {
		value = choiceGroup.isSelected(0);
	}

	Item createItem() {
		choiceGroup = new ChoiceGroup(key, ChoiceGroup.MULTIPLE);
		choiceGroup.append(label, null);
		choiceGroup.setSelectedIndex(0, value);
		return choiceGroup;
	}

	void onHide() {
		value = defaultValue;
	}

	public boolean isSelected() {
		return value;
	}

	public boolean isChecked() { return isSelected(); }

	public String getLabel2() {
		return label;
	}
}
