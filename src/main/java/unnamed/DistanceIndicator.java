/*
 * Paints a numeric readout with a unit label at the bottom right, a small bar gauge at the bottom
 * left, a shape drawn by ShapeRenderer above the gauge, and a triangle beside the number that
 * compares it with threshold. Setters store their value and, once the component is attached,
 * repaint only the rectangle that value occupies; setSize replays the value and anchor setters so
 * those rectangles follow the new height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DistanceIndicator extends ViewComponent {

    /**
     * Value shown by paintContent; any negative value, such as the -1 set by the constructor,
     * prints as "--".
     */
    private volatile long state;
    private long threshold = -1L;
    private int trend;
    /**
     * Selects the gauge style: 1 shows trend as a fraction of 8, while 2 and every other value
     * draw a full gauge in one of two fill colours.
     */
    private byte value = 4;
    private long anchor;
    private int size;
    private int height;
    private int state2;
    private static final int rowHeight = Fonts.HEADER_FONT.getHeight() + 5;
    private ShapeRenderer bar;
    private boolean barVisible;
    private static final String unitLabel = StringTable.getString(276);

    public DistanceIndicator() {
        bar = new ShapeRenderer(3 * 6, 4 * 6, ShapeRenderer.presetTriangles, 3, 0xff);

        setValue(-1L);
        setAnchorTime(0);
        barVisible = true;

        // Room for three digits plus the unit label; setValue repaints this width at the bottom
        // right.
        size = Fonts.TITLE_FONT.stringWidth("xxx") + 2 + Fonts.TITLE_FONT.stringWidth(unitLabel);
        height = Fonts.TITLE_FONT.getHeight();
        state2 = Fonts.TITLE_FONT.stringWidth(unitLabel) + 2;
    }

    void paintContent(Graphics g) {
        final int rightEdge = getWidth2() - state2;
        final int baseline = getHeight() - 2;

        String text = (state < 0L) ? "--" : Long.toString(FixedMath.toInt(state));
        int primary = 0x00000000;
        int shadow = 0x00FFFFFF;

        // When enabled, the XOR swap exchanges the two colours, so text and outline are drawn
        // inverted.
        if (isEnabled()) {
            primary ^= shadow;
            shadow  ^= primary;
            primary ^= shadow;
        }

        g.setFont(Fonts.TITLE_FONT);
        GraphicsUtils.drawOutlinedString(g, primary, shadow, text, rightEdge - 2, baseline, Graphics.RIGHT | Graphics.BOTTOM);
        GraphicsUtils.drawOutlinedString(g, primary, shadow, unitLabel, rightEdge, baseline, Graphics.LEFT | Graphics.BOTTOM);

        int level = this.trend;
        // Caps the gauge at 8 of 8 steps; values below 8 pass through unchanged.
        if (trend > 8)
            level = 8;

        if (value == 1) {
            GraphicsUtils.drawProgressBar(g, level, 8, 0x00000000, 2, baseline - 10, 24, 10, 0x0000ff00, getOwnerState(), true);
        } else if (value == 2) {
            GraphicsUtils.drawProgressBar(g, 12, 12, 0x00000000, 2, baseline - 10, 24, 10, 0x00ff0000, getOwnerState(), true);
        } else {
            GraphicsUtils.drawProgressBar(g, 12, 12, 0x00000000, 2, baseline - 10, 24, 10, 0x00000000, getOwnerState(), true);
        }

        if (barVisible)
            bar.draw(g);

        Font font = g.getFont();
        int left = rightEdge - 2 - font.stringWidth(text) - 4;

        g.setColor(primary);
        // The triangle's apex sits a font height above the baseline when state exceeds threshold,
        // and at the baseline when state is below it; nothing is drawn while threshold is not
        // positive.
        if (state != threshold && threshold > 0L) {
            int mid = left - 3, edge = left - 6;
            int y1 = 0, y2 = 0, y3 = 0;
            if (state > threshold) {
                y1 = y3 = baseline;
                y2 = y3 - font.getHeight();
            } else if (state < threshold) {
                y2 = baseline;
                y1 = y3 = baseline - font.getHeight();
            }
            g.fillTriangle(left, y1, mid, y2, edge, y3);
            g.setColor(shadow);
            g.drawLine(left, y1, mid, y2);
            g.drawLine(mid, y2, edge, y3);
            g.drawLine(left, y1, edge, y3);
        }
    }

    public void setValue(long value) {
        state = value;
        if (isAttached()) {
            super.repaintRegion(getWidth2() - size - 2, getHeight() - height - 2, size, height);
        }
    }

    void setSize(int width, int height) {
        super.setSize(width, height);
        setValue(state);
        setAnchorTime(anchor);
    }

    public void setTrend(int trend) {
        this.trend = trend;
    }

    public void setState(byte value) {
        this.value = value;
        int y = getHeight() - 2;
        if (isAttached()) {
            super.repaintRegion(2, y - 10, 24, 10);
        }
    }

    public void setBarVisible(boolean visible) {
        barVisible = visible;
    }

    public void setAnchorTime(long anchor) {
        this.anchor = anchor;
        // Places the shape above the gauge row; e.g. with height 100 and rowHeight 20, barY is
        // 100-2-10-20-15 = 53 and the repaint square is (2, 38, 30, 30).
        int barY = getHeight() - 2 - 10 - rowHeight - 15;
        int halfTri = 15;
        bar.setRotation(this.anchor, false);
        bar.setOffset(2 + halfTri, barY, true);
        if (isAttached()) {
            super.repaintRegion(2, barY - halfTri, 2 * halfTri, 2 * halfTri);
        }
    }
}
