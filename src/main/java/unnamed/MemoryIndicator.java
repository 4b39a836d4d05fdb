/*
 * Paints an optional turn icon, a memory quantity on a background image, a right-aligned or
 * horizontally scrolling label and a level icon. Used and total memory use -1048576 as an unset
 * marker. As a Ticker it advances the scroll offset on each tick, and it stays scheduled only
 * while the label is wider than its area. requestLayout only sets a flag; the layout itself runs
 * during the next paint.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MemoryIndicator extends ViewComponent implements Ticker
{
	final Calendar calendar = Calendar.getInstance();

	private final static int PAD = 20;
	private final static int TOP_Y = 16;

	private final Font valueFont = Fonts.LARGE_BOLD_FONT;
	private final Font labelFont = Fonts.LIST_FONT;
	private long usedMemory;
	private String text;
	private int labelWidth;
	private String label;
	private int scrollPos;
	private int scrollWidth;
	private int labelPixelWidth;
	private boolean scrolling;
	private boolean repaintPending;
	private boolean showIcon;
	private int iconIndex;
	private long totalMemory;
	private boolean enabled;
	private volatile boolean pendingLayout;

	public MemoryIndicator()
	{
		// With both values at the unset marker, updateText leaves the text empty.
		setUsedMemory(-1048576L);
		this.setTotalMemory(-1048576L);
		// -1 means no icon, so paintContent skips the icon even when showIcon is set.
		this.iconIndex = -1;
		this.showIcon = false;
		// Scheduled at once; the first attached tick unschedules it if the label does not need to
		// scroll.
		AppController.getInstance().getTimer().schedule(this);
	}

	/**
	 * Maps a turn type to an icon index; for cases 0 to 7 a true b ORs in 0x8, e.g. type 3 gives
	 * 34 | 8 = 42. Cases 23 and -1 return early and ignore b, and unknown types hide the icon
	 * without changing the index.
	 */
	private void setIconState(short i, boolean b)
	{
		switch(i)
		{
			case 0:
			{
				this.iconIndex = 38;
				break;
			}
			case 1:
			{
				this.iconIndex = 37;
				break;
			}
			case 2:
			{
				this.iconIndex = 39;
				break;
			}
			case 3:
			{
				this.iconIndex = 34;
				break;
			}
			case 4:
			{
				this.iconIndex = 36;
				break;
			}
			case 5:
			{
				this.iconIndex = 33;
				break;
			}
			case 6:
			{
				this.iconIndex = 35;
				break;
			}
			case 7:
			{
				this.iconIndex = 32;
				break;
			}
			case 23:
			{
				this.iconIndex = 38;
				return;
			}
			case -1:
			{
				this.iconIndex = 0x30;
				return;
			}
			default:
			{
				setShowIcon(false);
				return;
			}
		}
		if (b)
		{
			this.iconIndex |= 0x8;
		}
	}

	public void setShowIcon(boolean showIcon)
	{
		this.showIcon = showIcon;
		updateText();
	}
	
	public void onStatusChanged(SegmentRef segment)
	{
		// A null segment picks case -1. With a sub-state only type 8 changes the icon: exit 255
		// picks case -1, otherwise the entry turn is mapped with b true; other sub-state types
		// leave the icon unchanged.
		if(segment == null)
		{
			setIconState((short) -1, false);
		}
		else if(segment.hasSubState())
		{
			if (segment.getType() == 8)
			{
				if(segment.getExitNumber() == 255)
				{
					setIconState((short) -1, true);
				}
				else
				{
					setIconState(segment.getEntryTurn(), true);
				}
			}
		}
		else
		{
			setIconState(segment.getType(), false);
		}
	}

	public void setUsedMemory(long usedValue)
	{
		this.usedMemory = usedValue;
		updateText();
	}

	public void setLabel(String string)
	{
		// An unchanged label returns early so the scroll phase and scheduling are not reset.
		if (label != null && label.equals(string))
		{
			return;
		}
		label = string;
		// A null label measures as an empty string, width 0.
		labelPixelWidth = labelFont.stringWidth(string != null ? string : "");

		recomputeScroll();
		// Scheduling waits for a non-zero size because scrollWidth depends on the width.
		if (getWidth2() != 0 && getHeight() != 0)
		{
			updateScheduling();
		}
	}

	public void setTotalMemory(long maxValue)
	{
		this.totalMemory = maxValue;
		updateText();
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void requestLayout()
	{
		pendingLayout = true;
	}

	/**
	 * Runs once per requestLayout because the flag is cleared first; labelWidth becomes 50 and
	 * scrollWidth is width - 52, e.g. width 200 gives 148, so a 160-pixel label scrolls.
	 */
	public void layoutIfPending(boolean iconToDraw)
	{
		if (!pendingLayout)
		{
			return;
		}
		pendingLayout = false;

		this.labelWidth = 50;
		scrollWidth = getWidth2() - labelWidth - 2;
		scrolling = labelPixelWidth > scrollWidth;
		updateScheduling();

		this.updateText();

		if (isAttached())
		{
			repaintRegion(2, TOP_Y, getWidth2(), 84);
		}
	}

	/**
	 * Formats in units of 1024 * 1024 with string-table labels; used memory wins over total when
	 * both are set.
	 */
	public void updateText()
	{
		final int mbytes = 1024 * 1024;
		String yOff = StringTable.getString(233);
		String mb = StringTable.getString(194);

		if(usedMemory != -1048576L)
		{
			this.text = FormatUtil.formatQuantity(usedMemory, mbytes, yOff, mb);
		}
		else if(this.totalMemory != -1048576L)
		{
			this.text = FormatUtil.formatQuantity(totalMemory, mbytes, yOff, mb);
		}
		else
		{
			this.text = "";
		}
	}

	void paintContent(Graphics g)
	{
		final DialogFactory d = getOwnerDelegate();
		final int prevColor = g.getColor();

		int startY = TOP_Y;
		boolean iconToDraw;
		// With an icon, the icon is drawn at (2, TOP_Y) and the value moves down 41 pixels;
		// otherwise the value starts at the larger of the label font height and TOP_Y.
		if(showIcon && iconIndex != -1)
		{
			iconToDraw = true;
			d.drawProgress(g, iconIndex, 2, startY);
			startY += 41;
		}
		else
		{
			iconToDraw = false;
			startY = Math.max(this.labelFont.getHeight(), startY);
		}

		if(this.text != null && this.text.length() > 0)
		{
			final Image i = d.getImage(ImageCache.VALUE_BACKGROUND);
			g.setFont(this.valueFont);
			g.drawImage(i, 2, startY, 0);
			g.setColor(0xffffff);
			g.drawString(this.text, 2 + i.getWidth() / 2, startY + (i.getHeight() - this.valueFont.getHeight()) / 2, Graphics.HCENTER|Graphics.TOP);
		}

		// Deferred layout runs here, before the label is drawn, so scrollWidth and scrolling match
		// the current width.
		if(pendingLayout)
		{
			layoutIfPending(iconToDraw);
		}

		// The label band starts at PAD + 24 = 44; drawBackground returns the y that centres the
		// label text, which is passed on as the label's y.
		this.drawScrollingLabel(g, this.drawBackground(g, PAD + 24, TOP_Y, getWidth2() - (PAD + 24), Fonts.ROW_HEIGHT));
		g.setColor(prevColor);

		this.drawLevelIcon(g, AppController.getInstance().getDayAlpha(), AppController.getInstance().getNightAlpha());
	}

	public int drawBackground(Graphics g, int x, int y, int width, int height)
	{
		g.setColor(AppController.getInstance().getLeadColor());
		g.fillRect(x, y, width, height);
		g.setColor(0xffffff);

		final int gap = Fonts.ROW_HEIGHT - 2;

		// Centres the label font within a row of ROW_HEIGHT - 2 pixels starting at y.
		int labelY = y + (gap - labelFont.getHeight()) / 2;

		return labelY;
	}

	private void drawScrollingLabel(Graphics graphics, int color)
	{
		final int prevClipX = graphics.getClipX();
		final int prevClipY = graphics.getClipY();
		final int prevClipWidth = graphics.getClipWidth();
		final int prevClipHeight = graphics.getClipHeight();

		if(label != null)
		{
			graphics.setFont(labelFont);
			// A label that fits is right-aligned at width - 2, and no tick repaint is requested.
			if(labelPixelWidth <= scrollWidth)
			{
				graphics.drawString(label, getWidth2() - 2, color, Graphics.RIGHT | Graphics.TOP);
			}
			else
			{

				final int screen = this.scrollWidth;
				// One scroll cycle is the label width plus a PAD gap; e.g. width 100 and scrollPos
				// 250 give x = 250 % 120 = 10, so ofs starts at screen - 10.
				int x = this.scrollPos % (labelPixelWidth + PAD);

				int ofs = screen - x;
				graphics.setClip(this.labelWidth, TOP_Y, screen, Fonts.ROW_HEIGHT);
				// Steps back whole cycles until a copy lies fully left of the area, then draws
				// copies one cycle apart across it so the text wraps without a gap.
				while(ofs + labelPixelWidth > 0)
				{
					ofs -= labelPixelWidth + PAD;
				}

				while(ofs < screen)
				{
					graphics.drawString(label, ofs + this.labelWidth, color, Graphics.LEFT | Graphics.TOP);
					ofs += labelPixelWidth + PAD;
				}

				// Restores the clip so the level icon is not cut to the label band; repaintPending
				// lets the next tick repaint the band.
				graphics.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
				this.repaintPending = true;
			}
		}
	}

	void setSize(int width, int height)
	{
		super.setSize(width, height);

		// Clamped at 0 so a narrow width never gives a negative scroll area.
		this.scrollWidth = Math.max(0, width - (labelWidth + 2));
		recomputeScroll();

		if(width != 0 && height != 0)
		{
			this.updateScheduling();
		}
	}

	private void recomputeScroll()
	{
		// PAD keeps the modulus positive even for an empty label.
		this.scrollPos = this.scrollWidth % (labelPixelWidth + PAD);
		scrolling = labelPixelWidth > scrollWidth;
	}

	private void updateScheduling()
	{
		// isScheduled prevents adding the ticker twice; a label that fits removes it.
		final DelayedTaskThread timer = AppController.getInstance().getTimer();
		if(this.scrolling)
		{
			if(!timer.isScheduled(this))
			{
				timer.schedule(this);
			}
		}
		else
		{
			timer.unschedule(this);
		}
	}

	protected void onShown()
	{
		if(this.scrolling)
		{
			final DelayedTaskThread timer = AppController.getInstance().getTimer();
			if(!timer.isScheduled(this))
			{
				timer.schedule(this);
			}
		}
	}

	/**
	 * Hiding always stops ticks; onShown re-adds them only for a scrolling label.
	 */
	protected void onHidden()
	{
		AppController.getInstance().getTimer().unschedule(this);
	}

	public boolean contains(int x, int y)
	{
		// Hit area is the label band: x from 44 up to the width, y from 6 over one row.
		return PAD + 24 <= x && x < getWidth2() && 6 <= y && y < 6 + Fonts.ROW_HEIGHT;
	}

	public long getDelay()
	{
		return 1000;
	}

	public void onTick()
	{
		if (isAttached())
		{
			if (!scrolling)
			{
				AppController.getInstance().getTimer().unschedule(this);
			}
			// Advances 12 pixels per tick; masking with Integer.MAX_VALUE keeps the value
			// non-negative after overflow, so the modulo in drawScrollingLabel stays non-negative.
			scrollPos = scrollPos + 12 & Integer.MAX_VALUE;
			if (repaintPending)
			{
				// Repaints only the label band, and only after a scrolling draw since the last
				// tick.
				repaintRegion(this.labelWidth, TOP_Y, getWidth2() - this.labelWidth, Fonts.ROW_HEIGHT);
				repaintPending = false;
			}
		}
	}
	
	/**
	 * Modes 0 to 2 pick a mode icon and overlay zoomLevel as text; any other mode draws the plain
	 * icon without a number. The icon is right-aligned at the component width with its top at 6 +
	 * ROW_HEIGHT + 16.
	 */
	private void drawLevelIcon(Graphics g, int zoomLevel, byte colorMode)
	{
		boolean drawBackground = true;

		Object icon;

		switch(colorMode)
		{
			case 0:
			{
				icon = ImageCache.LEVEL_ICON_MODE0;
				break;
			}
			case 1:
			{
				icon = ImageCache.LEVEL_ICON_MODE1;
				break;
			}
			case 2:
			{
				icon = ImageCache.LEVEL_ICON_MODE2;
				break;
			}
			default:
			{
				icon = ImageCache.LEVEL_ICON_PLAIN;
				drawBackground = false;
				break;
			}
		}

		final String text = Integer.toString(zoomLevel);
		final Font textFont = Fonts.SMALL_BOLD_FONT;

		final int x = getWidth2();
		final int y = 6 + Fonts.ROW_HEIGHT + 16;
		g.drawImage(getOwnerDelegate().getImage(icon), x, y, Graphics.RIGHT | Graphics.TOP);

		if(drawBackground)
		{
			final int offset = 8;
			final int yPad = 1;
			final int xPad = 1;
			// The number is centred 9 pixels left of the right edge (offset 8 plus xPad 1), with
			// its top at y + 9 less half the text height.
			final int backgroundX = x - offset - xPad;
			final int backgroundY = y + offset - (textFont.getHeight() / 2) + yPad;

			g.setColor(0x000000);
			g.setFont(textFont);
			g.drawString(text, backgroundX, backgroundY, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
