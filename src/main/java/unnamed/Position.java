package unnamed;

public class Position {
	public long x;
	public long y;
	/**
	 * -1 marks the index as not yet set.
	 */
	public int zoomIndex = -1;
	public final GeoCoordinate start;
	public final GeoCoordinate end;
	public int angleIndex = -1;
	public int speedIndex = -1;
	public GeoCoordinate anchor;

	/**
	 * Browsing: a quick pre-pass is painted first when zoomed out.
	 */
	public boolean browseMode;
	public boolean dirty;
	/**
	 * The view moves freely (not following navigation): the pre-pass draws only the route.
	 */
	public boolean freeMode;
	/**
	 * 3D perspective view.
	 */
	public boolean threeD;

	public Position() {
		start = new GeoCoordinate();
		end = new GeoCoordinate();
	}

	/**
	 * Coordinates are copied by value, but anchor is shared by reference; dirty is not copied.
	 */
	public Position(Position boundary) {
		this();
		x = boundary.x;
		y = boundary.y;
		speedIndex = boundary.speedIndex;
		angleIndex = boundary.angleIndex;
		anchor = boundary.anchor;
		browseMode = boundary.browseMode;
		zoomIndex = boundary.zoomIndex;
		start.copyFrom(boundary.start);
		end.copyFrom(boundary.end);
		freeMode = boundary.freeMode;
		threeD = boundary.threeD;
	}

	public final long getLength() {
		// Despite the name, this returns the direction result of angleBetween.
		return Transform2D.angleBetween(start, end);
	}
}
