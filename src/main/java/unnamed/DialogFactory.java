/*
 * Builds dialogs and shares drawing helpers with them. The show methods fill in defaults and all
 * end in createDialog. showResource and show add a Cancel command as the back command, and
 * showWithOptions adds an OK command as the select command. Each dialog receives this factory,
 * through which it reaches the display, images, progress icon and timer. pickFont chooses a system
 * font for a text area.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogFactory {
	/**
	 * Ordered from small to large; pickFont relies on this order to keep the largest fitting size.
	 */
	private static final byte[] fontSizes;
	static {
		fontSizes = new byte[] { Font.SIZE_SMALL, Font.SIZE_MEDIUM,
				Font.SIZE_LARGE };
	}

	private final Display display;
	private final KeyCodeMapper settings;
	private final BacklightController navigator;
	private final ImageCache imageCache;
	private final IconPainter progressRenderer;

	public DialogFactory(Display display, KeyCodeMapper settings,
			BacklightController navigator,
			boolean virtual_mode) {
		this.display = display;
		this.settings = settings;
		this.navigator = navigator;
		// The progress painter shares this image cache.
		imageCache = new ImageCache(virtual_mode);
		progressRenderer = new IconPainter(1, 1, imageCache);
	}

	public Callback showResource(int window_res_id, LabeledValue[] items) {
		return showWithMenu(StringTable.getString(window_res_id), items,
				(Command[]) null);
	}

	public Callback show(String title, LabeledValue[] items) {
		return showWithMenu(title, items, (Command[]) null);
	}

	public Callback showWithOk(String title, LabeledValue[] items,
			Command command) {
		return showWithOptions(title, items, command, null);
	}

	public Callback showWithOptions(String title, LabeledValue[] items,
			Command command, Command[] commands) {
		// OK has priority 0 and Cancel priority 1, so OK ranks first where the device orders
		// commands by priority.
		return createDialog(title, items, new Command(StringTable.getString(
				358).trim(), Command.OK, 0), command, commands);
	}

	public Callback showWithMenu(String title, LabeledValue[] items,
			Command[] commands) {
		return showWithOptions(title, items, new Command(StringTable
				.getString(30).trim(), Command.CANCEL, 1), commands);
	}

	public Callback createDialog(String title, LabeledValue[] items,
			Command select, Command back, Command[] commands) {
		return new CommandDialog2(this, title, items, select, back,
				commands);
	}

	public Display getDisplay() {
		return display;
	}

	public void refresh() {
		navigator.startTimer();
	}

	public Image getImage(Object key) {
		return imageCache.getImage(key);
	}

	public void drawImage(Graphics graphics, Object key, int transform,
			int x, int y, int anchor) {
		imageCache.drawImage(graphics, key, transform, x, y,
				anchor);
	}

	public void drawProgress(Graphics graphics, int centerY, int width,
			int padding_left) {
		progressRenderer.drawIcon(graphics, centerY, width, padding_left);
	}

	/**
	 * Releases the cached images that getImage and drawImage go through.
	 */
	public void release() {
		imageCache.release();
	}

	// largest font that fits the given height with every string within the width
	static Font pickFont(int width, int height, String[] objects) {
		int best = 0;
		// Each size that passes overwrites best, so the last fitting size wins. If small and
		// medium fit but large is too tall, medium is returned; if none fits, best stays 0 and the
		// small font is returned anyway.
		for (int y = 0; y < fontSizes.length; y++) {
			Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					fontSizes[y]);
			if (f.getHeight() <= height) {
				boolean fits = true;
				// Stops at the first string wider than width.
				for (int i = 0; fits && i < objects.length; i++) {
					if (f.stringWidth(objects[i]) <= width) {
						fits = true;
					} else {
						fits = false;
					}
				}
				if (fits) {
					best = y;
				}
			}
		}
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				fontSizes[best]);
	}
}
