/*
 * Menu entry backed by an interactive Gauge from 0 to maxValue, starting at the constructor value.
 * It reports the gauge value and visibility changes to an optional ValueListener.
 */
package unnamed;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

public class VolumeItem extends MenuEntry2 {

	private final int maxValue;
	private final int defaultValue;

	private int value;
	private Gauge gauge;
	private ValueListener changeListener;

	public VolumeItem(int label, int value, int maxValue) {
		this(StringTable.getString(label), value, maxValue);
	}

	public VolumeItem(String label, int value, int maxValue) {
		super(label);

		this.maxValue = maxValue;
		this.defaultValue = value;
		this.value = defaultValue;
	}

	void onShow() {
		// createItem must run before showing, because gauge is only assigned there.
		value = gauge.getValue();
		if (changeListener != null) changeListener.onValue(value);
	}

	Item createItem() {
		gauge = new Gauge(key, true, maxValue, value);
		gauge.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
		return gauge;
	}

	void onHide() {
		// After hiding, getValue returns the constructor value again, not the last gauge setting.
		value = defaultValue;  // should be reset value
	}

	public int getValue() {
		return value;
	}

	protected void onVisibilityChanged(boolean visible) {
		if (changeListener != null) changeListener.onFlag(visible);
	}

}
