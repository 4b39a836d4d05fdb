package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * status indicator drawing up to four labelled rows
 * (clock, memory, distance and a spare slot) at the right edge.
 */
public class StatusBar extends ViewComponent implements Ticker {

    /**
     * Renders the status rows.
     * @param g the graphics context to draw on
     */
    @Override
    void paintContent(Graphics g) {
        final int col = 0x00FFFFFF;
        final int lead = AppController
                .getInstance().getLeadColor();
        Font f = Fonts.MEDIUM_BOLD_FONT;
        g.setFont(f);

        this.contentWidth = 0;

        // calculate the entry width first
        for (int i = 0, m = this.enabled.length; i < m; i++) {
            // Disabled or null labels are blanked, so the row loop below skips them by hasText.
            if (this.enabled[i] && this.labels[i] != null) {
                this.contentWidth = Math.max(
                        this.contentWidth,
                        f.stringWidth(this.labels[i]));

            }
            else if (!"".equals(this.labels[i])) {
                this.labels[i] = "";
            }
        }
        // The width is the widest label plus the icon column plus 4 pixels of padding.
        this.contentWidth += this.iconWidth;
        this.contentWidth += 4;

        DialogFactory m = AppController
                .getInstance()
                .getScreenManager();
        // get the icon size
        final int iconWid = this.icon.getWidth(),
                iconH = this.icon.getHeight(),
                // number of background tiles covering the width
                wc = this.contentWidth / iconWid
                + (this.contentWidth % iconWid != 0 ? 1 : 0),

             pos = this.getWidth2()
                - this.margin
                - this.contentWidth;

        if (!supportsPointer()) {
        }
        // Rows start 20 pixels left of the right-aligned position.
        this.contentLeft = pos - 20;
        int labelXPos = this.contentLeft + this.iconWidth + 5,
                labelY = 0;

        this.drawnCount = 0;

        // At most page rows are drawn and only the first four slots are looked at.
        for (int j = 0, m1 = 4; j < m1 && this.drawnCount < this.page; j++) {

            if (this.enabled[j] && this.hasText(this.labels[j])) {

                labelY = this.labelTop
                        + this.drawnCount++ * (iconH + 2);

                // text Y position
                int textY = labelY + (this.rowHeight - f.getHeight()) / 2;

                // draw the background repeatedly
                for (int k = 0; k < wc; k++) {

                    g.drawImage(
                            this.icon,
                            this.contentLeft + k * iconWid,
                            labelY,
                            0);
                }

                // the last row shows the entry selected by the ticker
                if (this.drawnCount == this.page
                        && this.drawnCount != this.activeCount
                        && this.selectedIndex >= 0
                        && this.hasText(this.labels[this.selectedIndex])) {
                    j = this.selectedIndex;
                }

                this.labelIcon = m.getImage(ICONS[j]);

                GraphicsUtils.drawOutlinedString(
                        g,
                        col,
                        lead,
                        this.labels[j],

                        labelXPos,
                        textY,
                        20);

                g.drawImage(this.labelIcon,
                        this.contentLeft
                        + this.iconWidth / 2 + 2,

                        textY + f.getHeight()
                        / 2,
                        // draw the image at center
                        Graphics.VCENTER | Graphics.HCENTER);

            }
        }

        g.setColor(0x00000000);
        // The bottom is the last drawn row's top plus one tile height, and containsPoint uses it
        // for hits.
        this.contentBottom = labelY + iconH;

    }

    /**
     * checks whether the string has content.
     * @param str the string to test
     * @return <code>true</code> if the string is neither null nor empty
     */
    private boolean hasText(String str) {

        return str != null && !"".equals(str);
    }

    /**
     * returns the enabled state of the first slot.
     * @return <code>true</code> if the first slot is enabled
     */
    public boolean isFirstVisible() {
        return this.enabled[0];

    }

    private final Odometer odometer;

    /**
     * sets the enabled state of the third slot.
     * @param value the <code>enabled</code> flag
     */
    public void setSlotEnabled(boolean value) {
        this.enabled[2] =
                value;

        this.refreshLabels();
    }

    /**
     * defines this component visibility state.
     * @param v the <code>visible</code> state
     */
    public void setVisibleAndRefresh(boolean v) {
        this.setVisible(v);

        this.refreshLabels();
    }

