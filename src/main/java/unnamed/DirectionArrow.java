package unnamed;

import javax.microedition.lcdui.Graphics;

/** Arrow drawn at a target coordinate, turned towards it from an origin point.*/
public class DirectionArrow extends ViewComponent
{
	/** Input: target point in world-coordinate. */
	private GeoCoordinate target;
	/** The MapCanvas in which we are placed */
	private final MapCanvas game;
	/** Vertices of arrow triangle */
	private final FixedPoint[] triangleVertices = new FixedPoint[3];
	/** Output: position of target in screen-coordinate */
	private final FixedPoint position = new FixedPoint();
	/** Transformation that rotates target location by the heading;
	 *  used to compute positions of {@link #triangleVertices}. */
	private final Transform2D transform = new Transform2D();
	/**	Rotation in fixed-point format. */
	private int heading;
	/** Position the arrow should originate from.
	 * @see #setOrigin(int, int)
	 * */
	private int offsetX;
	/** Y-component of {@link #offsetX} */
	private int offsetY;

	public DirectionArrow(MapCanvas _game)
	{
		this.game = _game;
		this.setVisible(false);
		for (int i = 0; i < triangleVertices.length; i++)
		{
			triangleVertices[i] = new FixedPoint();
		}
	}

	public void rotateLeft()
	{
		// One rotation step is 823549 fixed-point units, the same step snapHeading and
		// getNeighborTile divide by.
		heading -= 823549;
		repaintAll();
	}

	public void rotateRight()
	{
		heading += 823549;
		repaintAll();
	}

	/** Update the origin of the arrow */
	public void setOrigin(int xnew, int ynew)
	{
		offsetX = xnew;
		offsetY = ynew;
		FixedPoint pos = new FixedPoint();
		game.getViewport().transformVector(target, pos);
		// Heading is the negated angle from the origin to the target's screen position, so the
		// arrow points away from the origin.
		heading = -FixedMath.compareRatio(FixedMath.toFixed(pos.getIntY() - offsetY), FixedMath.toFixed(pos.getIntX() - offsetX));
		heading = snapHeading(heading);
		repaintAll();
	}

	public void moveOrigin(int xoff, int yoff)
	{
		offsetY -= yoff;
		offsetX -= xoff;
		// Recompute heading
		FixedPoint pos = new FixedPoint();
		game.getViewport().transformVector(target, pos);
		heading = -FixedMath.compareRatio(FixedMath.toFixed(pos.getIntY() - offsetY), FixedMath.toFixed(pos.getIntX() - offsetX));
		heading = snapHeading(heading);
		repaintAll();
	}
	
	/**
	 * Rounds the heading to the nearest of 8 steps by adding or subtracting 205887 before
	 * truncating, then wraps negative results into 0 to 7 and offsets the target by one unit of
	 * 1048576 in that direction.
	 */
	public GeoCoordinate getNeighborTile()
	{
		long direction =
			heading < 0 ?
			(heading - 205887) / 823549 :
			(heading + 205887) / 823549;
			
		switch ((int)(direction % 8 < 0 ? direction % 8 + 8 : direction % 8))
		{
			case 0:
				return new GeoCoordinate(target.longitude, target.latitude - 1048576L);
			case 1:
				return new GeoCoordinate(target.longitude - 1048576L, target.latitude - 1048576L);
			case 2:
				return new GeoCoordinate(target.longitude - 1048576L, target.latitude);
			case 3:
				return new GeoCoordinate(target.longitude - 1048576L, target.latitude + 1048576L);
			case 4:
				return new GeoCoordinate(target.longitude, target.latitude + 1048576L);
			case 5:
				return new GeoCoordinate(target.longitude + 1048576L, target.latitude + 1048576L);
			case 6:
				return new GeoCoordinate(target.longitude + 1048576L, target.latitude);
			case 7:
				return new GeoCoordinate(target.longitude + 1048576L, target.latitude - 1048576L);
			default:
				return new GeoCoordinate(target.longitude, target.latitude);
		}
	}

	/** Snap given heading to a multiple of the rotation step */
	private int snapHeading(int h)
	{
		final int step = 823549;
		// Subtracting 205887 before the truncating division shifts where the snap boundaries fall;
		// integer division truncates towards zero, so negative headings snap upward.
		return (h - 205887) / step * step;
	}

	void paintContent(Graphics g)
	{
		// Compute position of target in screen-coordinate
		game.getViewport().transformVector(target, position);

		// Compute initial triangle for drawing direction arrow (to be rotated by heading)
		triangleVertices[0].xFixed = FixedMath.toFixed(position.getIntX());
		// The tip sits 36 pixels above the target and the 10-pixel-wide base sits 10 pixels above
		// it, so the arrow does not cover the target point.
		triangleVertices[0].yFixed = FixedMath.toFixed(position.getIntY() - 26 - 10);
		triangleVertices[1].xFixed = FixedMath.toFixed(position.getIntX() - 5);
		triangleVertices[1].yFixed = FixedMath.toFixed((position.getIntY() - 10));
		triangleVertices[2].xFixed = FixedMath.toFixed(position.getIntX() + 5);
		triangleVertices[2].yFixed = FixedMath.toFixed((position.getIntY() - 10));

		// Transformation that rotates triangleVertices around the target position
		transform.reset();
		// Translate, rotate, translate back: this rotates the triangle about the target instead of
		// about the screen origin.
		transform.translate(-position.xFixed, -position.yFixed);
		transform.rotate(heading);
		transform.translate(position.xFixed, position.yFixed);

		// Transform points of triangle
		for (int i = 0; i < triangleVertices.length; i++)
		{
			transform.transformPoint(triangleVertices[i], triangleVertices[i]);
		}

		// Draw arrow
		g.setColor(0x71d500);
		g.fillTriangle(triangleVertices[0].getIntX(), triangleVertices[0].getIntY(),
		               triangleVertices[1].getIntX(), triangleVertices[1].getIntY(),
		               triangleVertices[2].getIntX(), triangleVertices[2].getIntY());
		// The outline contrasts with the map background; at night it is drawn in white.
		if (game.isNightMode())
		{
			g.setColor(0xffffff);
		}
		else
		{
			g.setColor(0);
		}
		g.drawLine(triangleVertices[0].getIntX(), triangleVertices[0].getIntY(),
		           triangleVertices[1].getIntX(), triangleVertices[1].getIntY());
		g.drawLine(triangleVertices[0].getIntX(), triangleVertices[0].getIntY(),
		           triangleVertices[2].getIntX(), triangleVertices[2].getIntY());
	}

	public void setTarget(GeoCoordinate target)
	{
		this.target = target;
	}

	public GeoCoordinate getTarget()
	{
		return target;
	}
}
