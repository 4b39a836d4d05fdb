package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Maps the map space onto the screen. Flat (2D) it is the identity. In perspective (3D) the map
 * space is FACTOR times the screen in each direction and is tilted: the bottom row keeps its
 * scale, rows further up shrink towards the horizon, and the top row lands on the horizon line
 * just under the sky. With t = my / (F*h) and s = (1 + (F-1)t) / F:
 * x' = w/2 + (mx - F*w/2)*s, y' = hz + (h - hz)*t*s.
 */
public class Projection {
    /** Map-space size per screen pixel in perspective. */
    private static final int FACTOR = 2;

    private final int width;
    private final int height;
    /** Screen row of the horizon in perspective. */
    private final int horizon;
    private boolean enabled;

    public Projection(int width, int height) {
        this.width = width;
        this.height = height;
        this.horizon = height / 8;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /** Map-space pixels per screen pixel: FACTOR in perspective, else 1. */
    public int getFactor() {
        return this.enabled? FACTOR: 1;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Points far beyond the top edge are held at half the map height above it, where the
     * mapping is still monotonic; points far below the screen are held at eight map heights, so
     * the products stay within a long.
     */
    private long clampY(int my) {
        long fullHeight = (long)FACTOR * this.height;
        return Math.min(Math.max(my, -fullHeight / 2L), 8L * fullHeight);
    }

    public int projectX(int mx, int my) {
        if(!this.enabled) {
            return mx;
        }

        long fullHeight = (long)FACTOR * this.height;
        long y = clampY(my);
        long scaleNum = fullHeight + (FACTOR - 1) * y;
        long scaleDen = FACTOR * fullHeight;
        return (int)(this.width / 2 + ((long)mx - (long)FACTOR * this.width / 2L) * scaleNum / scaleDen);
    }

    public int projectY(int mx, int my) {
        if(!this.enabled) {
            return my;
        }

        long fullHeight = (long)FACTOR * this.height;
        long y = clampY(my);
        long scaleNum = fullHeight + (FACTOR - 1) * y;
        long den = fullHeight * FACTOR * fullHeight;
        return (int)(this.horizon + (this.height - this.horizon) * y * scaleNum / den);
    }

    public void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(projectX(x1, y1), projectY(x1, y1), projectX(x2, y2), projectY(x2, y2));
    }

    public void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(projectX(x1, y1), projectY(x1, y1), projectX(x2, y2), projectY(x2, y2), projectX(x3, y3), projectY(x3, y3));
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, projectX(x, y), projectY(x, y), anchor);
    }
}
