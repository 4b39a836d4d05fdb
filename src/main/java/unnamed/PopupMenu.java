/*
 * Draws left and right arrow images, a menu button with an optional mute badge, and a popup list
 * of string-table items, and answers hit tests against those areas. show lays out and opens the
 * list, the select methods move the highlight, and hide closes the list and drops its images and
 * items. All of these repaint the list rectangle. Because hide nulls items and itemImage, the
 * select and get methods only work between show and hide.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupMenu extends ViewComponent {
	private boolean visible2;
	private int originX, originY, itemWidth, itemHeight, selectedIndex;
	private Image itemImage, selectedImage;
	private int[] items;
	private boolean shown = false;
	private final Font font;

	public PopupMenu() {
		super.setVisible(false);
		this.font = Fonts.PLAIN_FONT;
	}

	protected void onShown() {
		super.setVisible(true);
	}

	protected void onHidden() {
		super.setVisible(false);
	}

	/**
	 * visible2 decides whether the menu button is drawn in pointer mode and whether
	 * isOverArrowDown can hit. It is separate from the component visibility set in onShown and
	 * onHidden.
	 */
	public void setVisibleFlag(boolean visible) {
		this.visible2 = visible;
	}

	final void paintContent(Graphics g) {
		final boolean supportsPointer;
		if (supportsPointer = this.supportsPointer()) {
			final int height = this.getHeight();
			final int centerY = height / 2;
			final int x1 = 0;
			final int x2;
			x2 = this.getWidth2();
			final Image leftArrow = this.getOwnerDelegate().getImage(ImageCache.ARROW_LEFT);
			final Image rightArrow = this.getOwnerDelegate().getImage(ImageCache.ARROW_RIGHT);
			// Anchor 6 is LEFT|VCENTER and 10 is RIGHT|VCENTER, so the arrows sit at x 0 and at
			// getWidth2, centred vertically.
			g.drawImage(leftArrow, x1, centerY, 6);
			g.drawImage(rightArrow, x2, centerY, 10);
		}
		// The button is drawn in pointer mode when visible2 is set, and whenever sound is muted
		// regardless of pointer support. Anchor 24 is TOP|RIGHT, so the button's right edge is at
		// getWidth2.
		if ((supportsPointer && this.visible2) || SoundPlayer.muted) {
			final int x3;
			x3 = this.getWidth2();
			final int iconY = 6 + Fonts.ROW_HEIGHT;
			g.drawImage(this.getOwnerDelegate().getImage(ImageCache.MENU_BUTTON), x3, iconY, 24);
			if (SoundPlayer.muted) {
				g.drawImage(this.getOwnerDelegate().getImage(ImageCache.SOUND_BADGE), x3, iconY, 24);
			}
		}
		if (this.shown) {
			this.drawItems(g);
		}
	}

	private void drawItems(Graphics g) {
		int n = 0;
		// Tiles the background row by row in itemImage-sized cells. n counts rows, so the row
		// whose number equals selectedIndex gets selectedImage. The inner loop's <= draws one cell
		// past itemWidth, which the repaint width itemWidth + itemImage.getWidth() covers.
		for (int y = this.originY; y < this.originY + this.itemHeight; y += this.itemImage.getHeight()) {
			for (int x1 = this.originX; x1 <= this.originX + this.itemWidth; x1 += this.itemImage.getWidth()) {
				if (this.selectedIndex == n) {
					g.drawImage(this.selectedImage, x1, y, 20);
				} else {
					g.drawImage(this.itemImage, x1, y, 20);
				}
			}
			++n;
		}
		int y = this.originY;
		final int height = this.font.getHeight();
		g.setFont(this.font);
		// Labels are drawn one font height apart from originY, offset 2 pixels from the left, with
		// anchor 20 (TOP|LEFT).
		for (int j = 0; j < this.items.length; ++j) {
			g.drawString(StringTable.getString(this.items[j]), this.originX + 2, y, 20);
			y += height;
		}
	}

	public boolean isOverArrowLeft(int x, int y) {
		int n;
		// The hit band is 16 pixels centred on mid-height: for height 100 it covers y 42 through
		// 57.
		n = this.getHeight() / 2 - 8;
		if (n <= y && y < n + 16) {
			return x < 16;
		}
		return false;
	}

	public boolean isOverArrowRight(int x, int y) {
		int n;
		n = this.getHeight() / 2 - 8;
		if (n <= y && y < n + 16) {
			return this.getWidth2() - 16 <= x;
		}
		return false;
	}

	public boolean isOverArrowDown(int x, int y) {
		// The down-arrow box is the 16-pixel square left of getWidth2, starting 6 + ROW_HEIGHT
		// from the top, where the menu button is drawn.
		return this.visible2 && this.getWidth2() - 16 <= x && x < this.getWidth2() - 16 + 16
				&& 6 + Fonts.ROW_HEIGHT <= y && y < 6 + Fonts.ROW_HEIGHT + 16;
	}

	public boolean isOverAny(int x, int y) {
		return this.isOverArrowDown(x, y) || this.isOverArrowLeft(x, y) || this.isOverArrowRight(x, y)
				|| this.isOverMenu(x, y);
	}

	public boolean isOverMenu(int x, int y) {
		// Strict comparisons leave the list's border pixels outside the hit area.
		return this.isShown() && x > this.originX && x < this.originX + this.itemWidth && y > this.originY
				&& y < this.originY + this.itemHeight;
	}

	public void show(int[] items, int x, int y) {
		this.itemImage = createSolidImage(0x8FFFFFFF, this.font.getHeight());
		this.selectedImage = createSolidImage(0x8FFF4500, this.font.getHeight());
		this.originY = y;
		this.items = items;
		this.itemWidth = this.maxItemWidth(this.items);
		this.itemHeight = this.items.length * this.font.getHeight();
		this.selectedIndex = 0;
		// Clamps the list so it ends at the right edge: with width 240, itemWidth 100 and x 200,
		// originX becomes 140.
		if (x > this.getWidth2() - this.itemWidth) {
			this.originX = this.getWidth2() - this.itemWidth;
		} else {
			this.originX = x;
		}
		// If the list plus one font row would pass the bottom, the list opens upward so that its
		// bottom sits at y.
		if (y > this.getHeight() - this.font.getHeight() - this.itemHeight) {
			this.originY = y - this.itemHeight;
		} else {
			this.originY = y;
		}
		this.shown = true;
		this.repaintRegion(this.originX, this.originY, this.itemWidth + this.itemImage.getWidth(), this.itemHeight);
	}

	public void hide() {
		this.shown = false;
		this.repaintRegion(this.originX, this.originY, this.itemWidth + this.itemImage.getWidth(), this.itemHeight);
		this.itemImage = null;
		this.selectedImage = null;
		this.items = null;
	}

	public boolean isShown() {
		return this.shown;
	}

	private int maxItemWidth(int[] menuItems) {
		int max = 0;
		for (int i = 0; i < menuItems.length; ++i) {
			final int stringWidth;
			if ((stringWidth = this.font.stringWidth(StringTable.getString(menuItems[i]))) > max) {
				max = stringWidth;
			}
		}
		return max;
	}

	public void selectNext() {
		// Wraps from the last item to the first; selectPrevious wraps the other way.
		if (this.selectedIndex == this.items.length - 1) {
			this.selectedIndex = 0;
		} else {
			++this.selectedIndex;
		}
		this.repaintRegion(this.originX, this.originY, this.itemWidth + this.itemImage.getWidth(), this.itemHeight);
	}

	public void selectPrevious() {
		if (this.selectedIndex == 0) {
			this.selectedIndex = this.items.length - 1;
		} else {
			--this.selectedIndex;
		}
		this.repaintRegion(this.originX, this.originY, this.itemWidth + this.itemImage.getWidth(), this.itemHeight);
	}

	public int getSelectedItem() {
		return this.items[this.selectedIndex];
	}

	public void selectAt(int x, int y) {
		// The row is the offset from originY divided by the font height: with height 16 and y 40
		// below originY, the index is 2. It is only a valid index when y lies within the list.
		this.selectedIndex = (y - this.originY) / this.font.getHeight();
		this.repaintRegion(this.originX, this.originY, this.itemWidth + this.itemImage.getWidth(), this.itemHeight);
	}
}
