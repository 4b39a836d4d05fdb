/*
 * A canvas that paints a stack of ViewComponents above a bottom label bar and routes input to a
 * replaceable listener. render repaints the bar when needed, resizes the children when the size
 * changes, and paints the visible children in array order. It paints through an off-screen image
 * when the platform does not double buffer. Show, hide, visibility and repaint events are passed
 * on to every child.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OverlayCanvas extends NotifyingScreen {

    /**
     * The array is replaced, never changed in place, on each add; array order is paint order, so
     * later children draw over earlier ones.
     */
    private ViewComponent[] children;
    private Image buffer;
    private int lastWidth2;
    private int lastHeight2;
    private InputListener listener;
    private final LabelBar bottomBar;
    private final DialogFactory owner;
    /**
     * Guards reads and writes of listener, so each event goes to the most recently set listener.
     */
    private final Object lock;

    public OverlayCanvas(DialogFactory w, String leftLabel, String rightLabel) {
        bottomBar = new LabelBar(w, leftLabel, rightLabel);
        owner = w;
        children = new ViewComponent[0];
        lock = new Object();
    }

    protected void render(Graphics g) {
        try {
            int w = getScaledWidth();
            int h = getMapHeight();
            boolean sizeChanged = lastWidth2 != w || lastHeight2 != h;
            // The bar sits below the map area, so it is repainted only when the size has changed
            // or the clip reaches past the map height h.
            if (sizeChanged || g.getClipY() + g.getClipHeight() > h) {
                bottomBar.paint(g, h, w);
            }
            // With no map area the children are skipped, but the bar has already been painted.
            if (w == 0 || h == 0) {
                return;
            }
            g.clipRect(0, 0, w, h);
            Graphics g2 = g;
            if (sizeChanged) {
                for (int i = 0; i < children.length; ++i) {
                    children[i].setSize(w, h);
                }
                lastWidth2 = w;
                lastHeight2 = h;
            }
            // Without native double buffering, paint into an off-screen image first
            if (!isDoubleBuffered()) {
                // The buffer is recreated only when the map area's size changes, and it takes the
                // screen's clip so only the dirty region is redrawn.
                if (buffer == null || w != buffer.getWidth() || h != buffer.getHeight()) {
                    buffer = Image.createImage(w, h);
                }
                g = buffer.getGraphics();
                g.setClip(g2.getClipX(), g2.getClipY(), g2.getClipWidth(), g2.getClipHeight());
            }
            for (int i = 0; i < children.length; ++i) {
                ViewComponent child = children[i];
                if (!child.isVisible()) {
                    continue;
                }
                // A child that throws is skipped, so the remaining children still paint.
                try {
                    child.paintContent(g);
                } catch (Exception e) {
                }
            }
            if (!isDoubleBuffered()) {
                int x = g.getClipX();
                int y = g.getClipY();
                // Copies only the clipped region back to the same place; anchor 20 is TOP|LEFT.
                g2.drawRegion(buffer, x, y, g.getClipWidth(), g.getClipHeight(), 0, x, y, 20);
            }
        } catch (Exception e) {
        }
    }

    public void addFirstChild(ViewComponent child) {
        int n = children.length;
        ViewComponent[] x = new ViewComponent[n + 1];
        // Shifting the existing children one slot right puts the new child first, so it is painted
        // beneath all the others.
        System.arraycopy(children, 0, x, 1, n);
        x[0] = child;
        child.attach(this);
        children = x;
    }

    public void addChild(ViewComponent child) {
        int n = children.length;
        ViewComponent[] x = new ViewComponent[n + 1];
        System.arraycopy(children, 0, x, 0, n);
        x[n] = child;
        child.attach(this);
        children = x;
    }

    protected void onKeyAction(int keyCode) {
        InputListener l = getListener();
        if (l != null) {
            l.handleKey(keyCode);
        }
    }

    protected void onPointerReleased(int x, int y) {
        InputListener l = getListener();
        if (l != null) {
            l.onRelease(x, y);
        }
    }

    protected void onPointerDragged(int x, int y) {
        InputListener l = getListener();
        if (l != null) {
            l.onMove(x, y);
        }
    }

    protected void onPointerPressed(int x, int y) {
        InputListener l = getListener();
        if (l != null) {
            // The gauge timer starts only when a listener will receive the press.
            AppController.getInstance().getGaugeHandler().startTimer();
            l.onPress(x, y);
        }
    }

    private InputListener getListener() {
        synchronized (lock) {
            return this.listener;
        }
    }

    public void setListener(InputListener l) {
        synchronized (lock) {
            this.listener = l;
        }
    }

    protected void showNotify() {
        super.showNotify();
        for (int i = 0; i < children.length; ++i) {
            children[i].onShown();
        }
    }

    protected void hideNotify() {
        for (int i = 0; i < children.length; ++i) {
            children[i].onHidden();
        }
        // On hide the children are notified before the superclass; on show they are notified after
        // it.
        super.hideNotify();
    }

    protected void repaintScreen() {
        for (int i = 0; i < children.length; ++i) {
            ViewComponent ch = children[i];
            if (ch.isVisible()) {
                ch.onTick2();
            }
        }
        super.repaintScreen();
    }

    boolean isFullScreen() {
        return super.notifier.isEnabled();
    }

    int getTopInset() {
        return super.notifier.getForegroundColor();
    }

    public void onChanged(boolean visible) {
        for (int i = 0; i < children.length; ++i) {
            children[i].onVisibilityChanged(visible);
        }
        super.onChanged(visible);
    }

    DialogFactory getOwner() {
        return owner;
    }

    public boolean averageColor(int x, int y) {
        // True when the point lies within the bar's rows and in its left zone; the right-zone
        // check below mirrors this.
        return y >= getScaledHeight() - bottomBar.getHeight2() && bottomBar.inLeftZone(x);
    }

    public boolean isBottomBarTapRight(int x, int y) {
        return y >= getScaledHeight() - bottomBar.getHeight2() && bottomBar.inRightZone(x);
    }

    public int getMapHeight() {
        // Clamped at 0 when the bar is taller than the scaled screen.
        return Math.max(getScaledHeight() - bottomBar.getHeight2(), 0);
    }
}
