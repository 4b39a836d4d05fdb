/*
 * Shows wrapped text over the view, with an optional progress bar tiled along the top edge, and
 * hides it on a timer. showText makes sticky text that stays until clearText. showTimedText draws
 * red on white and hides after 20 seconds, while showTextIfIdle only replaces text when neither
 * mode is active and hides after 4 seconds. While shown, the box is registered with the app's
 * DelayedTaskThread, and getDelay sets a one-second tick in which onTick checks expiry against
 * startTime. Flags change under the instance lock; repaints and unscheduling run after it is
 * released.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MessageBox extends ViewComponent implements Ticker {
    private Font font = Fonts.SMALL_PLAIN_FONT;
    private String[] lines;
    private String text;
    private int total;
    private int count;
    private long startTime;
    private boolean sticky;
    private boolean timed;

    public MessageBox() {
        setVisible(false);
    }

    public long getDelay() {
        return 1000L; // 1 second
    }

    public void onTick() {
        boolean clear = false;

        synchronized (this) {
            if (!sticky) {
                // Sticky text never expires. Example: timed text shown at time t is hidden by the
                // first tick at or after t + 20000 ms; idle text after t + 4000 ms.
                int maxTime = timed ? 20000 : 4000;

                clear = startTime + maxTime <= System.currentTimeMillis();

                if (clear) {
                    timed = false;
                    setVisible(false);
                }
            }
        }

        // Runs outside the lock, and only when this tick hid the box.
        if (clear) {
            DelayedTaskThread dt = AppController.getInstance().getTimer();
            dt.unschedule(this);

            repaintAll();
        }
    }

    protected void onShown() {
        DelayedTaskThread dt = AppController.getInstance().getTimer();

        // The check avoids registering the same ticker twice when showTimedText or showTextIfIdle
        // already scheduled it.
        if (!dt.isScheduled(this)) {
            dt.schedule(this);
        }
    }

    protected void onHidden() {
        AppController.getInstance().getTimer().unschedule(this);
    }

    synchronized void paintContent(Graphics g) {
        if (text == null) return;

        int fg = 0xffffff;
        int bg = 0x000000;

        if (timed) {
            fg = 0xff0000;
            bg = 0xffffff;
        }

        // lines is a cache built lazily; the show methods and setSize reset it to null so the next
        // paint rewraps.
        if (lines == null) {
            lines = wrapText(text);
        }

        // wrapText returns null while the width is not positive, so nothing is drawn until a size
        // is known.
        if (lines == null) return;

        int x = getWidth2() / 2;
        // Places the text block at one third of the free height for timed text and one sixth
        // otherwise. Example: height 300 and three 15-pixel lines leave 255, giving y 85 or 42.
        int y = (getHeight() - lines.length * font.getHeight()) / 3;

        if (!timed) {
            y = (getHeight() - lines.length * font.getHeight()) / 6;
        }

        g.setFont(font);

        for (int i = 0; i < lines.length; i++) {
            GraphicsUtils.drawOutlinedString(g, fg, bg, lines[i], x, y, Graphics.HCENTER | Graphics.TOP);
            y += font.getHeight();
        }

        int totalValue;

        synchronized (this) {
            totalValue = this.total;
        }

        // Bar width is count times width over total; a zero total draws no bar and avoids the
        // division.
        if (totalValue != 0) {
            // Example: count 3, width 240, total 12 gives a 60-pixel bar; multiplying before
            // dividing keeps small counts from truncating to zero.
            int w = count * getWidth2() / totalValue;
            GradientPainter.tileHorizontal(g, 0, 0, w, getOwnerDelegate().getImage(ImageCache.tint));
        }
    }

    public void clearText() {
        synchronized (this) {
            // Only the sticky flag is dropped; timed keeps its value.
            sticky = false;
            setVisible(false);
        }

        repaintAll();
    }

    public void showText(String text) {
        synchronized (this) {
            sticky = true;
            timed = false;
            this.text = text;

            lines = null;
            setVisible(true);
        }

        repaintAll();
    }

    public void showTimedText(String text) {
        synchronized (this) {
            sticky = false;
            timed = true;
            this.text = text;

            lines = null;
            startTime = System.currentTimeMillis();

            if (!isVisible()) {
                DelayedTaskThread dt = AppController.getInstance().getTimer();

                if (!dt.isScheduled(this)) {
                    dt.schedule(this);
                }

                setVisible(true);
            }
        }

        repaintAll();
    }

    public void showTextIfIdle(String text) {
        synchronized (this) {
            // Sticky or timed text takes priority. The flags are left as they are, so idle text is
            // not sticky and expires after 4 seconds.
            if (sticky || timed) {
                return;
            }

            this.text = text;

            lines = null;
            startTime = System.currentTimeMillis();

            if (!isVisible()) {
                DelayedTaskThread dt = AppController.getInstance().getTimer();

                if (!dt.isScheduled(this)) {
                    dt.schedule(this);
                }

                setVisible(true);
            }
        }

        repaintAll();
    }

    public void setTotal(int total) {
        synchronized (this) {
            this.total = total;
        }

        repaintAll();
    }

    public void setCount(int value) {
        synchronized (this) {
            this.count = value;
        }

        repaintAll();
    }

    private String[] wrapText(String text) {
        int w = getWidth2();

        if (w <= 0) return null;

        // Also sets the font field that paintContent passes to setFont afterwards. Text wraps to
        // the width minus 20 pixels; if the plain lines are taller than the box, it rewraps in the
        // small bold font.
        font = Fonts.SMALL_PLAIN_FONT;

        String[] lines = GraphicsUtils.wrapText(text, w - 20, font);
        int height = lines.length * font.getHeight();

        if (height > getHeight()) {
            font = Fonts.SMALL_BOLD_FONT;
            lines = GraphicsUtils.wrapText(text, w - 20, font);
        }

        return lines;
    }

    void setSize(int width, int height) {
        // Drops the wrapped lines so the next paint rewraps them for the new width.
        lines = null;
        super.setSize(width, height);
    }

    public String getText() {
        return this.text;
    }
}
