/*
 * Menu entry shown as a StringItem whose label is the inherited key and whose text is empty.
 */
package unnamed;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class LabelItem extends MenuEntry2 {

	public LabelItem(int label) {
		this(StringTable.getString(label));
	}

	public LabelItem(String label) {
		super (label);
	}

	Item createItem() {
		StringItem item = new StringItem(key, "");
		return item;
	}

	void onShow() {
	}

	void onHide() {
	}

}