    /**
     * counts the labels with text and updates the timer registration.
     */
    private void refreshLabels() {

        this.activeCount = 0;

        for (int i = 0, l = this.labels.length; i < l; i++) {
            if (this.enabled[i] && this.hasText(this.labels[i])) {
                this.activeCount++;
            }
        }

        this.updateVisibility();
    }

    /**
     * rows drawn in the last paint.
     */
    private int drawnCount;

    /**
     * number of labels with text.
     */
    private int activeCount;

    /**
     * display margin of the bar.
     */
    private int margin = 2;

    /**
     * builds the default status bar.
     */
    public StatusBar() {
        this.odometer = AppController
                .getInstance().getOdometer();

        // set initially invisible
        this.setVisible(false);

        int w = 0;

        for (int i = 0; i < ICONS.length; i++) {
            w = Math.max(w, AppController.
                    getInstance().getScreenManager().getImage(ICONS[i]).getWidth());
        }

        this.iconWidth = w;

        for (int i = 0, m = this.enabled.length; i < m; i++) {
            this.enabled[i] = true;
        }
    }

    /**
     * number of rows to draw, defaults to 2.
     */
    private int page = 2;

    /**
     * label index selected by the ticker, -1 if none.
     */
    private volatile int selectedIndex = -1;

    /**
     * refreshes the label texts.
     */
    public void refreshTime() {

        String sp = StringTable
                .getString(276);
        String unit = StringTable.getString(70).trim();
        // the speed
        StringBuffer speedBuf = FormatUtil
                .formatDecimal(this.odometer.getSpeed(),
                unit,
                0);

        speedBuf.append(' ');
        speedBuf.append(sp);

        // the distance
        StringBuffer distBuf = FormatUtil
                .formatDecimal(this.odometer.getTripBDistance(true),
                unit,
                0);
        distBuf.append(' ');
        distBuf.append(sp);

        StringBuffer buf = FormatUtil
                .formatDecimal(this.odometer.getTripBTime(),
                unit,
                0);
        buf.append(' ');

        buf.append(sp);

        this.labels[2] = distBuf.toString();
        this.labels[3] = "";

        long now = AppController.
                getInstance().getCurrentTime();

        // Clock and memory labels are refreshed at most once every three seconds; the distance
        // label is rebuilt on each call.
        if (now - this.lastUpdate > 3000L) {

            this.updateTime(now);

            // A memory value of 0 empties the label, so the row is hidden.
            this.labels[1] = this.freeMemory == 0
                    ? ""
                    : FormatUtil
                    .formatQuantity(this.freeMemory,
                    MAX_MEMORY_WIDTH,
                    StringTable.getString(233),
                    StringTable.getString(194));
        }

        // update the displayed entries
        this.refreshLabels();

    }

    /**
     * value shown in the second slot.
     */
    private volatile long freeMemory;

    /**
     * sets the value shown in the second slot.
     * @param memory the value
     */
    public void setFreeMemory(long memory) {
        this.freeMemory = memory;
    }

    /**
     * updates the time offset in seconds.
     * @param seconds the offset value
     */
    public void setOffsetSeconds(long seconds) {
        this.offsetSeconds = seconds;
    }

    /**
     * offset in seconds added to the clock.
     */
    private volatile long offsetSeconds;

    /**
     * updates the clock label.
     * @param time the current time
     */
    private synchronized void updateTime(long time) {

        this.lastUpdate = time;
        // add the offset millis
        time += this.offsetSeconds * 1000L;
        // set the label item
        this.labels[0] = this.formatTime(time);

    }

    /**
     * last time when updated.
     */
    private long lastUpdate;

    /**
     * formats the time to be displayed.
     * @param time the value in milliseconds to format
     * @return the string to display
     */
    private String formatTime(long time) {

        StringBuffer b = this.timeBuffer;
        this.date.setTime(time);
        this.calendar.setTime(this.date);
        b.delete(0, b.length());
        FormatUtil.appendPadded(b,
                this.calendar.get(Calendar.HOUR_OF_DAY),
                2).append(':');

        FormatUtil.appendPadded(b, this.calendar.
                get(Calendar.MINUTE), 2);

        return b.toString();
    }

    /**
     * buffer used to draw the time strings.
     */
    private StringBuffer timeBuffer = new StringBuffer();

    /**
     * date field which will store the time.
     */
    private Date date = new Date();

