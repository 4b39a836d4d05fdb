/*
 * Keeps a value snapped to a table of steps and draws it as an outlined label at the bottom left.
 * Callers step it up or down directly, or pass update a factor that is multiplied by a limit;
 * stepTo then clamps the result, may throttle rises and snaps it to a step. Every value change
 * goes through applyValue, which relabels and repaints. touch stamps manual steps, which
 * isTimedOut compares against a five-second window.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TimedValueSelector extends ViewComponent {

	private long current;
	private static final long[] steps = AbstractKeyMap.TABLE.thresholds;

	private boolean looping;
	private int stepCounter;
	private boolean enabled;
	private int maxWidth = 0;
	private String label;
	private long value;
	private long lastChange;
	private long minA;
	private long minB;
	private volatile boolean paused;

	public TimedValueSelector() {
		// The ceiling that stepTo clamps to starts at the fixed-point value of 2.
		current = FixedMath.toFixed(2L);
	}

	public boolean setValueIfChanged(long speed) {
		return applyValue(speed);
	}

	void paintContent(Graphics g) {
		if (label == null) {
			return;
		}
		final int y = getHeight() - 12;
		final int x = 2;
		int textColor = 0, boxColor = 0xffffff;
		// The XOR swap exchanges the colors without a temporary, so textColor becomes 0xffffff and
		// boxColor 0 when isEnabled() is true.
		if (isEnabled()) {
			textColor ^= boxColor;
			boxColor ^= textColor;
			textColor ^= boxColor;
		}

		g.setFont(Fonts.HEADER_FONT);
		GraphicsUtils.drawOutlinedString(g, textColor, boxColor, label, 2, y, Graphics.LEFT | Graphics.BOTTOM);
	}

	private boolean applyValue(long speed) {
		// Only a real change rebuilds and repaints the label, and the return value reports whether
		// one happened.
		boolean result = speed != value;
		value = speed;
		if (result) {
			updateLabel();
		}
		return result;
	}

	public void updateLabel() {
		String label;
		if (paused) {
			label = FormatUtil.formatQuantity(value, 629145L, StringTable.getString(233), StringTable.getString(194));
		} else {
			label = FormatUtil.formatQuantity(value, 1048576L, StringTable.getString(233), StringTable.getString(194));
		}
		this.label = enabled ? "(" + label + ")" : label;
		// maxWidth only grows, so the repaint region also covers what is left of a wider earlier
		// label.
		maxWidth = Math.max(Fonts.HEADER_FONT.stringWidth(this.label), maxWidth);
		super.repaintRegion(2, getHeight() - 12 - Fonts.HEADER_FONT.getHeight(), maxWidth, Fonts.HEADER_FONT.getHeight());
	}

	private boolean stepTo(long speed) {
		if (!enabled) {
			return false;
		}
		// The lower bound is applied before the ceiling, so a ceiling below 524288 still wins.
		if (speed < 524288L) {
			speed = 524288L;
		}
		if (speed > current) {
			speed = current;
		}

		// check looping
		if (looping) {
			if (speed > value) {
				stepCounter++;
				if (4 == stepCounter) {
					stepCounter = 0;
				}
				if (stepCounter %4 == 0) {
					return applyValue(steps[indexFor(speed)]);
				}
			} else if (speed < value) {
				return applyValue(steps[indexFor(speed)]);
			}
			return false;
		}

		return applyValue(steps[indexFor(speed)]);
	}

	private int indexFor(long speed) {
		int lowerBound = 0;
		// Advances while the current step is below speed, returning the first step not below it,
		// or else the last index; for steps {1, 2, 4}, a speed of 3 gives index 2.
		while (lowerBound + 1 < steps.length) {
			if (steps[lowerBound] < speed) {
				lowerBound++;
			} else {
				break;
			}
		}
		return lowerBound;
	}

	public long getValue() {
		return value;
	}

	public boolean isTimedOut() {
		if (!enabled) {
			return false;
		}
		long interval = System.currentTimeMillis() - lastChange;
		if (interval > 5000L) { // 5 seconds.
			return true;
		}
		return false;
	}

	public void toggleEnabled() {
		enabled = !enabled;
		updateLabel();
	}

	public boolean stepDown() {
		long newSpeed;
		// Also lowers the ceiling and resets the looping counter; with steps {1, 2, 4}, a value of
		// 3 moves to 2 and a value of 2 moves to 1.
		if (value > steps[steps.length - 1]) {
			newSpeed = steps[steps.length - 1];
		} else {
			int index = indexFor(value);
			if (index > 0) {
				index = index - 1;
			}
			newSpeed = steps[index];
		}
		touch();
		current = newSpeed;
		resetCounter();
		return applyValue(newSpeed);
	}

	private void resetCounter() {
		stepCounter = 0;
	}

	public boolean stepUp() {
		int index = indexFor(value) + 1;
		if (index >= steps.length) {
			index = steps.length - 1;
		}
		touch();
		current = steps[index];
		resetCounter();
		return applyValue(steps[index]);
	}

	public boolean setValue(long value) {
		return applyValue(value);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	public void touch() {
		lastChange = System.currentTimeMillis();
	}

	public void setMinA(long speed) {
		minA = speed;
	}

	public void setMinB(long speed) {
		minB = speed;
	}

	public boolean update(long sign) {
		long limit;

		// A minimum counts only when it lies in (0, 1647099]; the smaller of two valid minimums
		// wins, and otherwise the current ceiling is used.
		if (((minA <= 1647099L && minA > 0L) || (minB <= 1647099L && minB > 0L))) {
			if ((minA <= 1647099L && minA > 0L) && (minB <= 1647099L && minB > 0L)) {
				limit = Math.min(minA, minB);
			} else if ((minA <= 1647099L && minA > 0L)) {
				limit = minA;
			} else {
				limit = minB;
			}
		} else {
			limit = current;
		}
		return stepTo(FixedMath.multiply(sign, limit));
	}

	public boolean setPaused(boolean paused) {
		if (this.paused != paused) {
			// Only repaints; the label text picks up the paused factor on the next updateLabel.
			this.paused = paused;
			repaintAll();
			return true;
		}
		return false;
	}
}
