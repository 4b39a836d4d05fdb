/*
 * Base for a drawable component that keeps its size and visibility and reaches the screen through
 * an owning OverlayCanvas set by attach. Repaints and owner queries all go through that owner.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ViewComponent
{
    private int width;
    private int height;
    private boolean visible = true;
    private OverlayCanvas owner;

    public boolean isVisible()
    {
        return this.visible;
    }

    public void setVisible(final boolean visible)
    {
        this.visible = visible;
    }

    abstract void paintContent(final Graphics p0);

    void setSize(final int width, final int height)
    {
        this.width = width;
        this.height = height;
    }

    int getWidth2()
    {
        return this.width;
    }

    int getHeight()
    {
        return this.height;
    }

    final void repaintRegion(final int x, final int y, final int regionWidth, final int regionHeight)
    {
        // Unattached components skip region repaints silently.
        if (this.owner == null)
        {
            return;
        }
        ((Canvas) this.owner).repaint(x, y, regionWidth, regionHeight);
    }

    /**
     * Unlike repaintRegion, this has no null check, so it needs attach first; so do the owner
     * queries below.
     */
    final void repaintAll()
    {
        ((Canvas) this.owner).repaint(0, 0, this.width, this.height);
    }

    final void attach(final OverlayCanvas owner)
    {
        this.owner = owner;
    }

    final boolean isAttached()
    {
        return this.owner != null;
    }

    protected void onShown()
    {
    }

    protected void onHidden()
    {
    }

    public void onTick2()
    {
    }

    protected boolean isEnabled()
    {
        return this.owner.isFullScreen();
    }

    /**
     * Returns the owner's top inset.
     */
    protected int getOwnerState()
    {
        return this.owner.getTopInset();
    }

    /**
     * Fills size*size pixels with one ARGB value, keeping alpha; e.g. size 4 gives a 4x4 image of
     * 16 pixels.
     */
    protected Image createSolidImage(final int color, final int size)
    {
        final int[] rgb = new int[size * size];
        for (int i = 0; i < rgb.length; ++i)
        {
            rgb[i] = color;
        }
        return Image.createRGBImage(rgb, size, size, true);
    }

    protected void onVisibilityChanged(final boolean b)
    {
    }

    protected DialogFactory getOwnerDelegate()
    {
        return this.owner.getOwner();
    }

    protected final boolean supportsPointer()
    {
        // Casts the owner, so it must also be a ScalingCanvas, or this throws ClassCastException.
        return ((ScalingCanvas) this.owner).hasPointerEvents();
    }
}
