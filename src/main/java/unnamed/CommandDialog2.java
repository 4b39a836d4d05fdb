/*
 * Shows a scrolling list of labeled items and returns the user's choice as a MenuEntry.
 * getSnapshot clears result, shows the screen and calls beginBusy; every key, pointer or command
 * path that decides sets result and then calls endBusy, and getSnapshot returns that entry.
 * scrollOffset, the list's pixel offset, is kept in step with the scrollbar thumb by scrollToItem
 * and setThumbPosition. textOffset slides the selected label sideways when it is too wide for its
 * row.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CommandDialog2 extends BaseScreen implements Callback, CommandListener {

	/**
	 * Must be non-empty: the constructor rejects an empty array, and the wrap-around steps in
	 * onKeyAction take a modulo by its length.
	 */
	private final LabeledValue[] items;
	private final Command selectCommand;
	private final Command cancelCommand;
	private MenuEntry result;
	private int selectedIndex;
	private int textOffset;
	private int scrollOffset;
	private final Font itemFont;
	private final Font arrowFont;
	private final int itemHeight;
	private final int contentHeight;
	private boolean dragging;
	private boolean thumbPressed;
	private int thumbLength;
	private int thumbPosition;
	private int lastDragX;
	private int thumbGrabOffset;
	private final int rightArrowWidth;
	private final int leftArrowWidth;
	/**
	 * Counts sideways drag events modulo 4, so only every fourth one repaints.
	 */
	private int dragCounter;

	public CommandDialog2(DialogFactory dialogFactory, String title, LabeledValue[] items,
			Command selectCommand, Command cancelCommand, Command[] commands) {
		super(dialogFactory);
		if (items.length == 0) {
			throw new IllegalArgumentException();
		}
		this.items = items;
		this.selectCommand = selectCommand;
		this.cancelCommand = cancelCommand;
		if (hasPointerEvents()) {
			this.itemFont = Fonts.SYSTEM_SMALL_FONT;
			this.arrowFont = Fonts.SYSTEM_SMALL_BOLD_FONT;
			// For example, a 12-pixel font gives rows of 12*7/3 = 28 pixels for pointer input; the
			// keypad case uses 7/4 of the plain font height.
			this.itemHeight = this.itemFont.getHeight() * 7 / 3;
		} else {
			this.itemFont = Fonts.SYSTEM_PLAIN_FONT;
			this.arrowFont = Fonts.SYSTEM_ITALIC_FONT;
			this.itemHeight = this.itemFont.getHeight() * 7 / 4;
		}
		this.contentHeight = items.length * this.itemHeight;
		this.rightArrowWidth = this.arrowFont.charWidth('>') << 1;
		this.leftArrowWidth = this.arrowFont.charWidth('<') << 1;
		addCommand(selectCommand);
		if (cancelCommand != null) {
			addCommand(cancelCommand);
		}
		if (commands != null) {
			for (int i = 0; i < commands.length; i++) {
				addCommand(commands[i]);
			}
		}
		setCommandListener(this);
		setTitle(title);
	}

	public MenuEntry getSnapshot() {
		this.result = null;
		setFullScreenMode(false);
		showThis();
		try {
			beginBusy();
		} catch (InterruptedException e) {
			throw new AppException5(e.getMessage());
		}
		return this.result;
	}

	public void setLevel(int i) {
		this.selectedIndex = i;
		this.textOffset = 0;
	}

	protected void render(Graphics g) {
		int width = getScaledWidth();
		int height = getScaledHeight();
		g.setFont(this.itemFont);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if (this.contentHeight > height) {
			int scrollbarWidth = getScrollMargin();
			width -= scrollbarWidth;
			super.theme.drawItem(g, width, height, super.imageCache);
			drawScrollbar(g, width, scrollbarWidth, height, this.contentHeight);
			g.clipRect(0, 0, width, height);
			// Drawing starts at the first partly visible row; for example, rows of 28 and a
			// scrollOffset of 70 start at row 2 at y = -14.
			int y = -(this.scrollOffset % this.itemHeight);
			for (int i = this.scrollOffset / this.itemHeight; i < this.items.length
					&& y < height; i++, y += this.itemHeight) {
				drawItem(g, this.itemHeight / 5, y, width, this.itemHeight, getItemLabel(i),
						i == this.selectedIndex);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		} else {
			super.theme.drawItem(g, width, height, super.imageCache);
			for (int i = 0; i < this.items.length; i++) {
				drawItem(g, this.itemHeight / 5, i * this.itemHeight - this.scrollOffset, width,
						this.itemHeight, getItemLabel(i), i == this.selectedIndex);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
	}

	private String getItemLabel(int i) {
		return this.items[i].getName();
	}

	private void scrollToItem(int i) {
		int displayHeight = getScaledHeight();
		int scrollRange = this.contentHeight - displayHeight;
		if (scrollRange <= 0) {
			// When all rows fit, the list sits a third of the spare height down; for example, 84
			// pixels of rows on a 200-pixel screen gives -116/3 = -38, so rows start at y 38.
			this.scrollOffset = scrollRange / 3;
			this.thumbPosition = 0;
		} else {
			int scrollStart = i * this.itemHeight - this.itemHeight / 2;
			int scrollEnd = (i + 1) * this.itemHeight + this.itemHeight / 2 - displayHeight;
			// Scrolls up only when the item is at most one row below the top visible row, and down
			// only when it reaches the bottom rows, keeping half a row of margin. For example,
			// with rows of 28, a 200 screen, 10 items and offset 0, item 6 meets 200/28 = 7 <= 7,
			// so the offset becomes 7*28+14-200 = 10.
			if (i - 1 <= this.scrollOffset / this.itemHeight) {
				this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, scrollStart));
			}
			if ((this.scrollOffset + displayHeight) / this.itemHeight <= i + 1) {
				this.scrollOffset = Math.min(Math.max(this.scrollOffset, scrollEnd), scrollRange);
			}
			this.thumbPosition = this.scrollOffset * (displayHeight - this.thumbLength) / scrollRange;
		}
	}

	private int getScrollMargin() {
		return 8;
	}

	private int computeThumbLength(int i, int j) {
		// At least 16 and at most the track, otherwise proportional to the visible share; for
		// example, a 200 track and 280 pixels of rows give 40000/280 = 142. Only the second
		// argument is used.
		return Math.min(Math.max(16, j * j / this.contentHeight), j);
	}

	private void drawScrollbar(Graphics g, int i, int j, int k, int l) {
		g.setColor(super.theme.getHeight());
		g.fillRect(i, 0, j, k);
		Image arrow = super.imageCache.getImage(ImageCache.ARROW_IMAGE);
		int arrowH = arrow.getHeight();
		// The arrow image caps the thumb top and its frame 1 caps the bottom, with the track image
		// tiled between; the max avoids a negative tile height.
		g.drawImage(arrow, i, this.thumbPosition, 0);
		super.imageCache.drawImage(g, ImageCache.ARROW_IMAGE, 1, i, this.thumbPosition + this.thumbLength
				- arrowH, 0);
		GradientPainter.tileVertical(g, i, this.thumbPosition + arrowH, Math.max(this.thumbLength
				- 2 * arrowH, 0), super.imageCache.getImage(ImageCache.TRACK_IMAGE));
	}

	/**
	 * flag marks the selected row, the only one whose label follows textOffset; i is the left
	 * indent, j the top, k the width and l the height.
	 */
	private void drawItem(Graphics g, int i, int j, int k, int l, String s, boolean flag) {
		g.clipRect(0, j, k, l);
		super.theme.drawLine(g, j, k, l, flag, super.imageCache);
		g.clipRect(0, j + 1, k, l - 2);
		int textY = l >> 2;
		int textX = i + textY;
		int availWidth = k - textX;
		g.clipRect(textX, j, availWidth, l);
		int textYBot = j + textY;
		// overflow counts the pixels the label must slide to show its end, padding included; when
		// it is positive, arrows mark the hidden side and the clip shrinks so text doesn't run
		// under them.
		int overflow = this.itemFont.stringWidth(s) - availWidth + textY;
		if (overflow > 0) {
			g.setColor(super.theme.getAscent());
			g.setFont(this.arrowFont);
			if (flag && this.textOffset > 0) {
				g.drawChar('<', textX + (this.leftArrowWidth >> 2), textYBot, 0);
				g.clipRect(textX + this.leftArrowWidth, j, availWidth, l);
			}
			if (!flag || this.textOffset < overflow) {
				g.drawChar('>', textX + availWidth - (3 * this.rightArrowWidth >> 1), textYBot, 0);
				g.clipRect(textX, j, availWidth - (this.rightArrowWidth << 1), l);
			}
		}
		if (flag) {
			// Keeps key and drag scrolling within 0..overflow; for example, overflow 30 with
			// textOffset 45 gives 30, and a label that fits gives 0.
			this.textOffset = Math.max(0, Math.min(this.textOffset, overflow));
		}
		g.setFont(this.itemFont);
		g.setColor(super.theme.getWidth());
		g.drawString(s, textX - (flag ? this.textOffset : 0), textYBot, 0);
	}

	public void commandAction(Command command, Displayable displayable) {
		super.imageCache.refresh();
		if (command == this.selectCommand) {
			this.result = new MenuEntry(this.selectedIndex, this.items[this.selectedIndex], command);
		} else if (command == this.cancelCommand) {
			this.result = new MenuEntry(-1, null, command);
		} else {
			this.result = new MenuEntry(this.selectedIndex,
					this.selectedIndex != -1 ? this.items[this.selectedIndex] : null, command);
		}
		endBusy();
	}

	protected void onKeyAction(int i) {
		super.imageCache.refresh();
		int size = this.items.length;
		switch (i) {
		// codes 1..9 pick the matching item directly
		case 1: {
			selectItem(0);
			break;
		}
		case 2: {
			selectItem(1);
			break;
		}
		case 3: {
			selectItem(2);
			break;
		}
		case 4: {
			selectItem(3);
			break;
		}
		case 5: {
			selectItem(4);
			break;
		}
		case 6: {
			selectItem(5);
			break;
		}
		case 7: {
			selectItem(6);
			break;
		}
		case 8: {
			selectItem(7);
			break;
		}
		case 9: {
			selectItem(8);
			break;
		}
		case 12: {
			// Codes 12 and 21 step up and codes 13 and 22 step down, wrapping around; for example,
			// with 5 items, up from 0 gives (0+5-1)%5 = 4.
			setLevel((this.selectedIndex + size - 1) % size);
			scrollToItem(this.selectedIndex);
			repaint();
			break;
		}
		case 13: {
			setLevel((this.selectedIndex + 1) % size);
			scrollToItem(this.selectedIndex);
			repaint();
			break;
		}
		case 14: {
			// Codes 14 and 15 shift the selected label by half an arrow width; drawItem clamps the
			// result on the next paint.
			this.textOffset -= this.leftArrowWidth >> 1;
			repaint();
			break;
		}
		case 15: {
			this.textOffset += this.rightArrowWidth >> 1;
			repaint();
			break;
		}
		case 21: {
			this.setLevel((this.selectedIndex + size - 1) % size);
			scrollToItem(this.selectedIndex);
			this.repaint();
			break;
		}
		case 22: {
			this.setLevel((this.selectedIndex + 1) % size);
			scrollToItem(this.selectedIndex);
			this.repaint();
			break;
		}
		case 16: {
			this.result = new MenuEntry(this.selectedIndex, this.items[this.selectedIndex],
					this.selectCommand);
			this.endBusy();
			break;
		}
		case 23: {
			this.result = new MenuEntry(selectedIndex, this.items[this.selectedIndex],
					this.selectCommand);
			this.endBusy();
			break;
		}
		case 25: {
			result = new MenuEntry(-1, null, cancelCommand);
			endBusy();
			break;
		}
		default:
			break;
		}
	}

	private void selectItem(int i) {
		// Numbers past the last item are ignored; serviceRepaints paints the new highlight before
		// the choice is returned.
		if (i < this.items.length) {
			this.selectedIndex = i;
			repaint();
			serviceRepaints();
			this.result = new MenuEntry(this.selectedIndex, this.items[this.selectedIndex],
					this.selectCommand);
			this.endBusy();
		}
	}

	private int getItemIndexAt(int i, int j) {
		// Finds the row under a screen y in content coordinates; a y exactly on a boundary belongs
		// to the row above. For example, with rows of 28, 28 gives row 0 and 29 gives row 1, while
		// a content y of 0 or less gives -1.
		int itemTop = j + this.scrollOffset;
		if (itemTop >= 0) {
			int i1 = itemTop / this.itemHeight
					- (itemTop % this.itemHeight != 0 ? 0 : 1);
			if (i1 < this.items.length) {
				return i1;
			}
		}
		return -1;
	}

	private boolean isOnScrollbar(int i) {
		// The touch zone is twice the 8-pixel margin wide, so a 240-wide screen accepts x >= 224,
		// and it exists only while the scrollbar is drawn.
		return this.contentHeight > getScaledHeight() && getScaledWidth() - getScrollMargin() <= i + getScrollMargin();
	}

	private void selectItemAt(int i, int j) {
		int i1 = getItemIndexAt(i, j);
		if (i1 != -1 && i1 != this.selectedIndex) {
			setLevel(i1);
			scrollToItem(this.selectedIndex);
			repaint();
		}
	}

	private void setThumbPosition(int j) {
		int displayHeight = getScaledHeight();
		int thumbRange = displayHeight - this.thumbLength;
		this.thumbPosition = Math.max(0, Math.min(j, thumbRange));
		// Inverts the mapping in scrollToItem by scaling the clamped thumb position back to
		// scrollOffset, and repaints only when the offset changes.
		int newScrollOffset = this.thumbPosition * (this.contentHeight - displayHeight) / thumbRange;
		boolean isNewOffset = this.scrollOffset != newScrollOffset;
		this.scrollOffset = newScrollOffset;
		if (isNewOffset) {
			repaint();
		}
	}

	protected void onPointerPressed(int i, int j) {
		super.imageCache.refresh();
		this.dragging = isOnScrollbar(i);
		if (this.dragging) {
			this.thumbPressed = this.thumbPosition <= j && j < this.thumbPosition
					+ this.thumbLength;
			if (this.thumbPressed) {
				this.thumbGrabOffset = j - this.thumbPosition;
			} else {
				int displayHeight = getScaledHeight();
				// A press on the track moves the thumb one page toward the press: height squared
				// over content height, and at least 1.
				int thumbJump = Math.max(displayHeight * displayHeight / this.contentHeight, 1);
				setThumbPosition(this.thumbPosition + (this.thumbPosition < j ? thumbJump : -thumbJump));
			}
		} else {
			this.lastDragX = i;
			selectItemAt(i, j);
		}
	}

	protected void onPointerDragged(int i, int j) {
		if (this.dragging) {
			if (this.thumbPressed) {
				setThumbPosition(j - this.thumbGrabOffset);
			}
		} else if (!isOnScrollbar(i)) {
			this.textOffset += this.lastDragX - i;
			this.lastDragX = i;
			this.dragCounter++;
			this.dragCounter &= 3;
			if (this.dragCounter == 0) {
				repaint();
			}
			selectItemAt(i, j);
		}
	}

	protected void onPointerReleased(int i, int j) {
		// Release confirms only over the selected row; since a press already selects the row under
		// it, one tap picks that row.
		if (!this.dragging && !isOnScrollbar(i)) {
			int i1 = getItemIndexAt(i, j);
			if (i1 != -1 && this.selectedIndex == i1) {
				this.result = new MenuEntry(this.selectedIndex, this.items[this.selectedIndex],
						this.selectCommand);
				this.endBusy();
			}
		}
	}

	protected void showNotify() {
		this.thumbLength = computeThumbLength(getScaledWidth(), getScaledHeight());
		scrollToItem(this.selectedIndex);
		super.showNotify();
	}

	protected void onSizeChanged(int j, int k) {
		this.textOffset = 0;
		this.thumbLength = computeThumbLength(j, k);
		scrollToItem(this.selectedIndex);
	}

}
