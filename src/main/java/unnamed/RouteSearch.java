/*
 * Matches a position against the codes of a route held in a RouteIndex and reports progress to a
 * RouteListener. update scores each code in the current window with tryCandidate, which keeps the
 * lowest heading-penalised cost in the inherited best fields. processCandidate then takes one of
 * three paths: on the route, upcoming announced and displayed segments go to the listener; on the
 * first off-route call the listener is reset; on later off-route calls every code is searched for
 * the nearest point. hasTransfer, lastStopIndex and bestEdgeIndex carry over between calls, and
 * nextRequest reuses the last best edge.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class RouteSearch extends RouteNavigator {
	/**
	 * 15 * 60 in FixedMath form, subtracted from a window candidate's cost when the bonus in
	 * tryCandidate applies.
	 */
	private static final long maxSearchTime = FixedMath.toFixed(15 * 60);
	/**
	 * Once the heading deviation is too large, stopListener runs only when time reaches this
	 * value.
	 */
	private static final long maxWalkDistance = FixedMath.toFixed(20);
	private final RouteIndex routeData;
	private boolean hasTransfer, warnDangerousPlaces, useTransferBonus;
	/**
	 * lastStopIndex is -2 before any match, -1 after an off-route reset, and otherwise the code of
	 * the last on-route match.
	 */
	private int bestEdgeIndex = -1, lastStopIndex = -2, currentIndex;
	private boolean searchedInCurrent;
	private long lastCost;
	private final RouteListener listener4;
	private boolean pendingUpdate;
	Cursor cursor = new Cursor();

	public RouteSearch(
			RouteIndex routeData, 
			AppContext provider,
			RouteListener listener4) {
		super(provider);
		this.listener4 = listener4;
		this.routeData = routeData;
		this.warnDangerousPlaces = AppController.getInstance().getProfileStore().getSettings().getBoolean("user.dangerous_places_warn", true);
	}
	
	public void update(GeoCoordinate from, GeoCoordinate candidate, long time, GeoCoordinate currentStop) {
		// A zero from point is replaced by the first point of the first code's tile, and a zero
		// candidate by the first crossing found.
		if (from.longitude == 0 && from.latitude == 0)
			readFirstPoint(from);
		if (candidate.longitude == 0 && candidate.latitude == 0)
			findCrossing(from, candidate);
		long angle = Transform2D.angleBetween(from, candidate);
		int offset = this.routeData.getStartIndex();
		int endIndex = this.routeData.getEndIndex();
		int count = endIndex - offset;
		int codesAvailable = this.routeData.getCodeCount() - offset;
		if (routeData.isFinished())
			hasTransfer = true;
		currentIndex = -1;
		start(angle, from);
		// The window gains one code while hasTransfer is set and is capped by the codes left. With
		// offset 3, endIndex 6 and a transfer, up to four codes from index 3 are tried.
		for (int i = 0, length = Math.min(count + (hasTransfer ? 1 : 0), codesAvailable); i < length; ++i) {
			int index = offset + i;
			this.tryCandidate(index, this.routeData.getCode(index), false);
		}
		this.processCandidate(from, time, angle, endIndex, this.fillPosition(from, currentStop));
	}

	private void findCrossing(GeoCoordinate point, GeoCoordinate result) {
		GeoCoordinate gc2 = new GeoCoordinate();
		GeoCoordinate gc3 = new GeoCoordinate();
		for (int i = 0, count = this.routeData.getCodeCount(); i < count; ++i) {
			int code = this.routeData.getCode(i);
			this.tileLookup.loadItem(code, tileCursor);
			tileCursor.fillBounds(cursor);
			if (cursor.hasNext())
				cursor.next(gc2);
			while (cursor.hasNext()) {
				cursor.next(gc3);
				// Takes the end of the first polyline step whose bounding box contains point on
				// both axes. If none does, result is left unchanged.
				if (((gc2.longitude >= point.longitude && gc3.longitude <= point.longitude) || (gc2.longitude <= point.longitude && gc3.longitude >= point.longitude))
					&& ((gc2.latitude >= point.latitude && gc3.latitude <= point.latitude) || (gc2.latitude <= point.latitude && gc3.latitude >= point.latitude))) {
					result.copyFrom(gc3);
					return;
				}
				gc2.copyFrom(gc3);
			}
		}
	}

	private void readFirstPoint(GeoCoordinate point) {
		int code = this.routeData.getCode(0);
		this.tileLookup.loadItem(code, tileCursor);
		tileCursor.fillBounds(cursor);
		if (cursor.hasNext())
			cursor.next(point);
	}

	public void onProgress(Header header, int codeIndex) {
		this.tryCandidate(-1, codeIndex, false);
	}

	protected void nextRequest() {
		// The transfer bonus needs an on-route match and a last index. If the stored best edge
		// rechecks within nearThreshold, the base search is skipped.
		this.useTransferBonus = this.searchedInCurrent && this.lastIndex != -1;
		if (this.bestEdgeIndex < 0 || this.lastIndex < 0 || !this.tryCandidate(this.bestEdgeIndex, this.lastIndex, true))
			super.nextRequest();
	}

	private boolean tryCandidate(int edgeIndex, int codeIndex, boolean recheck) {
		this.loadTile(codeIndex);
		// An edgeIndex of -1 marks a code from onProgress. Such codes are rejected when their tile
		// is dirty and on the route. The method returns true only on a recheck whose cost is
		// within nearThreshold.
		boolean atStart = edgeIndex != -1;
		if (!atStart && this.isBlocked(codeIndex))
			return false;
		long cost = this.searchBestCost(this.target, this.pos, this.candidate, null);
		if (atStart)
			flipIfReversed(this.pos, edgeIndex);
		long angle = Math.abs(normalizeAngle(Transform2D.dot(this.pos.longitude, this.pos.latitude)));
		// On a first pass, window candidates lose maxSearchTime when the bonus flag is set or
		// before any match has happened.
		if (!recheck && atStart && (useTransferBonus || lastStopIndex == -2))
			cost -= maxSearchTime;
		// Penalize the cost by the heading deviation
		if (angle != 0 && cost != Long.MAX_VALUE) {
			// Window candidates are penalised by angle / 3294198. Others fold the angle about
			// 1647099, so an angle and 3294198 minus it cost the same. The penalty times 30,
			// squared, is then added.
			long penalty;
			if (atStart)
				penalty = FixedMath.divide(angle, 3294198L);
			else
				penalty = FixedMath.divide(angle > 1647099L ? 3294198L - angle : angle, 1647099L);
			cost += FixedMath.square(penalty * 30);
		}
		// Using <= lets a later candidate with equal cost replace the current best.
		if (cost <= this.bestCost) {
			this.bestCost = cost;
			this.best.copyFrom(this.candidate);
			this.index = codeIndex;
			this.currentIndex = edgeIndex;
			this.lastCost = angle;
		}
		return recheck && cost <= RouteNavigator.nearThreshold;
	}

	/** Whether the loaded tile, whose code is given, is dirty and in the route. */
	private boolean isBlocked(int code) {
		return tileCursor.isDirty() && this.routeData.containsCode(code, this.hasTransfer);
	}

	private void processCandidate(GeoCoordinate from, long time, long angle, int endIndex, boolean positioned) {
		this.tileLookup.loadItem(this.index, tileCursor);
		// The position counts as on the route when the best code's tile is dirty and inside the
		// window. A true positioned result still forces the off-route branch.
		this.searchedInCurrent = isBlocked(this.index);
		this.bestEdgeIndex = this.currentIndex;
		if (!positioned && this.searchedInCurrent) {
			if (this.lastStopIndex != this.index) {
				this.lastStopIndex = this.index;
			}
			// Reaching the window's end edge moves the route cursor on and clears hasTransfer.
			if (this.currentIndex == endIndex) {
				this.routeData.advance(false);
				this.hasTransfer = false;
			}
			// Above this deviation no segments are dispatched.
			if (this.lastCost > 2745165L) {
				if (time >= maxWalkDistance)
					this.stopListener();
			} else {
				long start = this.computeSeriesCost(from, this.routeData.isFlagged(this.currentIndex));
				this.dispatchSegment(time, this.currentIndex, start);
				this.fillSegments(time, this.currentIndex, start);
			}
		} else {
			// The first off-route call only resets the listener; later ones run the full search.
			if (lastStopIndex != -1) {
				lastStopIndex = -1;
				resetListener();
			} else {
				searchAllSegments(from, angle, time);
			}
		}
	}

	private void fillSegments(long time, int edgeIndex, long distance) {
		// Builds parallel cell and cost lists for the next displayed row and the row after it.
		// Only the first displayed cell of each row carries a cost, and the rest get 0. The
		// distance gains the next start time when the displayed row is not edgeIndex.
		int segmentIndex = nextSegmentIndex(edgeIndex);
		if (segmentIndex != edgeIndex && edgeIndex + 1 < this.routeData.getStartCount())
			distance += routeData.getStart(edgeIndex + 1);
		Vector cells = new Vector();
		Vector costs = new Vector();
		addSegmentsAt(distance, segmentIndex, cells, costs);
		// endDistance adds the duration of the row after the displayed one.
		long endDistance = distance + this.routeData.getDuration(segmentIndex + 1);
		addNextSegments(segmentIndex, cells, costs);
		SegmentRef[] array;
		array = new SegmentRef[cells.size()];
		cells.copyInto(array);
		int i = 0;
		long[] costArray = new long[costs.size()];
		for (final Enumeration e = costs.elements(); e.hasMoreElements(); ++i) costArray[i] = (Long) e.nextElement();
		this.tileLookup.loadItem(lastIndex, tileCursor);
		dispatchSegments(array, costArray, time, endDistance, tileCursor.isFlagged());
	}

	private void addNextSegments(int index, Vector cells, Vector costs) {
		int segmentIndex = nextSegmentIndex(index + 1);
		if (index + 1 < this.routeData.getCodeCount()) {
			long e = this.routeData.getStart(index + 1);
			final SegmentRef[] events = this.routeData.getCells(segmentIndex);
			if (events == null) {
				cells.addElement(null);
				costs.addElement(new Long(e));
			} else {
				int i2 = 0;
				for (int i3 = 0; i3 < events.length; ++i3) {
					if (events[i3].isDisplayed()) {
						cells.addElement(events[i3]);
						costs.addElement(new Long((i2 == 0) ? e : 0));
						++i2;
					}
				}
			}
		}
	}

	private void addSegmentsAt(long distance, int index, Vector cells, Vector costs) {
		// A type-23 cell whose distance is below 52428 sets hasTransfer, which widens the next
		// window. An empty list gets one null cell, so costs[0] exists for dispatchSegments.
		SegmentRef[] segments = this.routeData.getCells(index);
		if (segments != null) {
			int i2 = 0;
			for (int i = 0; i < segments.length; ++i) {
				SegmentRef segment;
				if ((segment = segments[i]).isDisplayed()) {
					cells.addElement(segment);
					costs.addElement(new Long((i2 == 0) ? distance : 0));
					if (segment.getType() == 23 && distance < 52428L)
						this.hasTransfer = true;
					++i2;
				}
			}
		}
		if (cells.isEmpty()) {
			cells.addElement(null);
			costs.addElement(new Long(distance));
		}
	}

	private void dispatchSegment(long time, int edgeIndex, long distance) {
		// With no announced row ahead, the listener is started. A later row is announced at the
		// distance plus the next end time; the current row uses each event's own announce
		// distance.
		int stopIndex = nextStopIndex(edgeIndex);
		if (stopIndex != -1) {
			SegmentRef[] segments = this.routeData.getCells(stopIndex);
			if (stopIndex != edgeIndex && edgeIndex + 1 < this.routeData.getEndCount())
				notifyFirstStop(segments, time, distance + this.routeData.getEnd(edgeIndex + 1));
			else
				notifyLastStop(segments, time, distance);
		} else if (this.listener4 != null)
			this.listener4.start();
	}

	private void flipIfReversed(GeoCoordinate point, int index) {
		if (!this.routeData.isFlagged(index)) {
			point.longitude *= -1;
			point.latitude *= -1;
		}
	}

	private int nextSegmentIndex(int start) {
		int codeCount = this.routeData.getCodeCount();
		for (int i = start; i < codeCount; ++i) {
			final SegmentRef[] segments;
			if ((segments = this.routeData.getCells(i)) != null) {
				for (int i2 = 0; i2 < segments.length; ++i2) {
					if (segments[i2].isDisplayed())
						return i;
				}
			}
		}
		// Falls back to the last code index when no displayed cell remains.
		return codeCount - 1;
	}

	private int nextStopIndex(int start) {
		for (int codeCount = this.routeData.getCodeCount(), i = start; i < codeCount; ++i) {
			final SegmentRef[] segments;
			if ((segments = this.routeData.getCells(i)) != null) {
				for (int i2 = 0; i2 < segments.length; ++i2) {
					if (segments[i2].isAnnounced())
						return i;
				}
			}
		}
		return -1;
	}

	private void notifySegment(SegmentRef event, long distance, long time) {
		// Type-25 segments are passed on only when the user.dangerous_places_warn setting, which
		// defaults to true, is on.
		if (warnDangerousPlaces || event.getType() != 25)
			listener4.onSegment(distance, time, event);
	}

	private void notifyFirstStop(SegmentRef[] events, long time, long distance) {
		int i;
		for (i = 0; i < events.length; ++i) {
			// The distance is the same for every event, so only the first announced event can be
			// sent; a negative distance starts the listener instead.
			if (events[i].isAnnounced() && distance >= 0) {
				notifySegment(events[i], distance, time);
				break;
			}
		}
		if (i >= events.length)
			listener4.start();
	}

	private void notifyLastStop(SegmentRef[] events, long time, long distance) {
		int i;
		for (i = 0; i < events.length; ++i) {
			final SegmentRef event = events[i];
			if (event.isAnnounced()) {
				final long remaining;
				// Sends the first announced event whose announce distance has been reached. If no
				// event qualifies, the listener is started.
				if ((remaining = distance - event.getAnnounceDistance()) >= 0) {
					notifySegment(event, remaining, time);
					break;
				}
			}
		}
		if (i >= events.length)
			listener4.start();
	}

	private void dispatchSegments(SegmentRef[] cells, long[] costs, long time, long endDistance, boolean sortFlag) {
 		// last is true when the first cost times 1000, minus FormatUtil.scaleByRate(3, time), is
 		// below 1050.
 		final boolean last = FixedMath.toInt(costs[0] * 1000) - FormatUtil.scaleByRate(3, time) < 1050L;
		listener4.dispatch(cells, costs, time, endDistance, last, sortFlag, pendingUpdate);
		// The update flag set by updateLabel is passed on once and then cleared.
		pendingUpdate = false;
	}

	private void searchAllSegments(GeoCoordinate from, long angle, long time) {
		final GeoCoordinate nearestPoint = new GeoCoordinate();
		final GeoCoordinate direction = new GeoCoordinate();
		final GeoCoordinate foundDirection = new GeoCoordinate();
		final GeoCoordinate foundPoint = new GeoCoordinate();
		long minCost;
		minCost = Long.MAX_VALUE;
		// Keeps the lowest-cost point across all codes, flipping its direction for unflagged rows.
		// The reported heading uses the negated direction, and onRoute is skipped when no code
		// gives a finite cost.
		for (int i = 0, count = this.routeData.getCodeCount(); i < count; ++i) {
			this.loadTile(this.routeData.getCode(i));
			final long cost = this.searchBestCost(from, foundDirection, null, foundPoint);
			if (cost < minCost) {
				minCost = cost;
				nearestPoint.copyFrom(foundPoint);
				direction.copyFrom(foundDirection);
				flipIfReversed(direction, i);
			}
		}
		final long angle2 = normalizeAngle(Transform2D.dot(-direction.longitude, -direction.latitude));
		final long angle3;
		angle3 = normalizeAngle(Transform2D.angleBetween(from, nearestPoint));
		if (minCost != Long.MAX_VALUE)
			this.listener4.onRoute(from, nearestPoint, angle2, angle3, time);
	}
	
	private void resetListener() {
		listener4.reset();
	}

	private void stopListener() {
		listener4.stop();
	}

	// Projects the coordinate onto the nearest segment of the tile's polyline
	// and sums the distance from there to one end of the polyline.
	private long computeSeriesCost(GeoCoordinate coordinate, boolean forward) {
		final long latitude = coordinate.latitude;
		final long longitude;
		longitude = coordinate.longitude;
		// Offsets from the coordinate are scaled per axis, and the longitude scale depends on the
		// latitude through computeSeries.
		long latScale = GeoMath.computeSeries(latitude);
		final long lonScale = 1000 * latScale;
		latScale = 1000;
		latScale *= GeoMath.scaleFactor;
		tileCursor.fillBounds(this.cursor);
		GeoCoordinate previous = new GeoCoordinate();
		GeoCoordinate current = new GeoCoordinate();
		GeoCoordinate projected = new GeoCoordinate();
		GeoCoordinate nearest = new GeoCoordinate();
		final GeoCoordinate[] array = new GeoCoordinate[tileCursor.getEndPos()];
		int bestIndex, index;
		long bestDistance, value, first;
		for (bestDistance = Long.MAX_VALUE, bestIndex = -1, index = 0, first = 1; this.cursor.hasNext();) {
			this.cursor.next(current);
			array[index] = new GeoCoordinate(current);
			current.latitude = FixedMath.multiply(current.latitude - latitude, latScale);
			current.longitude = FixedMath.multiply(current.longitude - longitude, lonScale);
			if (first != 0) {
				first = 0;
			} else {
				// Projects the origin, which is the coordinate itself, onto the step from previous
				// to current. Using <= keeps the later step on ties.
				PositionMover.moveToward(projected, 0L, 0L, previous.longitude, previous.latitude, current.longitude, current.latitude);
				if ((value = FixedMath.square(projected.longitude) + FixedMath.square(projected.latitude)) <= bestDistance) {
					bestDistance = value;
					nearest.copyFrom(projected);
					bestIndex = index;
				}
			}
			previous.copyFrom(current);
			++index;
		}
		// Converts the nearest projected point back to unscaled coordinates, to serve as the first
		// point of the sum.
		previous.longitude = FixedMath.divide(nearest.longitude, lonScale) + longitude;
		previous.latitude = FixedMath.divide(nearest.latitude, latScale) + latitude;
		int i = bestIndex;
		long total = 0;
		// Sums distances from the projected point along the polyline. With four points and a best
		// step from 1 to 2, forward adds proj to p2 and p2 to p3, while backward adds proj to p1
		// and p1 to p0.
		while (true) {
			if (forward) {
				if (i >= array.length)
					break;
			} else if (i <= 0)
				break;
			if (forward) {
				value = i;
				++i;
			} else
				value = --i;
			current.copyFrom(array[(int) value]);
			total += GeoMath.distanceBetween(previous, current);
			previous.copyFrom(current);
		}
		return total;
	}
	
	public void updateLabel() {
		pendingUpdate = true;
	}
}
