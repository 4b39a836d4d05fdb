/*
 * Canvas that lets a subclass draw into a surface smaller by the scale factor, then enlarges it to
 * the screen with interpolated pixels. paint either calls render on the screen directly (scale 1)
 * or renders into an off-screen image and hands it to drawScaled. Pointer and size events are
 * divided by the scale before reaching the overridable on* hooks, so subclasses always work in
 * scaled coordinates.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScalingCanvas extends Canvas
{
    private int lastWidth;
    private int lastHeight;
    private int[] rowBuffer;
    private int[] lineBuffer;
    private int[] prevLine;
    private Image backBuffer;
    private Graphics backGraphics;
    private final int scale;

    public ScalingCanvas()
    {
        // Chosen once: the scale is 2 when getDelay returns true, else 1.
        this.scale = (this.getDelay() ? 2 : 1);
    }

    private boolean getDelay()
    {
        return false;
    }

    final protected void paint(final Graphics graphics)
    {
        final Graphics screen = graphics;
        if (this.scale > 1)
        {
            final int width = super.getWidth();
            final int height = super.getHeight();
            // Buffers are rebuilt only when the screen size changes; e.g. 240x320 at scale 2 gives
            // a 120x160 back buffer, a 120-pixel row buffer and 240-pixel line buffers.
            if (width != this.lastWidth || height != this.lastHeight)
            {
                this.lastWidth = super.getWidth();
                this.lastHeight = super.getHeight();
                this.backBuffer = Image.createImage(this.lastWidth / this.scale, this.lastHeight / this.scale);
                this.backGraphics = this.backBuffer.getGraphics();
                this.rowBuffer = new int[this.backBuffer.getWidth()];
                this.lineBuffer = new int[this.lastWidth];
                this.prevLine = new int[this.lastWidth];
            }
            this.render(this.backGraphics);
            screen.setClip(0, 0, super.getWidth(), super.getHeight());
            this.drawScaled(this.backBuffer, screen);
        }
        else
        {
            this.render(screen);
        }
    }

    abstract protected void render(final Graphics p0);

    protected final void pointerDragged(final int x, final int y)
    {
        // Integer division: with scale 2, a press at (101, 50) arrives as (50, 25).
        this.onPointerDragged(x / this.scale, y / this.scale);
    }
    
    protected void onPointerDragged(int x, int y)
    {
    	super.pointerDragged(x, y);
    }

    protected final void pointerPressed(final int x, final int y)
    {
        this.onPointerPressed(x / this.scale, y / this.scale);
    }
    
    protected void onPointerPressed(int x, int y)
    {
    	super.pointerPressed(x, y);
    }

    protected final void pointerReleased(final int x, final int y)
    {
        this.onPointerReleased(x / this.scale, y / this.scale);
    }
    
    protected void onPointerReleased(int x, int y)
    {
    	super.pointerReleased(x, y);
    }

    protected final void sizeChanged(final int w, final int h)
    {
        this.onSizeChanged(w / this.scale, h / this.scale);
    }
    
    protected void onSizeChanged(int w, int h)
    {
    	super.sizeChanged(w, h);
    }

    /**
     * Full physical size; getScaledWidth and getScaledHeight give the drawing surface size.
     */
    public final int getHeight()
    {
        return super.getHeight();
    }

    public final int getWidth()
    {
        return super.getWidth();
    }

    public final int getScaledHeight()
    {
        return super.getHeight() / this.scale;
    }

    public final int getScaledWidth()
    {
        return super.getWidth() / this.scale;
    }

    private void drawScaled(final Image image, final Graphics graphics)
    {
        try {
	        final int width = image.getWidth();
	        final int height = image.getHeight();
	        final int scaledWidth = this.scale * image.getWidth();
	        if (this.rowBuffer == null || this.lineBuffer == null || this.prevLine == null)
	        {
	            this.rowBuffer = new int[width];
	            this.lineBuffer = new int[scaledWidth];
	            this.prevLine = new int[scaledWidth];
	        }
	        for (int i = 0; i < height; ++i)
	        {
	            image.getRGB(this.rowBuffer, 0, width, 0, i, width, 1);
	            this.upscaleRow(this.rowBuffer, this.lineBuffer);
	            // Each source row goes to screen row scale*i.
	            graphics.drawRGB(this.lineBuffer, 0, scaledWidth, 0, this.scale * i, scaledWidth, 1, true);
	            if (i > 0)
	            {
	                // the line between two rows is the blend of both
	                this.blendRow(this.lineBuffer, this.prevLine);
	                // The line just above, scale*i - 1, gets the mean of this row and the previous
	                // one; prevLine is then overwritten with the current row for the next step.
	                graphics.drawRGB(this.prevLine, 0, scaledWidth, 0, this.scale * i - 1, scaledWidth, 1, true);
	            }
	            System.arraycopy(this.lineBuffer, 0, this.prevLine, 0, this.lineBuffer.length);
	        }
	        // Repeats the last row one line lower to fill the bottom line, which has no row below
	        // to blend with.
	        graphics.drawRGB(this.lineBuffer, 0, scaledWidth, 0, this.scale * (height - 1) + 1, scaledWidth, 1, true);
        } catch (Throwable t) {
        	// Any failure, including errors such as out of memory, is rethrown as a
        	// RuntimeException that carries only the message.
        	throw new RuntimeException(t.getMessage());
        }
    }

    /**
     * Writes positions scale*i and scale*i+1: source [A, B, C] becomes [A, mean(A,B), B,
     * mean(B,C), C, C]; target must hold scale times the source length.
     */
    private void upscaleRow(final int[] source, final int[] target)
    {
        final int last = source.length - 1;
        for (int i = 0; i < last; ++i)
        {
            target[this.scale * i] = source[i];
            target[this.scale * i + 1] = this.averageColor(source[i], source[i + 1]);
        }
        target[this.scale * last] = source[last];
        target[this.scale * last + 1] = source[last];
    }

    private void blendRow(final int[] source, final int[] target)
    {
        for (int i = 0; i < source.length; ++i)
        {
            target[i] = this.averageColor(source[i], target[i]);
        }
    }

    private int averageColor(final int first, final int second)
    {
        // Red, green and blue are each the floored mean, e.g. 0x10 and 0x21 give 0x18; alpha comes
        // from the top byte through a signed shift.
        return ((((first & 0xFF000000) >> 24) + ((second & 0xFF000000) >> 24)) / 2 << 24) | ((((first & 0xFF0000) >> 16) + ((second & 0xFF0000) >> 16)) / 2 << 16) | ((((first & 0xFF00) >> 8) + ((second & 0xFF00) >> 8)) / 2 << 8) | (((first & 0xFF) + (second & 0xFF)) / 2);
    }

    public final boolean hasPointerEvents()
    {
        return super.hasPointerEvents();
    }
}
