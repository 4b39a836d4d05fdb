/*
 * Wraps a RouteCursor2 and a TimelineIndex, exposing the timeline's codes, cells, durations and
 * times, and maps the cursor position to a window of timeline rows. The constructor numbers each
 * type-23 segment and records the row holding it in indexMap. getStartIndex and getEndIndex read
 * that map to bound the window that containsCode scans. A null routeData leaves indexMap null, so
 * the window and cursor methods then need a cursor.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class RouteIndex {
	private final RouteCursor2 data;
	private final TimelineIndex routeTable;
	private final int[] indexMap;

	public RouteIndex(RouteCursor2 routeData, TimelineIndex routeTable) {
		this.routeTable = routeTable;
		this.data = routeData;
		this.indexMap = routeData != null
				? RouteIndex.createIndexMap(routeData, routeTable.cells)
				: null;
	}

	private static int[] createIndexMap(RouteCursor2 routeData, final SegmentRef[][] routeTable) {
		// Slot 0 holds row 0 and the last slot holds the final row. Type-23 segments fill the
		// slots from savedPosition + 1 onward in row order, and are numbered one lower when the
		// cursor repeats. size() must exceed savedPosition plus the number of such segments, or
		// the array write throws.
		int baseIndex = routeData.isRepeating() ? -1 : 0;
		int currentIndex = routeData.getSavedPosition() + 1;
		int[] indexMap = new int[routeData.size()];
		indexMap[0] = 0;
		for (int i = 0; i < routeTable.length; ++i) {
			final SegmentRef[] segments = routeTable[i];
			if (null != segments) {
				for (int j = 0; j < segments.length; ++j) {
					final SegmentRef segment = segments[j];
					if (segment.getType() == 23) {
						segment.setNumber(currentIndex + baseIndex);
						indexMap[currentIndex++] = i;
					}
				}
			}
		}
		indexMap[indexMap.length - 1] = routeTable.length - 1;
		return indexMap;
	}

	public BoundingBox getBounds() {
		return this.routeTable.getBuffer();
	}

	public int getRouteMode() {
		return this.routeTable.getMode();
	}

	public int getCodeCount() {
		return this.routeTable.codes.length;
	}

	public int getCode(int index) {
		return this.routeTable.codes[index];
	}

	public long getDuration(int index) {
		return this.routeTable.getDurationAt(index);
	}

	public boolean isFlagged(int index) {
		return this.routeTable.isFlagged(index);
	}

	public SegmentRef[] getCells(int index) {
		return this.routeTable.cells[index];
	}

	public int getStartCount() {
		return this.routeTable.startTimes.length;
	}

	public long getStart(int index) {
		return this.routeTable.getStart(index);
	}

	public int getEndCount() {
		return this.routeTable.endTimes.length;
	}

	public long getEnd(int index) {
		return this.routeTable.getEnd(index);
	}

	public GeoCoordinate[] getPoints() {
		boolean repeating;
		repeating = this.data.isRepeating();
		Vector points;
		points = new Vector();
		for (int i = 0, size = this.data.size(); i < size; ++i) {
			Record record = this.data.get(i);
			// While the cursor repeats, TypedRecord entries are skipped. Every kept record is cast
			// to GpsCoordinate.
			if (!repeating || !(record instanceof TypedRecord)) {
				points.addElement(record);
			}
		}
		GeoCoordinate[] result;
		int index = 0;
		result = new GeoCoordinate[points.size()];
		for (final Enumeration e = points.elements(); e.hasMoreElements(); ++index) {
			result[index] = new GeoCoordinate((GpsCoordinate) e.nextElement());
		}
		return result;
	}

	public void reset() {
		this.data.reset();
	}

	public void advance(boolean b) {
		this.data.advance(b, false);
	}

	public boolean isFinished() {
		return this.data.isAtSaved();
	}

	public int getStartIndex() {
		int currentPos = this.data.getPosition();
		int savedPos = this.data.getSavedPosition();
		// At or before the saved position the window starts at 0. One step past it, the window
		// starts at the row of the previous mapped segment; further on, it starts one row after
		// that.
		return currentPos <= savedPos
				? 0
				: this.indexMap[currentPos - 1]
				+ ((currentPos == savedPos + 1) ? 0 : 1);
	}

	public int getEndIndex() {
		int currentPos = this.data.getPosition();
		int savedPos = this.data.getSavedPosition();
		// The end is exclusive and lies one past the row mapped for the current position, so that
		// row is included.
		return currentPos <= savedPos
				? 0
				: this.indexMap[currentPos] + 1;
	}

	public boolean containsCode(int code, boolean check) {
		short[] codes = this.routeTable.codes;
		int startIndex = this.getStartIndex();
		int endIndex = this.getEndIndex();
		short code2 = (short) code;
		for (int i = startIndex; i < endIndex; ++i) {
			if (code2 == codes[i])
				return true;
		}
		// With check set, the first code just past the window also counts as a match.
		return check && endIndex < codes.length && codes[endIndex] == code2;
	}
}
