/*
 * Abstract drawing and metrics contract for list cells: subclasses draw an item, its selected
 * state and single lines, and report size, ascent, descent and padding, while border width
 * defaults to 0 and background to white.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class CellRenderer {
    public abstract void drawItem(Graphics g, int w, int h, DialogFactory se);
    public abstract void drawSelected(Graphics g, int w, int h, DialogFactory se);
    public abstract void drawLine(Graphics g, int pos, int space,
    final int lines, boolean mark, DialogFactory form);
    abstract int getWidth();
    abstract int getHeight();
    abstract int getAscent();
    int getBorderWidth() {
        return 0;
    }
    int getBackgroundColor() {
        return 0xffffff;
    }
    abstract int getDescent();
    abstract int getPaddingLeft();
    abstract int getPaddingTop();
    abstract int getPaddingRight();
}
