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

	public boolean flagged;
	public boolean dirty;
	public boolean complete;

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
		flagged = boundary.flagged;
		zoomIndex = boundary.zoomIndex;
		start.copyFrom(boundary.start);
		end.copyFrom(boundary.end);
		complete = boundary.complete;
	}

	public final long getLength() {
		// Despite the name, this returns the direction result of angleBetween.
		return Transform2D.angleBetween(start, end);
	}
}
