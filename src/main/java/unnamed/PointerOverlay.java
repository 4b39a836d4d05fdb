/*
 * Paints over a map canvas a caption image at a primary position, an optional red line from there
 * to a secondary position, and a rotating blue and red needle near the lower right. The setters
 * store the positions and request a repaint. Painting does nothing until a primary position is set
 * and setSize has created the Projection. Positions are mapped by the host's viewport transform
 * and then by that Projection. The flags are volatile, so a setter's write on one thread is
 * visible to the painting thread.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PointerOverlay extends ViewComponent
{
    /**
     * Shared by both viewport transforms in paintContent, so each result must be read before the
     * next transform.
     */
    private final FixedPoint scratchPoint;
    private final GeoCoordinate primaryRange;
    private final GeoCoordinate secondaryRange;

    private volatile boolean hasData;
    private volatile boolean hasSecondary;
    private Projection surface;
    private final MapCanvas host;
    /**
     * The needle's rotation, passed negated to Transform2D.rotate on the next paint; setOffset
     * does not request a repaint.
     */
    private long offset;

    public PointerOverlay(MapCanvas host)
    {
        this.host = host;
        scratchPoint = new FixedPoint();
        primaryRange = new GeoCoordinate();
        secondaryRange = new GeoCoordinate();
    }

    void paintContent(Graphics graphics)
    {
        if (!(hasData && surface != null))
            return;

        Transform2D transform = host.getViewport();

        int x, y;
        // Without a viewport, both coordinates are set to Integer.MAX_VALUE.
        if (transform == null)
        {
            x = 0x7fffffff;
            y = 0x7fffffff;
        }
        else
        {
            transform.transformVector(primaryRange, scratchPoint);
            // Read now, because the secondary transform below overwrites scratchPoint.
            x = scratchPoint.getIntX();
            y = scratchPoint.getIntY();
        }

        if (hasSecondary)
        {
            int x2, y2;
            if (transform == null)
            {
                x2 = 0x7fffffff;
                y2 = 0x7fffffff;
            }
            else
            {
                transform.transformVector(secondaryRange, scratchPoint);
                x2 = scratchPoint.getIntX();
                y2 = scratchPoint.getIntY();
            }

            // The line width is 2 scaled by the projection factor, so a factor of 3 gives 6.
            int d = 2;
            d *= surface.getFactor();
            LineRenderer.drawLine(graphics, surface, x, y, x2, y2, d, 0xff0000, 0xffffff, false, false, 1, false);
        }

        drawPointer(graphics);

        // The caption image is drawn last so it stays on top of the line and the needle, centred
        // (anchor 3 = HCENTER | VCENTER, which Graphics allows for images only) on the projected
        // first position.
        graphics.drawImage(getOwnerDelegate().getImage(ImageCache.overlayCaption), surface.projectX(x, y), surface.projectY(x, y), 3);
    }

    public void setPrimaryRange(GeoCoordinate coordinate)
    {
        primaryRange.copyFrom(coordinate);
        // The volatile write comes after the copy, so a painting thread that reads hasData as true
        // also sees the copied coordinate.
        hasData = true;
        super.repaintAll();
    }

    public void setSecondaryRange(GeoCoordinate coordinate)
    {
        // Passing null hides the line; the last secondary coordinate is kept but not drawn.
        if (coordinate == null)
        {
            hasSecondary = false;
        }
        else
        {
            hasSecondary = true;
            secondaryRange.copyFrom(coordinate);
        }
        super.repaintAll();
    }

    void setSize(int w, int h)
    {
        super.setSize(w, h);
        // A new Projection is made on each resize; before the first call, surface is null and
        // setActive does nothing.
        surface = new Projection(w, h);
    }

    public void setActive(boolean f)
    {
        if (surface != null) surface.setEnabled(f);
    }

    public void setOffset(long l)
    {
        offset = l;
    }

    // Draws a needle near the bottom-right corner, rotated by the current offset
    private void drawPointer(Graphics graphics)
    {
        int pad = 10;
        int x0 = getWidth2() - pad * 2;
        // The needle centre sits 20 pixels in from the right and above the header-font band. For a
        // height of 320 and a font height of 16, y0 = 320 - 2 - 10 - 16 - 20 = 272.
        int y0 = getHeight() - 2 - pad - Fonts.HEADER_FONT.getHeight() - pad * 2;

        int markerWidth = 16;
        int markerSize = 20;
        int markerHeight = 40;

        Transform2D transform = new Transform2D();
        // The translations by -(x0, y0) and +(x0, y0) bracket the rotation so that the needle
        // turns around its own centre.
        transform.translate(-FixedMath.toFixed(x0), -FixedMath.toFixed(y0));
        transform.rotate(-offset);
        transform.translate(FixedMath.toFixed(x0), FixedMath.toFixed(y0));

        // Tip at 20 pixels above the centre, side points 8 pixels either side of it, tail 20
        // pixels below; the upper triangle is filled blue and the lower one red.
        FixedPoint[] points =
                {
                        new FixedPoint(FixedMath.toFixed(x0), FixedMath.toFixed(y0 - markerSize)),
                        new FixedPoint(FixedMath.toFixed(x0 - markerWidth / 2), FixedMath.toFixed(y0)),
                        new FixedPoint(FixedMath.toFixed(x0 + markerWidth / 2), FixedMath.toFixed(y0)),
                        new FixedPoint(FixedMath.toFixed(x0), FixedMath.toFixed(y0 + markerSize))
                };
        for (int i = 0; i < points.length; i++)
            transform.transformPoint(points[i], points[i]);

        graphics.setColor(0x0000ff);
        graphics.fillTriangle(
                points[0].getIntX(), points[0].getIntY(),
                points[1].getIntX(), points[1].getIntY(),
                points[2].getIntX(), points[2].getIntY());

        graphics.setColor(0xff0000);
        graphics.fillTriangle(
                points[1].getIntX(), points[1].getIntY(),
                points[2].getIntX(), points[2].getIntY(),
                points[3].getIntX(), points[3].getIntY());

        // The outline is white in night mode and black otherwise.
        if (host.isNightMode())
            graphics.setColor(0xffffff);
        else
            graphics.setColor(0);

        graphics.drawLine(points[0].getIntX(), points[0].getIntY(), points[1].getIntX(), points[1].getIntY());
        graphics.drawLine(points[0].getIntX(), points[0].getIntY(), points[2].getIntX(), points[2].getIntY());
        graphics.drawLine(points[1].getIntX(), points[1].getIntY(), points[3].getIntX(), points[3].getIntY());
        graphics.drawLine(points[2].getIntX(), points[2].getIntY(), points[3].getIntX(), points[3].getIntY());
    }
}
