/*
 * Form item that draws a progress bar in one of two modes. onItemSelected sets the maximum: zero
 * or less starts an animated bar that onTick moves along while the timer schedules it. A positive
 * maximum stops the timer and shows a bar filled to value / maximum with a percentage label, and
 * onItemDeselected sets that value. Shared fields are changed under lock, updateMetrics recomputes
 * offset and label from them at paint or resize, and repaint is requested outside the lock.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ProgressItem extends CustomItem implements Ticker, Titled {
	/**
	 * Guards width, offset, value, maxValue, label and dirty between timer ticks and paint.
	 */
	private final Object lock;
	private final Font font;
	private String label;
	private int offset;
	private int width;
	private int maxValue;
	private int value;
	private volatile boolean animating;
	/**
	 * Set when the maximum or the value changes, which forces paint to recompute offset and label.
	 */
	private boolean dirty;

	public ProgressItem(String title) {
		super(title);
		lock = new Object();
		maxValue = -1;
		label = "";
		animating = true;
		font = Font.getFont(Font.FONT_STATIC_TEXT);
		// The item starts in the animated mode, so it is scheduled right away.
		AppController.getInstance().getTimer().schedule(this);
	}

	public long getDelay() {
		return 500L;
	}

	public void onTick() {
		boolean redraw;
		synchronized (lock) {
			redraw = animating && width > 0;
			if (redraw) {
				// The step is a seventh of the width and at least 1; a width of 70 moves the bar
				// by 10 and wraps to 0 after 60.
				offset += Math.max(width, 7) / 7;
				offset = offset % width;
			}
		}
		if (redraw) {
			repaint();
		}
	}

	protected int getMinContentHeight() {
		return 2 + font.getHeight();
	}

	protected int getMinContentWidth() {
		return 120;
	}

	protected int getPrefContentHeight(int width) {
		// Example: a 14-pixel font gives a minimum height of 16 and a preferred height of 18.
		return 9 * getMinContentHeight() / 8;
	}

	protected int getPrefContentWidth(int height) {
		return (Math.max(10 * height - 16, getMinContentWidth()));
	}

	protected void paint(Graphics graphics, int width, int height) {
		// area inside the one-pixel border
		int innerWidth = width - 2;
		int innerHeight = height - 2;
		String message;
		int barStart;
		int barEnd;
		boolean anim;
		synchronized (lock) {
			if (dirty || this.width != innerWidth) {
				updateMetrics(innerWidth);
				dirty = false;
			}
			message = label;
			anim = animating;
			if (anim) {
				barStart = offset;
				// The animated bar is a fifth of the width long and may run past the right edge;
				// that part is drawn again from the left edge below.
				barEnd = barStart + Math.max(innerWidth, 5) / 5;
			} else {
				barStart = 0;
				barEnd = offset;
			}
		}
		// background
		graphics.setColor(11316396);
		if (anim) {
			graphics.fillRect(1, 1, innerWidth, innerHeight);
		} else {
			// In the filled mode only the part to the right of the bar gets the background.
			graphics.fillRect(1 + barEnd, 1, innerWidth - barEnd,
					innerHeight);
		}
		// bar, wrapping around to the left edge when animating
		if (barStart < barEnd) {
			drawGradient(graphics, innerHeight, barStart, barEnd);
		}
		if (barEnd > innerWidth) {
			drawGradient(graphics, innerHeight, 0, barEnd - innerWidth);
		}
		// label
		if (!anim) {
			graphics.setColor(0xFFFFFF);
			graphics.setFont(font);
			graphics.drawString(message, width / 2, (height
					- font.getHeight()) / 2, Graphics.HCENTER
					| Graphics.TOP);
		}
		// border
		graphics.setColor(0x505050);
		graphics.drawLine(0, 0, 0, height - 1);
		graphics.drawLine(0, 0, width - 1, 0);
		graphics.setColor(0x909090);
		graphics.drawLine(width - 1, 0, width - 1, height - 1);
		graphics.drawLine(0, height - 1, width - 1, height - 1);
	}

	protected void sizeChanged(int width, int height) {
		synchronized (lock) {
			if (this.width != width - 2) {
				updateMetrics(width - 2);
			}
		}
	}

	private void updateMetrics(int width) {
		synchronized (lock) {
			this.width = width;
			// maxValue is positive whenever animating is false, so the division is defined; width
			// 118, value 50 and maximum 200 give offset 29 and label "25%".
			offset = animating || this.width <= 0 ? 0
					: (this.width * value) / maxValue;
			if (!animating) {
				label = (100 * value) / maxValue + "%";
			}
		}
	}

	private void drawGradient(Graphics graphics, int height, int offset1,
			int offset2) {
		for (int y = 0; y < height; y++) {
			// Each row's colour runs from white at the top through blue at mid height to black at
			// the bottom.
			int color_factor = (y * 511) / (height - 1);
			int blue = Math.min(511 - color_factor, 0xFF);
			int redGreen = Math.max(0xFF - color_factor, 0);
			graphics.setColor(redGreen, redGreen, blue);
			graphics.drawLine(1 + offset1, y + 1, offset2, y + 1);
		}
	}

	public void setTitle(String title) {
		setLabel(title);
	}

	public void onItemSelected(int max) {
		DelayedTaskThread instance = AppController.getInstance()
				.getTimer();
		synchronized (lock) {
			// A maximum of zero or less switches to the animated mode.
			animating = max <= 0;
			maxValue = max;
			dirty = true;
		}
		if (animating) {
			instance.schedule(this);
		} else {
			instance.unschedule(this);
		}
		repaint();
	}

	public void onItemDeselected(int normalized) {
		synchronized (lock) {
			// Clamps the value into 0..maxValue for the filled mode.
			value = Math.min(Math.max(0, normalized), maxValue);
			dirty = true;
		}
		repaint();
	}

	public void detach() {
		DelayedTaskThread instance = AppController.getInstance()
				.getTimer();
		instance.unschedule(this);
	}

	public String getTitle() {
		return getLabel();
	}
}
