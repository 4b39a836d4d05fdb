/*
 * Draws a horizontal bar with a left and a right label around a centered icon and records the
 * horizontal zones the labels take, so x positions can be tested against them. Bar height is the
 * icon image height plus a two-pixel separator. Both layout and paint compute the zones, so
 * inLeftZone and inRightZone reflect the width last passed to either of them.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LabelBar {

    private final DialogFactory owner;

    private final String[] labels;

    private final GradientPainter background;

    private int leftWidth;
    private int rightStart;

    private boolean hidden;
    private final CellRenderer palette;

    public LabelBar(DialogFactory d, String start, String end) {
        owner = d;
        labels = new String[]{start, end};
        palette = ThemePainter.getPalette();
        background = new GradientPainter();
    }

    /**
     * Each label may take at most a third of the width, and the font is chosen from that slot and
     * the icon height. The pad is the spare height above the font height and is doubled at each
     * outer edge; e.g. icon 20 high and font 14 high give pad 6, so the left zone spans 12 plus
     * the left label width.
     */
    public void layout(int totalWidth) {
        int height = owner.getImage(ImageCache.BAR_ICON).getHeight();
        int maxSlot = totalWidth / 3;
        Font f = DialogFactory.pickFont(maxSlot, height, labels);
        int vPad = Math.max(height - f.getHeight(), 0);
        leftWidth = 2 * vPad + f.stringWidth(labels[0]);
        rightStart = totalWidth - (2 * vPad + f.stringWidth(labels[1]));
    }

    /**
     * Two one-pixel lines in two palette colours form the separator at the top of the bar.
     */
    private void drawSeparator(Graphics g, int y, int w) {
        g.setColor(palette.getDescent());
        g.fillRect(0, y, w, 1);
        g.setColor(palette.getPaddingLeft());
        g.fillRect(0, y + 1, w, 1);
    }

    // дублируется
    public void paint(Graphics g, int y, int w) {
        if (hidden) return;
        int h = getHeight2();
        if (w <= 0 || h <= 0) return;
        drawSeparator(g, y, w);
        y += 2;
        h = Math.max(h - 2, 0);
        g.setColor(palette.getPaddingRight());
        g.fillRect(0, y, w, h);

        int k = Math.min(GradientPainter.isqrt(w), 1);
        background.createGradient(k, h, palette.getPaddingTop(), true, true);
        background.drawGradient(g, 0, y, w);

        g.drawImage(owner.getImage(ImageCache.BAR_ICON), w / 2, y, Graphics.TOP | Graphics.HCENTER);
        int maxSlot = w / 3;
        Font f = DialogFactory.pickFont(maxSlot, h, labels);
        g.setFont(f);
        g.setColor(palette.getBackgroundColor());
        int vPad = Math.max(h - f.getHeight(), 0);
        // Labels sit half the pad below the bar top and twice the pad in from each edge, matching
        // the zones stored below.
        g.drawString(labels[0], 2 * vPad, y + vPad / 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(labels[1], w - 2 * vPad, y + vPad / 2, Graphics.TOP | Graphics.RIGHT);
        leftWidth = 2 * vPad + f.stringWidth(labels[0]);
        rightStart = w - (2 * vPad + f.stringWidth(labels[1]));
    }

    /**
     * Icon height plus two pixels for the separator.
     */
    public int getHeight2() {
        if (hidden) return 0;
        return 2 + owner.getImage(ImageCache.BAR_ICON).getHeight();
    }

    public boolean inLeftZone(int x) {
        return x <= leftWidth;
    }

    public boolean inRightZone(int x) {
        return x >= rightStart;
    }
}