    /**
     * calendar associated with the date object.
     */
    final Calendar calendar = Calendar.
            getInstance();

    /**
     * sets the number of rows to draw.
     * @param index the number of rows
     */
    public void setPage(int index) {
        this.page = index;
    }

    /**
     * retrieves the number of rows to draw.
     * @return the number of rows
     */
    public int getIndex() {
        return this.page;
    }

    /**
     * Shows one more row, hiding the bar after the last one.
     */
    public void advanceIndex() {
        // Passing the count of labels with text wraps page to 0 and hides the bar, with its hit
        // area cleared.
        if (++this.page > this.activeCount) {
            // wrap around
            this.page = 0;

            this.setVisible(false);
            this.contentBottom = 0;
            this.contentWidth = 0;

        }
        else {
            this.setVisible(true);

            this.selectNext();
        }

        this.updateVisibility();

        this.repaintAll();
    }

    /**
     * registers the ticker while only some rows are drawn,
     * unregisters it otherwise.
     */
    private void updateVisibility() {
        // The ticker is registered only while more than one but fewer than all text rows are
        // shown, since only then does the last row rotate.
        if (this.page > 1 && this.page < this.activeCount) {
            AppController.getInstance().getTimer().schedule(this);

        }
        else {
            AppController.getInstance().getTimer().unschedule(this);
        }
    }

    /**
     * selects the next label shown in the last row.
     */
    public void selectNext() {
        this.refreshLabels();

        int s = this.selectedIndex;
        int m = this.activeCount;

        if (m > 1) {
            do {

                // Steps past the previous selection. When none is set or the end is reached, it
                // restarts from page - 1 and skips back over empty labels, stopping at index 0.
                if (s != -1) {
                    s += 1;

                    if (s < m) {
                        continue;
                    }
                }

                // start from the last drawn row
                s = this.page - 1;
                while (s > 0 && !this.hasText(this.labels[s])) {
                    s--;
                }
            } while (s > 0
                    && !this.hasText(this.labels[s]));

            // refresh the entry
            this.selectedIndex = s;

            this.repaintAll();

        }
    }

    /**
     * returns the ticker interval.
     * @return the interval in milliseconds
     */
      @Override
    public long getDelay() {
        return 3000L;
    }

    /**
     * selects the next label on each tick.
     */
    public void onTick() {

        this.selectNext();
    }

    /**
     * indicates whether the given point is inside the visible area of this
     * component.
     * @param x the x position
     * @param y the y position
     * @return <code>true</code> when the x,y values correspond to a displayed
     * entry
     */
    public boolean containsPoint(int x, int y) {

        // Bounds are exclusive, and the area is empty until a paint has set contentBottom.
        return y > this.labelTop
                && y < this.contentBottom
                && x > this.contentLeft
                && x < (this.contentLeft
                + this.contentWidth);
    }

    /**
     * Y position of the first row.
     */
    private int labelTop = 6 + Fonts.LINE_SPACING
            + 2;

    /**
     * height of the entries.
     */
    private int rowHeight = Fonts
            .LINE_SPACING;

    /**
     * translucent background tile of a row.
     */
    private Image icon = createSolidImage(
            0x6f000000
            | AppController
            .getInstance().getLeadColor(),
            this.rowHeight);

    /**
     * texts of the rows (clock, memory, distance, spare)
     */
    final String[] labels = new String[4];

    /**
     * icon drawn in the last painted row.
     */
    private Image labelIcon;

    /**
     * icons used to paint the items.
     */
    private static final Object[] ICONS = {
        ImageCache.ICON_CLOCK,
        ImageCache.ICON_MEMORY,
        ImageCache.ICON_DISTANCE,
        ImageCache.ICON_SPEED
    };

    /**
     * divisor passed when formatting the memory label.
     */
    private final static long MAX_MEMORY_WIDTH = 1048576L;

    /**
     * enabled state of each slot.
     */
    private boolean[] enabled
            = new boolean[4];

    /**
     * bottom of the drawn rows.
     */
    private volatile int contentBottom;

    /**
     * left edge of the drawn rows.
     */
    private volatile int contentLeft;

    /**
     * refer to the width of the status, computed
     * during render.
     */
    private volatile int contentWidth;

    /**
     * the widest icon width.
     */
    private final int iconWidth;
}
