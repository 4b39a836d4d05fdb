/*
 * Renders a map view into a MIDP Graphics. setView builds the geographic-to-map transform, the
 * view bounds and the zoom-dependent style. paint then fills the background and, for each tile,
 * collects the visible line segments, sorts them, and draws them in an outline pass followed by a
 * line pass, queuing street name and road number labels along the way. After the lines it draws
 * overlay lines, POIs, place markers, alerts, route points and the queued labels; every label
 * competes for screen room through one occupancy grid. setScreenSize must run before setView or
 * paint, because it creates the viewport projection those methods use.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-view state set by setView and per-frame state set by paint live in the fields below; the
 * static methods at the end give same-package code access to private members.
 */
public class MapRenderer {
	/**
	 * Maps geographic coordinates to map coordinates for the current view.
	 */
	private final Transform2D transform = new Transform2D();

	/**
	 * Geographic area covered by the current view.
	 */
	private final BoundingBox viewBounds = new BoundingBox();

	/**
	 * Start of the line piece being drawn.
	 */
	private final FixedPoint anchorPoint = new FixedPoint();

	/**
	 * Shared scratch point. In drawPolyline it holds the last accepted point, which is the end of
	 * the piece being drawn; elsewhere it receives transformed marker, POI and alert positions.
	 */
	private final FixedPoint tempPoint = new FixedPoint();

	/**
	 * Newest point read from the segment, in map coordinates.
	 */
	private final FixedPoint pathPoint = new FixedPoint();

	/**
	 * Scratch point filled by the point iterator.
	 */
	private final GeoCoordinate iteratorPoint = new GeoCoordinate();

	/**
	 * Style for the current zoom level.
	 */
	private TableStyle style;

	/**
	 * Sort priority per segment subtype, taken from the style's keyTable; compareSegments indexes
	 * it with getSubtype.
	 */
	private short[] priorities;

	/**
	 * Square of the style width, set by setView; drawPolyline multiplies it by the viewport factor
	 * squared before passing it to LineRenderer.
	 */
	private int labelSpacing;

	/**
	 * Street name labels collected while drawing.
	 */
	private final SlotTable nameLabels = new SlotTable(20);

	/**
	 * Road number labels collected while drawing.
	 */
	private final SlotTable numberLabels = new SlotTable(20);

	/**
	 * Screen areas already taken by labels.
	 */
	private final OccupancyGrid labelSpace = new OccupancyGrid();

	/**
	 * Recomputed by every paint: true only while zoom is at most NAME_ZOOM_LIMIT.
	 */
	private boolean showNames = true;

	/**
	 * Set by paint when zoom is at least 1048576.
	 */
	private boolean showPlaceMarkers;

	/**
	 * Last zoom given to setView. Scales are divided by it and the view radius is multiplied by
	 * it, so a larger value shows a wider area.
	 */
	private long zoom;

	/**
	 * With the next two fields, -1 means nothing is selected; a segment is highlighted only when
	 * its tile id also equals selectedTileId.
	 */
	private int selectedNameId = -1;

	private int selectedNumberId = -1;

	private int selectedTileId = -1;

	/**
	 * Set by paint when a route snapshot exists and zoom is above NUMBER_ZOOM_LIMIT.
	 */
	private boolean routeVisible;

	/**
	 * Reset by paint once tiles are found and set whenever something is drawn. Being volatile, a
	 * read through hasPainted on another thread sees the latest write.
	 */
	private volatile boolean painted;

	/**
	 * Switches colors in the background fill, lines, labels, alerts and route markers.
	 */
	private boolean nightMode;

	private boolean showPoiNames;

	/**
	 * Icons looked up by POI data in drawPoi.
	 */
	private final ImageCache2 poiIcons;

	/**
	 * POIs whose names match one of these are drawn first.
	 */
	private PhoneticEncoder[] poiFilters;

	/**
	 * Names of the POI categories that are shown.
	 */
	private final Hashtable visibleCategories;

	/** POIs matching a filter. */
	private final Vector priorityPois;

	/** Other POIs that do not overlap an already chosen one. */
	private final Vector otherPois;

	/**
	 * POIs placed on screen.
	 */
	private final Vector placedPois;

	/**
	 * The max number of POIs that will be drawn on screen.
	 */
	private int maxPois;

	/**
	 * Setting from 0 to 4 that updatePoiVisibility maps to a zoom limit.
	 */
	private int poiVisibilityLevel;

	/**
	 * Result of updatePoiVisibility; gates POI and alert drawing in paint.
	 */
	private boolean showPois;

	/**
	 * The source of map data.
	 */
	private final DataSource mapSource;

	/**
	 * Null until setScreenSize. It projects map coordinates to the screen and supplies width,
	 * height and the scale factor.
	 */
	private Projection viewport;

	/**
	 * Scratch output for drawTileMarker.
	 */
	private final FixedPoint markerPoint;

	/**
	 * Emptied at the start of each paint.
	 */
	private Hashtable labelCache;

	/**
	 * Six-int scratch buffer passed to every LineRenderer.drawSegment call.
	 */
	private final int[] drawBuffer;

	/**
	 * Zoom thresholds from the shared key map table. Index 7 is read below, so the table needs at
	 * least eight entries.
	 */
	private final long[] zoomLevels = AbstractKeyMap.TABLE.thresholds;

	/**
	 * One cursor shared by all segment draws; drawSegment refills it through segment.fillBounds
	 * before each use.
	 */
	private final Cursor pointIterator;
	/**
	 * Receives each segment's position through copyPosition in drawSegment.
	 */
	private BoundingBox segmentBounds = new BoundingBox();

	/**
	 * Order in which line styles are tried when looking for a default style.
	 */
	private static final int[] DRAW_ORDER = new int[]{4, 5, 0, 1, 2, 3};

	/**
	 * Zoom above which the overlay lines are drawn.
	 */
	private static final long ROUTE_ZOOM_LIMIT = FixedMath.toFixed(10L);

	/**
	 * Zoom above which street names are not drawn.
	 */
	private static final long NAME_ZOOM_LIMIT = FixedMath.toFixed(10L);

	/**
	 * Used by paint to decide routeVisible.
	 */
	private static final long NUMBER_ZOOM_LIMIT = FixedMath.toFixed(10L);

	/**
	 * Field initializers run top to bottom, so zoomLevels is already set here. Below this zoom,
	 * isFarEnough keeps every point and LineRenderer gets 2 instead of Integer.MAX_VALUE.
	 */
	private final long minDetailedZoom = zoomLevels[7];

	/**
	 * Per-zoom-level point spacing limits filled by updateThresholds; the next array is its
	 * longitude counterpart.
	 */
	private final long[] latitudeThresholds = new long[zoomLevels.length];

	private final long[] longitudeThresholds = new long[zoomLevels.length];

	/**
	 * Scratch object for the POI being processed.
	 */
	final ProfileData poiInfo = new ProfileData();

	/**
	 * Scratch geographic position of the POI being projected.
	 */
	final GeoCoordinate poiPoint = new GeoCoordinate();

	/**
	 * POIs chosen in the current paint, each stored as both key and value; containsKey depends on
	 * RouteKey equality.
	 */
	final Hashtable placedPoiTable = new Hashtable();

	/**
	 * Marker drawn at each route point.
	 */
	private static final ShapeRenderer ROUTE_POINT_MARKER = new ShapeRenderer(15, 15, ShapeRenderer.presetArrows, 7, 32768);

	/**
	 * @param source the source of map data
	 */
	public MapRenderer(DataSource source) {
		poiIcons = new ImageCache2();
		priorityPois = new Vector();
		otherPois = new Vector();
		placedPois = new Vector();
		labelCache = new Hashtable();
		visibleCategories = new Hashtable();
		markerPoint = new FixedPoint();
		this.mapSource = source;
		this.drawBuffer = new int[6];
		// Must come after visibleCategories is created, since reloadSettings clears and refills
		// it.
		reloadSettings();
		this.pointIterator = new Cursor();
	}

	/**
	 * Rereads POI options from the profile store: name display, phonetic filters, visible
	 * categories, the maximum count and the visibility level. It can be called again at any time
	 * to apply changed settings.
	 */
	public void reloadSettings() {
		ServiceHub configuration = AppController.getInstance().getProfileStore();
		PreferenceRegistry settings = configuration.getSettings();
		this.showPoiNames = settings.getBoolean("settings.showing.poi.names", true);
		String[] poiNames = configuration.getProfileStore().getFilters();
		// The filter array is rebuilt on each call, one encoder per stored filter string.
		this.poiFilters = new PhoneticEncoder[poiNames.length];
		for (int i = 0; i < this.poiFilters.length; i++) {
			this.poiFilters[i] = new PhoneticEncoder(poiNames[i]);
		}
		PoicBlock[] categories = configuration.getStatsStore().getGroups();
		// Cleared first so that categories removed from the store stop being shown.
		this.visibleCategories.clear();
		for (int i2 = 0; i2 < categories.length; i2++) {
			String name = categories[i2].getName();
			// The name is stored as the value too, because collectPois tests membership with
			// Hashtable.contains, which searches values.
			this.visibleCategories.put(name, name);
		}
		// Long settings are cast to int; the defaults are 25 POIs and level 3.
		this.maxPois = (int) settings.getLong("settings.showing.poi.numbers", 25L);
		this.poiVisibilityLevel = (int) settings.getLong("settings.showing.poi.visibilityLevel", 3L);
	}

	public boolean hasPainted() {
		return this.painted;
	}

	public void setNightMode(boolean night) {
		this.nightMode = night;
	}

	/**
	 * Decides from the zoom and the visibility level setting whether POIs are shown.
	 */
	private void updatePoiVisibility(long zoom) {
		long limit;
		// Levels 0 to 3 show POIs up to a fixed-point zoom of 5, 10, 50 or 100, and level 4 shows
		// them at every zoom. Any other level leaves the limit at 0. For example, level 2 at
		// toFixed(30) gives 30 ≤ 50, so POIs are shown.
		switch (this.poiVisibilityLevel) {
			case 0:
				limit = FixedMath.toFixed(5L);
				break;
			case 1:
				limit = FixedMath.toFixed(10L);
				break;
			case 2:
				limit = FixedMath.toFixed(50L);
				break;
			case 3:
				limit = FixedMath.toFixed(100L);
				break;
			case 4:
				this.showPois = true;
				return;
			default:
				limit = 0L;
				break;
		}
		this.showPois = zoom <= limit;
	}

	public void setSelectedNameId(int id) {
		this.selectedNameId = id;
	}

	public void setSelectedTile(int id) {
		this.selectedTileId = id;
	}

	public void setSelectedNumberId(int id) {
		this.selectedNumberId = id;
	}

	/**
	 * Needs setScreenSize first. It sets perspective on the projection, derives scales and the
	 * view radius from the screen size and zoom, and rebuilds the transform so that center lands
	 * at horizontal mid-screen and at the given vertical offset.
	 */
	public void setView(GeoCoordinate center, long zoom, long verticalOffset, long rotation, boolean perspective) {
		this.viewport.setEnabled(perspective);
		int scale = this.viewport.getFactor();
		// Screen size in scaled pixels, using the projection's factor.
		int width = scale * this.viewport.getWidth();
		int height = scale * this.viewport.getHeight();
		// The horizontal scale uses a latitude-dependent factor from GeoMath.computeSeries and the
		// vertical scale a constant factor; both are divided by zoom, so doubling zoom halves the
		// scale.
		long horizontalScale = FixedMath.divide(height * GeoMath.computeSeries(center.latitude), zoom);
		long verticalScale = FixedMath.divide(height * GeoMath.scaleFactor, zoom);
		long halfWidth = FixedMath.toFixed(width) / 2L;
		// Vertical screen position of the center point, relative to the scaled height.
		long offset = height * verticalOffset;
		// Distance from the center to the far corner, sqrt(halfWidth² + offset²), converted back
		// to geographic units by multiplying by zoom/height.
		long radius = FixedMath.multiply(zoom, FixedMath.sqrt(FixedMath.multiply(halfWidth, halfWidth) + FixedMath.multiply(offset, offset)) / height);
		this.viewBounds.expandBy(center, radius);
		// The order matters: move center to the origin, scale, rotate around it, negate, then
		// shift to the screen anchor. Rotating after the final shift would turn the map about a
		// different point.
		this.transform.reset();
		this.transform.translate(-center.longitude, -center.latitude);
		this.transform.scale(horizontalScale, verticalScale);
		this.transform.rotate(rotation);
		this.transform.negate();
		this.transform.translate(halfWidth, offset);
		this.zoom = zoom;
		updatePoiVisibility(zoom);
		// The style follows the zoom, and sort priorities and label spacing are derived from it.
		this.style = AbstractKeyMap.TABLE.lookup(zoom);
		this.priorities = this.style.keyTable;
		this.labelSpacing = this.style.width * this.style.width;
	}

	public Transform2D getTransform() {
		// Returns a new Transform2D built from the current one, not the field itself.
		return new Transform2D(this.transform);
	}

	/**
	 * Draws one frame inside the Graphics clip. Each tile's segments go in sorted order, outlines
	 * before lines; overlays and markers follow, then number labels and name labels. Every label
	 * goes through the occupancy grid, which is reset here.
	 */
	public void paint(Graphics graphics, byte detail, int width, int height) {
		this.labelCache.clear();
		graphics.setColor(this.nightMode ? this.style.y : this.style.x);
		graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
		// stop is paired with release in the finally block, so the data source is released on the
		// early return as well.
		this.mapSource.stop();
		try {
			RouteIndex route = this.mapSource.getSnapshot();
			this.routeVisible = route != null && this.zoom > NUMBER_ZOOM_LIMIT;
			this.showNames = this.zoom <= NAME_ZOOM_LIMIT;
			this.showPlaceMarkers = this.zoom >= 1048576L;
			// With no tiles, a message box is drawn instead and painted keeps its previous value.
			GameState[] tiles = this.mapSource.findItems(null);
			if (tiles.length == 0) {
				GraphicsUtils.drawMessageBox(graphics, 333, width, height);
				return;
			}
			// The label grid is resized to the viewport and both label collectors emptied, so
			// labels from earlier frames cannot block this one.
			this.labelSpace.resize(this.viewport.getWidth(), this.viewport.getHeight());
			this.nameLabels.clear();
			this.numberLabels.clear();
			this.painted = false;
			ChunkedIntList order = new ChunkedIntList();
			ProfileEntry firstStyle = null;
			int i3 = 0;
			// Picks the first non-null style row in DRAW_ORDER as the fallback for segment
			// subtypes that have no style of their own.
			while (true) {
				if (i3 >= DRAW_ORDER.length) {
					break;
				} else if (this.style.rows[DRAW_ORDER[i3]] != null) {
					firstStyle = this.style.rows[DRAW_ORDER[i3]];
					break;
				} else {
					i3++;
				}
			}
			ProfileEntry defaultStyle = firstStyle;
			int i4 = 0;
			while (true) {
				if (i4 >= tiles.length) {
					break;
				}
				GameState tile = tiles[i4];
				// The tile's hash code serves as its id, compared with selectedTileId for
				// highlighting.
				int hashCode = tile.hashCode();
				AppContext data = tile.getTrackStore();
				ItemLoader segments = data.getResources();
				order.clear();
				// After the visit, order holds the indices of this tile's segments, which are then
				// sorted and loaded one by one.
				ItemVisitor collector = new ItemVisitor(this, detail, hashCode, defaultStyle, graphics, data, order);
				try {
					EventHandler index = data.getView();
					// With a view index the collector is driven by a query over viewBounds;
					// without one the tile data is visited directly.
					if (index != null) {
						index.onEvent(this.viewBounds, collector, 0);
					} else {
						data.onEvent(collector);
					}
				} catch (InterruptedWrapper e) {
					// Interruptions raised inside the visit are unwrapped here and rethrown as
					// their cause.
					e.rethrowCause();
				}
				// Two separate headers are needed for comparisons during sorting; this first one
				// is reused afterwards to load each segment for drawing.
				ParsedHeader segment = new ParsedHeader();
				sortSegments(segments, segment, new ParsedHeader(), order, 0, order.size());
				ProfileEntry[] lineStyles = this.style.rows;
				int count = order.size();
				// First pass draws the outlines, second pass the lines themselves.
				for (int i5 = 0; i5 < count; i5++) {
					int segmentIndex = order.get(i5);
					segments.loadItem(segmentIndex, segment);
					ProfileEntry lineStyle = lineStyles[segment.getSubtype()];
					if (lineStyle == null) {
						lineStyle = defaultStyle;
					}
					// Only outlined styles get a pass-1 draw, and it finishes for every segment
					// before pass 2 starts, so all of a tile's outlines lie beneath its lines.
					if (lineStyle.outlined) {
						drawSegment(1, graphics, lineStyle, this.pointIterator, segment, data, hashCode, segmentIndex);
					}
				}
				for (int i6 = 0; i6 < count; i6++) {
					int segmentIndex = order.get(i6);
					segments.loadItem(segmentIndex, segment);
					ProfileEntry lineStyle = lineStyles[segment.getSubtype()];
					if (lineStyle == null) {
						lineStyle = defaultStyle;
					}
					drawSegment(2, graphics, lineStyle, this.pointIterator, segment, data, hashCode, segmentIndex);
				}
				i4++;
			}
			if (this.zoom > ROUTE_ZOOM_LIMIT) {
				drawOverlayLines(graphics);
			}
			// Label drawing switches fonts, so the caller's font is restored after the labels.
			Font font = graphics.getFont();
			// POIs matching a filter are drawn before the others and get first claim on label
			// space.
			if (this.showPois && this.style.visible) {
				collectPois(graphics, tiles, this.transform);
				drawPois(graphics, this.transform, true);
				drawPois(graphics, this.transform, false);
			}
			if (this.showPlaceMarkers) {
				for (GameState tile : tiles) {
					drawPlaceMarkers(graphics, tile, this.transform);
				}
			}
			if (this.showPois) {
				for (GameState tile : tiles) {
					drawAlerts(graphics, tile, this.transform);
				}
			}
			if (route != null) {
				drawRoutePoints(graphics, this.viewport, route.getPoints(), this.transform, this.nightMode);
			}
			// Number labels are placed before name labels, so road numbers win wherever the two
			// overlap.
			drawNumberLabels(graphics);
			drawNameLabels(graphics);
			graphics.setFont(font);
			// Tile origin markers are drawn only when there are fewer than three tiles; with three
			// or more, the loop stops at the first active tile without drawing.
			for (GameState tile : tiles) {
				if (tile.isActive()) {
					if (tiles.length >= 3) {
						break;
					} else {
						drawTileMarker(graphics, tile);
					}
				}
			}
			// In perspective mode a horizon image is tiled across the full clip width from the
			// top-left corner.
			if (this.viewport.isEnabled()) {
				GradientPainter.tileHorizontal(graphics, 0, 0, graphics.getClipWidth(), AppController.getInstance().getScreenManager().getImage(this.nightMode ? ImageCache.HORIZON_NIGHT : ImageCache.HORIZON_DAY));
			}
		} finally {
			this.mapSource.release();
		}
	}

	/**
	 * Marks a tile's origin with a filled circle of 10 pixels. fillArc takes the top-left corner
	 * of its bounds, so the circle sits below and to the right of the point. The previous color is
	 * restored afterwards.
	 */
	private void drawTileMarker(Graphics graphics, GameState tile) {
		this.transform.transformVector(tile.getOrigin(), this.markerPoint);
		int mapX = this.markerPoint.getIntX();
		int mapY = this.markerPoint.getIntY();
		int screenX = this.viewport.projectX(mapX, mapY);
		int screenY = this.viewport.projectY(mapX, mapY);
		if (!LineRenderer.isPointClipped(graphics, screenX, screenY)) {
			int color = graphics.getColor();
			graphics.setColor(16711680);
			graphics.fillArc(screenX, screenY, 10, 10, 0, 360);
			graphics.setColor(color);
		}
	}

	/**
	 * Draws each overlay line as consecutive point pairs, skipping pairs whose segment misses
	 * viewBounds. A line with fewer than two points draws nothing, because last is then 0 or less.
	 */
	private void drawOverlayLines(Graphics graphics) {
		if (this.nightMode) {
			graphics.setColor(16777215);
		} else {
			graphics.setColor(0);
		}
		CountryBorder lines = AppController.getInstance().getConnectionManager();
		GeoCoordinate from = new GeoCoordinate();
		GeoCoordinate to = new GeoCoordinate();
		FixedPoint point = new FixedPoint();
		int lineCount = lines.getLineCount();
		for (int i = 0; i < lineCount; i++) {
			int last = lines.getPointCount(i) - 1;
			for (int i2 = 0; i2 < last; i2++) {
				lines.getPoint(i, i2, from);
				lines.getPoint(i, i2 + 1, to);
				if (this.viewBounds.intersectsSegment(from, to)) {
					this.transform.transformVector(from, point);
					int fromX = point.getIntX();
					int fromY = point.getIntY();
					this.transform.transformVector(to, point);
					this.viewport.drawLine(graphics, fromX, fromY, point.getIntX(), point.getIntY());
					this.painted = true;
				}
			}
		}
	}

	private void drawPlaceMarkers(Graphics graphics, GameState tile, Transform2D mapTransform) {
		if (this.showPlaceMarkers) {
			ResourceTable markers = tile.getStopStore();
			if (markers == null) {
				return;
			}
			graphics.setFont(TableStyle.fontSmall);
			int count = markers.size();
			// An empty but non-null string gives the font height plus 1. For example, a font
			// height of 15 yields a radius of 16/4 = 4.
			int radius = labelHeight(graphics.getFont(), "", false) / 4;
			int placed = 0;
			for (int i = 0; i < count; i++) {
				mapTransform.transformVector(markers.findChild(i), this.tempPoint);
				int mapX = this.tempPoint.getIntX();
				int mapY = this.tempPoint.getIntY();
				int screenX = this.viewport.projectX(mapX, mapY);
				int screenY = this.viewport.projectY(mapX, mapY);
				if (!LineRenderer.isPointClipped(graphics, screenX, screenY)) {
					graphics.setColor(16777215);
					// The label is offset by the marker radius, and the marker is drawn only if
					// its label found room, so no marker appears without its name.
					if (placeLabel(graphics, screenX, screenY, radius, markers.getString(i), (byte) -1)) {
						int left = screenX - radius;
						int top = screenY - radius;
						graphics.setColor(16776960);
						graphics.fillArc(left, top, 2 * radius, 2 * radius, 0, 360);
						graphics.setColor(16711680);
						graphics.drawArc(left, top, 2 * radius, 2 * radius, 0, 360);
						placed++;
						this.painted = true;
					}
				}
			}
		}
	}

	/**
	 * Name labels use the small font and outlined style -2. placeLabel itself rejects positions
	 * too close to the screen edges.
	 */
	private void drawNameLabels(Graphics graphics) {
		if (this.showNames) {
			graphics.setFont(TableStyle.fontSmall);
			Enumeration keys = this.nameLabels.keyEnumeration();
			while (keys.hasMoreElements()) {
				int key = ((Integer) keys.nextElement()).intValue();
				int mapX = this.nameLabels.getFirstPos(key);
				int mapY = this.nameLabels.getSecondPos(key);
				int screenX = this.viewport.projectX(mapX, mapY);
				int screenY = this.viewport.projectY(mapX, mapY);
				this.painted |= placeLabel(graphics, screenX, screenY, 0, this.nameLabels.keyAt(key), (byte) -2);
			}
		}
	}

	/**
	 * Number labels use the large font and style 0, so they are drawn as road sign boxes and may
	 * carry a second number after '/'.
	 */
	private void drawNumberLabels(Graphics graphics) {
		graphics.setFont(TableStyle.fontLarge);
		Enumeration keys = this.numberLabels.keyEnumeration();
		while (keys.hasMoreElements()) {
			int key = ((Integer) keys.nextElement()).intValue();
			int mapX = this.numberLabels.getFirstPos(key);
			int mapY = this.numberLabels.getSecondPos(key);
			int screenX = this.viewport.projectX(mapX, mapY);
			int screenY = this.viewport.projectY(mapX, mapY);
			if (!LineRenderer.isPointClipped(graphics, screenX, screenY)) {
				this.painted |= placeLabel(graphics, screenX, screenY, 0, this.numberLabels.keyAt(key), (byte) 0);
			}
		}
	}

	private final void drawPois(Graphics graphics, Transform2D mapTransform, boolean priority) {
		// Priority POIs fill up to maxPois, and the others get whatever room is left. With maxPois
		// 25, 10 priority and 40 other POIs, 10 and 15 are drawn; with 30 priority, the others get
		// 25 - 30 = -5, so none are drawn.
		int count = priority ? Math.min(this.maxPois, this.priorityPois.size()) : Math.min(this.maxPois - this.priorityPois.size(), this.otherPois.size());
		Vector pois = priority ? this.priorityPois : this.otherPois;
		ProfileData info = new ProfileData();
		for (int i = 0; i < count; i++) {
			this.painted = true;
			RouteKey label = (RouteKey) pois.elementAt(i);
			// Reloads the POI's data into info from the store and index kept in the key, as
			// collectPois does for poiInfo.
			label.store.put(label.getEnd(), info);
			// placedPois ends up holding exactly the POIs drawn this frame, in drawing order.
			this.placedPois.addElement(label);
			drawPoi(graphics, label.getColumn(), label.getRow(), info, label.getStart(), priority);
		}
	}

	/**
	 * Chooses the POIs for this frame. A POI qualifies only if its category is visible and its
	 * projected point is not clipped. Filter matches go to the priority list without an overlap
	 * test, and the rest are kept only if they do not overlap an earlier choice.
	 */
	private void collectPois(Graphics graphics, GameState[] tiles, Transform2D mapTransform) {
		Font font = TableStyle.fontSmall;
		graphics.setFont(font);
		// The key radius is a quarter of the small font's label height, the same as for place
		// markers.
		int radius = labelHeight(font, "", false) / 4;
		this.priorityPois.removeAllElements();
		this.otherPois.removeAllElements();
		this.placedPois.removeAllElements();
		this.placedPoiTable.clear();
		for (GameState tile : tiles) {
			ResultListener pois = tile.getTransferStore();
			if (null != pois) {
				int count = pois.size();
				for (int i = 0; i < count; i++) {
					pois.put(i, this.poiInfo);
					if (this.visibleCategories.contains(this.poiInfo.getName2())) {
						// A fresh GeoCoordinate is built from the loaded data and its values
						// copied into poiPoint.
						this.poiPoint.copyFrom(new GeoCoordinate(this.poiInfo));
						mapTransform.transformVector(this.poiPoint, this.tempPoint);
						int screenX = this.viewport.projectX(this.tempPoint.getIntX(), this.tempPoint.getIntY());
						int screenY = this.viewport.projectY(this.tempPoint.getIntX(), this.tempPoint.getIntY());
						if (!LineRenderer.isPointClipped(graphics, screenX, screenY)) {
							RouteKey label = new RouteKey(screenX, screenY, radius, i, pois, this.poiInfo.getName(), this.poiInfo.getTitle());
							if (!this.placedPoiTable.containsKey(label)) {
								if (matchesFilter(this.poiInfo.getName())) {
									this.priorityPois.addElement(label);
									this.placedPoiTable.put(label, label);
								} else {
									addIfFree(label);
								}
							}
							// Collection stops once the priority list exceeds maxPois or both
							// lists together do. With maxPois 25, it returns when the 26th POI is
							// accepted.
							if (this.priorityPois.size() <= this.maxPois) {
								if (this.priorityPois.size() + this.otherPois.size() > this.maxPois) {
									return;
								}
							} else {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the POI unless it overlaps one that is already taken.
	 */
	private void addIfFree(RouteKey label) {
		// Compares against every POI chosen so far, both priority and other, so a later POI never
		// covers an earlier one.
		Enumeration elements = this.placedPoiTable.elements();
		while (elements.hasMoreElements()) {
			if (((RouteKey) elements.nextElement()).isNear(label)) {
				return;
			}
		}
		this.otherPois.addElement(label);
		this.placedPoiTable.put(label, label);
	}

	/**
	 * positions and the trip entries are read with the same index, so each alert at positions[i]
	 * takes its icon and level from alerts[i]. Icons are centered on the point, since anchor 3 is
	 * HCENTER | VCENTER.
	 */
	private final void drawAlerts(Graphics graphics, GameState tile, Transform2D mapTransform) {
		GeoCoordinate[] positions = tile.getStops();
		if (positions != null) {
			SegmentRef[] alerts = tile.getTrips();
			int length = positions.length;
			for (int i = 0; i < length; i++) {
				mapTransform.transformVector(positions[i], this.tempPoint);
				int mapX = this.tempPoint.getIntX();
				int mapY = this.tempPoint.getIntY();
				int screenX = this.viewport.projectX(mapX, mapY);
				int screenY = this.viewport.projectY(mapX, mapY);
				if (!LineRenderer.isPointClipped(graphics, screenX, screenY)) {
					if (alerts[i].isCritical()) {
						graphics.drawImage(AppController.getInstance().getScreenManager().getImage(ImageCache.ALERT_CRITICAL), screenX, screenY, 3);
					} else if (alerts[i].isWarning()) {
						graphics.drawImage(AppController.getInstance().getScreenManager().getImage(ImageCache.ALERT_WARNING), screenX, screenY, 3);
					} else {
						graphics.drawImage(AppController.getInstance().getScreenManager().getImage(ImageCache.ALERT_DEFAULT), screenX, screenY, 3);
					}
					byte level = (byte) alerts[i].getLevel();
					// A level of 90 or less also gets a percent figure drawn at the point.
					if (level <= 90) {
						LineRenderer.drawPercent(graphics, screenX, screenY, level);
					}
					this.painted = true;
				}
			}
		}
	}

	/**
	 * Indicates if the name matches one of the POI filters.
	 */
	private final boolean matchesFilter(String str) {
		// The name is phonetically encoded once, and its bytes are tested against each filter's
		// pattern. With no filters the result is false.
		byte[] bytes = PhoneticEncoder.encodePrimary(str).getBytes();
		for (int i = 0; i < this.poiFilters.length; i++) {
			if (this.poiFilters[i].containsPattern(bytes)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A highlighted POI gets a colored box 3 pixels wider than its icon on each side. For a 16×16
	 * icon without perspective, the box spans x-11 to x+11 and y-11 to y+11.
	 */
	private final void drawPoi(Graphics graphics, int x, int y, ProfileData info, int offset, boolean highlighted) {
		Image icon = this.poiIcons.getImage(info);
		if (highlighted) {
			int color = graphics.getColor();
			int width = icon.getWidth();
			int height = icon.getHeight();
			// With perspective the icon is anchored bottom-center (33), so the box extends its
			// full height above y; otherwise it is centered (3) and extends half.
			int above = this.viewport.isEnabled() ? height : height / 2;
			graphics.setColor(16711680);
			graphics.fillRect((x - 3) - (width / 2), (y - 3) - above, width + 6, height + 6);
			graphics.setColor(color);
		}
		graphics.drawImage(icon, x, y, this.viewport.isEnabled() ? 33 : 3);
		if (this.showPoiNames) {
			Font font = graphics.getFont();
			if (highlighted) {
				// Highlighted POIs label in bold, and the previous font is put back after
				// placement.
				graphics.setFont(TableStyle.fontBold);
			}
			placeLabel(graphics, x, y, offset, info.getName(), (byte) -3);
			if (highlighted) {
				graphics.setFont(font);
			}
		}
	}

	/**
	 * Places a label next to the given point if there is room for it.
	 * A style of 0 marks a road sign whose text may hold two numbers split by '/'.
	 */
	private boolean placeLabel(Graphics graphics, int x, int y, int offset, String text, byte labelStyle) {
		int left;
		int top;
		int[] pointer;
		String mainText = null;
		String sideText = null;
		// For signs, text such as "A1/E45" gives main text "A1" and side text "E45"; the side text
		// is drawn to the left of the main box.
		boolean sign = labelStyle == 0;
		if (sign) {
			String[] parts = TextUtil.split(text, '/');
			if (parts.length > 0) {
				mainText = parts[0];
			}
			if (parts.length > 1) {
				sideText = parts[1];
			}
		} else {
			mainText = text;
		}
		if (mainText == null || mainText.length() == 0) {
			return false;
		}
		Font font = graphics.getFont();
		int sideWidth = labelWidth(font, sideText, sign);
		int totalWidth = labelWidth(font, mainText, sign) + sideWidth;
		int height = labelHeight(font, mainText, sign);
		boolean placed = true;
		// The label goes right of the point when it fits with a 4-pixel gap, otherwise to the
		// left, and fails if the left edge would reach 0. Below is preferred when 20 pixels remain
		// at the bottom; above is used only if the top stays over 20. Example: width 240, x 200,
		// offset 0, totalWidth 50: 240 > 254 fails, so left = 200 - 50 - 4 = 146.
		if (this.viewport.getWidth() > x + offset + totalWidth + 4) {
			left = (x + offset) + 4;
			if (this.viewport.getHeight() > y + offset + height + 20) {
				top = y + offset;
				// pointer holds three x,y pairs forming a small triangle at the label corner
				// nearest the point.
				pointer = new int[]{x + offset, y + offset, (x + offset) + 4, y + offset, x + offset, (y + offset) + 4};
			} else if ((y - offset) - height <= 20) {
				return false;
			} else {
				top = (y - offset) - height;
				pointer = new int[]{x + offset, y - offset, (x + offset) + 4, y - offset, x + offset, (y - offset) - 4};
			}
		} else if (((x - offset) - totalWidth) - 4 <= 0) {
			return false;
		} else {
			left = ((x - offset) - totalWidth) - 4;
			if (this.viewport.getHeight() > y + offset + height + 20) {
				top = y + offset;
				pointer = new int[]{x - offset, y + offset, (x - offset) - 4, y + offset, x - offset, (y + offset) + 4};
			} else if ((y - offset) - height <= 20) {
				return false;
			} else {
				top = (y - offset) - height;
				pointer = new int[]{x - offset, y - offset, (x - offset) - 4, y - offset, x - offset, (y - offset) - 4};
			}
		}
		// The rectangle is claimed in the grid only if no earlier label holds any part of it;
		// otherwise nothing is drawn and false is returned.
		if (this.labelSpace.tryPlace(left, top, (left + totalWidth) - 1, (top + height) - 1)) {
			drawLabel(graphics, left, top, mainText, sign ? signStyle(mainText) : (int) labelStyle, pointer);
			if (sideText != null) {
				drawLabel(graphics, left - sideWidth, top, sideText, sign ? signStyle(sideText) : (int) labelStyle, null);
			}
		} else {
			placed = false;
		}
		return placed;
	}

	/**
	 * Adds 5 pixels of padding for signs and 1 for plain text; null text has width 0, so a missing
	 * side text adds nothing to the total.
	 */
	private static int labelWidth(Font font, String str, boolean sign) {
		int i = 5;
		int stringWidth = str != null ? font.stringWidth(str) + (sign ? 5 : 1) : 0;
		return stringWidth;
	}

	private static int labelHeight(Font font, String str, boolean sign) {
		// A sign label is 5 pixels taller than the font, matching the box drawn by drawLabel;
		// plain text adds 1. Null text gives 0.
		int height = str != null ? font.getHeight() + (sign ? 5 : 1) : 0;
		return height;
	}

	/**
	 * Draws outlined text for negative styles, a road sign box otherwise.
	 */
	private void drawLabel(Graphics graphics, int x, int y, String str, int labelStyle, int[] pointer) {
		if (str == null) {
			return;
		}
		if (labelStyle < 0) {
			int outline = 0;
			int fill = 0;
			// Style -3 is used for POI names, -2 for street names and -1 for place markers and
			// unmatched sign texts; any other negative value leaves both colors 0.
			switch (labelStyle) {
				case -3:
					outline = 0;
					fill = 16777215;
					break;
				case -2:
					outline = 0;
					fill = this.style.x;
					break;
				case -1:
					outline = 0;
					fill = 16776960;
					break;
			}
			// XOR swap of outline and fill for night mode, without a temporary variable.
			if (this.nightMode) {
				outline ^= fill;
				fill ^= outline;
				outline ^= fill;
			}
			// Drawn one pixel in from the given corner with anchor 0, which MIDP treats as
			// top-left.
			GraphicsUtils.drawOutlinedString(graphics, outline, fill, str, x + 1, y + 1, 0);
			if (pointer != null) {
				GraphicsUtils.fillOutlinedPolygon(graphics, outline, fill, 1, pointer);
			}
		} else {
			Font font = graphics.getFont();
			// The box is stringWidth + 5 wide (x to x + stringWidth + 4) and height + 5 tall,
			// matching the padding in labelWidth and labelHeight. Its four edge lines leave the
			// corners open, and an inner rectangle, fill and text follow.
			int stringWidth = font.stringWidth(str) + 0;
			int height = font.getHeight();
			// The style indexes the four TableStyle color arrays, so it must stay within their
			// length.
			graphics.setColor(TableStyle.colorsA[labelStyle]);
			graphics.drawLine(x + 1, y, x + stringWidth + 3, y);
			graphics.drawLine(x + stringWidth + 4, y + 1, x + stringWidth + 4, y + height + 3);
			graphics.drawLine(x, y + 1, x, y + height + 3);
			graphics.drawLine(x + 1, y + height + 4, x + stringWidth + 3, y + height + 4);
			graphics.setColor(TableStyle.colorsB[labelStyle]);
			graphics.drawRect(x + 1, y + 1, stringWidth + 2, height + 2);
			graphics.setColor(TableStyle.colorsC[labelStyle]);
			graphics.fillRect(x + 2, y + 2, stringWidth + 1, height + 1);
			graphics.setColor(TableStyle.colorsD[labelStyle]);
			graphics.drawString(str, x + 3, y + 3, 0);
		}
	}

	/**
	 * Chooses the sign style from the road number's prefix or length.
	 */
	private static int signStyle(String str) {
		int result;
		if (str == null) {
			return -1;
		}
		// Roads starting with A or S map to style 0 and E to style 2. Other texts go by length: 1
		// or 2 characters give 0, 3 give 1, and longer ones give -1, which drawLabel renders as
		// outlined text instead of a box.
		switch (str.charAt(0)) {
			case 'A':
			case 'a':
			case 'S':
			case 's':
				result = 0;
				break;
			case 'E':
			case 'e':
				result = 2;
				break;
			default:
				switch (str.length()) {
					case 1:
					case 2:
						result = 0;
						break;
					case 3:
						result = 1;
						break;
					default:
						result = -1;
						break;
				}
		}
		return result;
	}

	/**
	 * Orders segments by layer, then route membership, then type priority.
	 */
	private final int compareSegments(ParsedHeader first, ParsedHeader second) {
		// Lower types sort first; because segments are drawn in sorted order, later segments
		// appear on top.
		short layer = first.getType();
		short layer2 = second.getType();
		if (layer != layer2) {
			if (layer < layer2) {
				return -1;
			}
			if (layer > layer2) {
				return 1;
			}
		}
		// Segments with isDirty set sort after the others of the same type, so they are drawn over
		// them.
		boolean onRoute = first.isDirty();
		boolean onRoute2 = second.isDirty();
		if (onRoute && !onRoute2) {
			return 1;
		}
		if (onRoute2 && !onRoute) {
			return -1;
		}
		// Ties are broken by the style's priority for each subtype.
		short priority = this.priorities[first.getSubtype()];
		short priority2 = this.priorities[second.getSubtype()];
		if (priority < priority2) {
			return -1;
		}
		if (priority > priority2) {
			return 1;
		}
		return 0;
	}

	/**
	 * Sorts segment indices with a three-way quicksort, insertion sort for short ranges.
	 */
	private final void sortSegments(ItemLoader store, ParsedHeader first, ParsedHeader second, ChunkedIntList order, int start, int length) {
		// Ranges shorter than 7 use insertion sort, loading both neighbors for each comparison.
		// The break on a result of 0 or less keeps equal items in their original order.
		if (length < 7) {
			for (int i3 = start; i3 < start + length; i3++) {
				for (int i4 = i3; i4 > start; i4--) {
					store.loadItem(order.get(i4 - 1), first);
					store.loadItem(order.get(i4), second);
					if (compareSegments(first, second) <= 0) {
						break;
					}
					order.swap(i4, i4 - 1);
				}
			}
			return;
		}
		// The middle item becomes the pivot and stays loaded in second for the whole partition,
		// while first is reloaded for each scanned item.
		int middle = start + (length >> 1);
		store.loadItem(order.get(middle), second);
		int lowEqual = start;
		int low = lowEqual;
		int high = (start + length) - 1;
		int highEqual = high;
		while (true) {
			if (low <= high) {
				store.loadItem(order.get(low), first);
				int cmp = compareSegments(first, second);
				// Items equal to the pivot are swapped to the left end (lowEqual) and the right
				// end (highEqual) of the range during the scan.
				if (cmp <= 0) {
					if (cmp == 0) {
						order.swap(lowEqual, low);
						lowEqual++;
					}
					low++;
					continue;
				}
			}
			for (; high >= low; high--) {
				store.loadItem(order.get(high), first);
				int cmp2 = compareSegments(first, second);
				if (cmp2 < 0) {
					break;
				}
				if (cmp2 == 0) {
					order.swap(high, highEqual);
					highEqual--;
				}
			}
			// When the scans cross, the equal blocks at both ends are swapped into the middle,
			// each using only the shorter of its block and its neighbor. The strictly smaller part
			// then starts at start and the strictly larger part ends at end.
			if (low > high) {
				int end = start + length;
				int min = Math.min(lowEqual - start, low - lowEqual);
				int moved = 0;
				int from = start;
				int to = low - min;
				while (moved < min) {
					order.swap(from, to);
					moved++;
					from++;
					to++;
				}
				int min2 = Math.min(highEqual - high, end - highEqual - 1);
				int moved2 = 0;
				int from2 = low;
				int to2 = end - min2;
				while (moved2 < min2) {
					order.swap(from2, to2);
					moved2++;
					from2++;
					to2++;
				}
				// Only the smaller and larger parts recurse; equal items are already in place. The
				// recursion may overwrite second, which no longer matters at this point.
				int leftLength = low - lowEqual;
				if (leftLength > 1) {
					sortSegments(store, first, second, order, start, leftLength);
				}
				int rightLength = highEqual - high;
				if (rightLength > 1) {
					sortSegments(store, first, second, order, end - rightLength, rightLength);
				}
				return;
			}
			order.swap(low, high);
			low++;
			high--;
		}
	}

	/**
	 * Name ranking by subtype: subtype 3 ranks highest (5) and subtype 4 lowest (0). Unknown
	 * subtypes give -1.
	 */
	private short namePriority(ParsedHeader segment) {
		switch (segment.getSubtype()) {
			case 0:
				return 2;
			case 1:
				return 3;
			case 2:
				return 4;
			case 3:
				return 5;
			case 4:
				return 0;
			case 5:
				return 1;
			default:
				return -1;
		}
	}

	/**
	 * Ranks road numbers by the first part before '/': A gives 5, S 4, E 3, and others by length
	 * (1 character 3, 2 characters 2, 3 characters 1, longer 0). No parts gives -1.
	 */
	private short numberPriority(String str) {
		String[] parts = TextUtil.split(str, '/');
		if (parts.length == 0) {
			return -1;
		}
		switch (parts[0].charAt(0)) {
			case 'A':
			case 'a':
				return 5;
			case 'E':
			case 'e':
				return 3;
			case 'S':
			case 's':
				return 4;
			default:
				switch (parts[0].length()) {
					case 1:
						return 3;
					case 2:
						return 2;
					case 3:
						return 1;
					default:
						return 0;
				}
		}
	}

	/**
	 * Chooses colors and width for a segment and draws it; pass 1 draws the outline.
	 */
	private final void drawSegment(int pass, Graphics graphics, ProfileEntry lineStyle, Cursor iterator, ParsedHeader segment, AppContext data, int tileId, int segmentIndex) {
		// Brackets its own data access with stop and release, including when pass 1 returns early
		// for lack of an outline color.
		this.mapSource.stop();
		try {
			int width = lineStyle.width;
			// Night mode passes -35 to adjustBrightness for the line color. Outlines get the color
			// adjusted by -10 on color displays, or a fixed color chosen by night mode on
			// monochrome ones.
			int color = this.nightMode ? ColorUtils.adjustBrightness(lineStyle.color, -35) : lineStyle.color;
			int outlineColor = -1;
			if (lineStyle.outlined) {
				outlineColor = AppController.getInstance().getScreenManager().getDisplay().isColor() ? ColorUtils.adjustBrightness(color, -10) : this.nightMode ? 16777215 : 0;
			}
			int routeColor = PaletteStore.paletteSlot1;
			int altColor = this.nightMode ? ColorUtils.adjustBrightness(routeColor, 40) : routeColor;
			int altOutline = ColorUtils.adjustBrightness(altColor, this.nightMode ? 60 : -20);
			if (!AppController.getInstance().getScreenManager().getDisplay().isColor()) {
				altOutline = 16711680;
			}
			int altWidth = width;
			int minHighlightWidth = 4;
			GeoCoordinate[] points = null;
			// Segments with isDirty set take the route palette colors; their outline is dropped
			// when there is no route snapshot or it lacks this segment index. Flagged segments
			// take palette slots 3 and 2. Selected names or numbers get fixed highlight colors and
			// a width of at least 4.
			if (segment.isDirty()) {
				color = altColor;
				outlineColor = altOutline;
				width = Math.max(altWidth, lineStyle.width);
				RouteIndex route = this.mapSource.getSnapshot();
				if (route == null || !route.containsCode(segmentIndex, false)) {
					outlineColor = -1;
				}
			} else if (segment.isFlagged()) {
				color = PaletteStore.paletteSlot3;
				outlineColor = PaletteStore.paletteSlot2;
				width = Math.max(altWidth, lineStyle.width);
			} else if (isSelectedName(segment, tileId) || isSelectedNumber(segment, tileId)) {
				color = 49151;
				outlineColor = 16762880;
				width = Math.max(minHighlightWidth, lineStyle.width);
			}
			segment.fillBounds(iterator);
			boolean useIterator = true;
			// Pass 1 widens the line by the style's outline width (twice for flagged segments) and
			// draws it in the outline color with no outline of its own; the narrower pass-2 line
			// then covers its middle.
			if (pass == 1) {
				if (segment.isFlagged()) {
					width += 2 * lineStyle.outlineWidth;
				} else {
					width += lineStyle.outlineWidth;
				}
				// Without an outline color there is nothing to draw in pass 1.
				if (outlineColor == -1) {
					return;
				}
				color = outlineColor;
				if (color == -1) {
					useIterator = false;
					altWidth += 2;
				} else {
					altWidth += lineStyle.outlineWidth;
				}
				outlineColor = -1;
				altColor = altOutline;
				altOutline = -1;
			} else if (pass == 2) {
				outlineColor = -1;
				altOutline = -1;
			}
			// Id -1 means the segment has no name or no number; the lookups would throw on it.
			String name = segment.getOffset() < 0 ? "" : data.getSettings().findChild(segment.getOffset());
			String number = segment.getLength() < 0 ? "" : data.getScheduler().findChild(segment.getLength());
			segment.copyPosition(this.segmentBounds);
			drawPolyline(pass, graphics, lineStyle, iterator, segment, width, color, outlineColor, altWidth, altColor, altOutline, points, useIterator, name, number);
		} finally {
			this.mapSource.release();
		}
	}

	/**
	 * Draws the segment point by point, skipping points that add no visible detail,
	 * and collects its labels.
	 */
	private void drawPolyline(int pass, Graphics graphics, ProfileEntry lineStyle, Cursor iterator, ParsedHeader segment, int width, int color, int outlineColor, int altWidth, int altColor, int altOutline, GeoCoordinate[] points, boolean useIterator, String name, String number) {
		// isComplete decides arrow direction; when it is false, the piece endpoints are swapped
		// before drawing.
		boolean forward = segment.isComplete();
		int pointCount = points != null ? points.length : 0;
		// Segments with isDirty set get 16383 added, ranking their number labels above all others.
		// An A road on such a segment scores 5 + 16383 = 16388, which still fits in a short.
		short numberPriority = (short) (numberPriority(number) + (segment.isDirty() ? 16383 : 0));
		short namePriority = namePriority(segment);
		int scale = this.viewport.getFactor();
		int scaleSquared = scale * scale;
		// Spacing values are scaled by the viewport factor squared; with factor 2, minSpacing is
		// 1600.
		int minSpacing = 400 * scaleSquared;
		int styleSpacing = this.labelSpacing * scaleSquared;
		int pointIndex = 0;
		// Direction arrows are drawn only in pass 2, on segments where isReady is true, and on
		// lines wider than 2.
		boolean arrows = pass == 2 && segment.isReady() && width > 2;
		boolean first = true;
		boolean last = false;
		boolean done = false;
		boolean joined = false;
		int visited = 0;
		long lastLatitude = -1L;
		long lastLongitude = -1L;
		do {
			if (!last) {
				if (useIterator) {
					// Points too close to the last kept one are skipped. The first point is always
					// kept because both last coordinates start at -1. If the iterator runs out
					// while skipping, iteratorPoint still holds the last point read, so the
					// segment's end point is still used.
					while (iterator.hasNext()) {
						iterator.next(this.iteratorPoint);
						visited++;
						if (lastLatitude == -1L && lastLongitude == -1L || isFarEnough(lastLatitude, lastLongitude, this.iteratorPoint.latitude, this.iteratorPoint.longitude)) {
							lastLatitude = this.iteratorPoint.latitude;
							lastLongitude = this.iteratorPoint.longitude;
							break;
						}
					}
					this.transform.transformVector(this.iteratorPoint, this.pathPoint);
				} else {
					if (first) {
						color = altColor;
						outlineColor = altOutline;
						width = altWidth;
					}
					this.transform.transformVector(points[pointIndex++], this.pathPoint);
					arrows = false;
				}
			}
			// anchorPoint marks the start of the current straight piece, tempPoint the last
			// accepted point, and pathPoint the new one.
			if (first) {
				this.tempPoint.xFixed = this.pathPoint.xFixed;
				this.tempPoint.yFixed = this.pathPoint.yFixed;
				this.anchorPoint.xFixed = this.pathPoint.xFixed;
				this.anchorPoint.yFixed = this.pathPoint.yFixed;
				first = false;
			} else {
				int fromX = this.anchorPoint.getIntX();
				int fromY = this.anchorPoint.getIntY();
				int toX = this.tempPoint.getIntX();
				int toY = this.tempPoint.getIntY();
				// A piece is drawn only when the previous point is a corner or the end is reached,
				// so runs of nearly collinear points merge into one line.
				if (last || isCorner(fromX, fromY, toX, toY, this.pathPoint.getIntX(), this.pathPoint.getIntY())) {
					if (!LineRenderer.isSegmentClipped(graphics, this.viewport.projectX(fromX, fromY), this.viewport.projectY(fromX, fromY), this.viewport.projectX(toX, toY), this.viewport.projectY(toX, toY))) {
						this.painted = true;
						// collectLabels runs only for pieces that are actually drawn, and only in
						// pass 2 or 3.
						if ((segment.getEndPos() < 3 || visited > segment.getEndPos() / 3 || visited < (2 * segment.getEndPos()) / 3) && (pass == 2 || pass == 3)) {
							collectLabels(graphics, name, number, numberPriority, namePriority, fromX, fromY, toX, toY);
						}
						// One-pixel lines without an outline are drawn directly; everything else
						// goes through LineRenderer, which can join pieces and draw arrows.
						if (width == 1 && outlineColor == -1) {
							graphics.setColor(color);
							this.viewport.drawLine(graphics, fromX, fromY, toX, toY);
						} else {
							boolean reversed = arrows && !forward;
							if (reversed) {
								fromX ^= toX;
								toX ^= fromX;
								fromX = fromX ^ toX;
								fromY ^= toY;
								toY ^= fromY;
								fromY = fromY ^ toY;
							}
							// The returned flag tells whether this piece can be joined to the next
							// one, which then uses rounded joins if the style allows them.
							joined = LineRenderer.drawSegment(graphics, this.viewport, fromX, fromY, toX, toY, scale * width, color, outlineColor, joined && lineStyle.rounded, lineStyle.rounded, 1, reversed, this.drawBuffer, joined, arrows, this.zoom < this.minDetailedZoom ? 2 : Integer.MAX_VALUE, minSpacing, styleSpacing, this.nightMode ? lineStyle.nightAccentColor : lineStyle.dayAccentColor, 16777215);
						}
					} else {
						// After a clipped piece, the next visible piece starts unjoined.
						joined = false;
					}
					this.anchorPoint.xFixed = this.tempPoint.xFixed;
					this.anchorPoint.yFixed = this.tempPoint.yFixed;
				}
				this.tempPoint.xFixed = this.pathPoint.xFixed;
				this.tempPoint.yFixed = this.pathPoint.yFixed;
				if (last) {
					done = true;
				}
				// last becomes true once no point remains; the next loop iteration reads nothing
				// and draws the final piece up to tempPoint, then sets done.
				last = !(useIterator && iterator.hasNext() || pointIndex < pointCount);
				if (last) {
					this.tempPoint.xFixed = this.pathPoint.xFixed;
					this.tempPoint.yFixed = this.pathPoint.yFixed;
				}
			}
		} while (!done);
	}

	/**
	 * Tells whether two geographic points are far enough apart to both be drawn at the current zoom.
	 */
	public boolean isFarEnough(long latitude, long longitude, long latitude2, long longitude2) {
		// Below minDetailedZoom every point is kept. At an exact zoom level the precomputed
		// thresholds apply; otherwise they are computed the same way. Example: zoom 48000 with
		// height 320 gives 48000 / 3200 = 15, so latitudes must differ by more than 15.
		if (this.zoom < this.minDetailedZoom) {
			return true;
		}
		for (int i = 0; i < this.zoomLevels.length; i++) {
			if (this.zoom >= this.minDetailedZoom && this.zoom == this.zoomLevels[i]) {
				return Math.abs(latitude - latitude2) > this.latitudeThresholds[i] || Math.abs(longitude - longitude2) > this.longitudeThresholds[i];
			}
		}
		return Math.abs(latitude - latitude2) > this.zoom / ((long) (10 * this.viewport.getHeight())) || Math.abs(longitude - longitude2) > this.zoom / ((long) (100 * this.viewport.getWidth()));
	}

	/**
	 * Queues the name and number labels at the middle of a line piece.
	 */
	private void collectLabels(Graphics graphics, String name, String number, short numberPriority, short namePriority, int fromX, int fromY, int toX, int toY) {
		int width = this.viewport.getWidth();
		int height = this.viewport.getHeight();
		// The midpoint of the piece in map coordinates is what gets queued; projection to screen
		// happens again when the labels are drawn.
		int midX = (fromX + toX) / 2;
		int midY = (fromY + toY) / 2;
		int screenX = this.viewport.projectX(midX, midY);
		int screenY = this.viewport.projectY(midX, midY);
		// Labels are queued only for midpoints left of and above the far screen edge. The
		// collectors keep one label per text, placed where the score of its screen position is
		// highest, and keep at most 20 texts, chosen by priority.
		if (screenX < width && screenY < height) {
			long cell = this.nameLabels.mixCurves(screenX, screenY, width, height);
			boolean withName = this.showNames && name.length() > 0;
			boolean withNumber = numberPriority != -1;
			// When both labels exist, the name moves down and the number moves up so they stack.
			// With a font height of 14, the name moves 15/2 + 1 = 8 pixels and the sign 19/2 + 1 =
			// 10.
			if (withName) {
				this.nameLabels.put(namePriority, cell, name, midX, midY + (withNumber ? (labelHeight(graphics.getFont(), name, false) / 2) + 1 : 0));
			}
			if (withNumber) {
				this.numberLabels.put(numberPriority, cell, number, midX, midY - (withName ? (labelHeight(graphics.getFont(), number, true) / 2) + 1 : 0));
			}
		}
	}

	private boolean isSelectedName(ParsedHeader segment, int tileId) {
		return segment.getOffset() == this.selectedNameId && this.selectedNameId != -1 && tileId == this.selectedTileId;
	}

	private boolean isSelectedNumber(ParsedHeader segment, int tileId) {
		return segment.getLength() == this.selectedNumberId && this.selectedNumberId != -1 && tileId == this.selectedTileId;
	}

	/**
	 * Tells whether the middle point bends the line enough to be kept.
	 */
	private boolean isCorner(int x1, int y1, int x2, int y2, int x3, int y3) {
		// The tolerance is 1 pixel, or 0 in perspective mode.
		int tolerance = 1;
		if (this.viewport.isEnabled()) {
			tolerance = 0;
		}
		int dx2 = x2 - x1;
		int dx3 = x3 - x1;
		// A new point straight above or below the anchor always counts as a corner.
		if (dx3 == 0) {
			return true;
		}
		// The line from the anchor to the new point is interpolated at the middle point's x. An
		// offset beyond the tolerance makes a corner. A point on the line is still a corner if it
		// lies behind the anchor or beyond the new point. Example: (0,0), (5,5), (10,10) has
		// offset 0 and dx2 5 < 10, so the middle point is merged; (5,8) has offset 3 and is kept.
		return Math.abs((y1 + (((y3 - y1) * dx2) / dx3)) - y2) <= tolerance ? (dx2 * dx3 < 0) || Math.abs(dx2) > Math.abs(dx3) : true;
	}

	/**
	 * Replaces the projection and recomputes the size-dependent thresholds; the next setView must
	 * follow before painting.
	 */
	public void setScreenSize(int width, int height) {
		this.viewport = new Projection(width, height);
		updateThresholds();
	}

	private void updateThresholds() {
		for (int i = 0; i < this.zoomLevels.length; i++) {
			// Latitude spacing is the level divided by ten times the height, longitude spacing the
			// level divided by a hundred times the width. Example: level 64000 at 240×320 gives 20
			// and 2.
			this.latitudeThresholds[i] = this.zoomLevels[i] / ((long) (10 * this.viewport.getHeight()));
			this.longitudeThresholds[i] = this.zoomLevels[i] / ((long) (100 * this.viewport.getWidth()));
		}
	}

	/**
	 * The first point is labeled with string 561, the last with 560, and middle points with their
	 * index; a one-point route takes the first-point case.
	 */
	private static void drawRoutePoints(Graphics graphics, Projection view, GeoCoordinate[] points, Transform2D mapTransform, boolean night) {
		FixedPoint point = new FixedPoint();
		for (int i = 0; i < points.length; i++) {
			mapTransform.transformVector(points[i], point);
			int mapX = point.getIntX();
			int mapY = point.getIntY();
			int screenX = view.projectX(mapX, mapY);
			int screenY = view.projectY(mapX, mapY);
			if (!LineRenderer.isPointClipped(graphics, screenX, screenY)) {
				int fill = 0;
				String text = null;
				if (i == 0) {
					fill = 16777215;
					text = StringTable.getString(561);
				} else if (i == points.length - 1) {
					fill = 16776960;
					text = StringTable.getString(560);
				} else {
					fill = 32768;
					text = String.valueOf(i);
				}
				int textColor = 0;
				// XOR with 16777215 inverts each color channel, flipping both the marker fill and
				// the text color at night.
				if (night) {
					fill ^= 16777215;
					textColor ^= 16777215;
				}
				// The marker is one static object shared by all renderers, so its fill and offset
				// are set again before every draw.
				ROUTE_POINT_MARKER.setFillColor(fill);
				ROUTE_POINT_MARKER.setOffset(screenX, screenY, true);
				ROUTE_POINT_MARKER.draw(graphics);
				graphics.setColor(textColor);
				// Text is given in map coordinates, offset 9 pixels right and up, anchored
				// top-left (20).
				view.drawText(graphics, text, mapX + 7 + 2, mapY - 7 - 2, 20);
			}
		}
	}

	/**
	 * Tells whether any loaded tile contains the point.
	 */
	public boolean isCovered(GeoCoordinate point) {
		// Tile lookup is bracketed by stop and release, and the finally block releases even when a
		// match returns early.
		this.mapSource.stop();
		try {
			GameState[] tiles = this.mapSource.findItems(null);
			for (int i = 0; i < tiles.length; i++) {
				if (tileContains(tiles[i], point)) {
					return true;
				}
			}
			return false;
		} finally {
			this.mapSource.release();
		}
	}

	private boolean tileContains(GameState tile, GeoCoordinate point) {
		BoundingBox bounds = tile.getNetworkInfo();
		long longitude = point.longitude;
		long latitude = point.latitude;
		// Bounds are inclusive on all sides, with longitude compared against x and latitude
		// against y.
		return bounds.getMinX() <= longitude && longitude <= bounds.getMaxX() && bounds.getMinY() <= latitude && latitude <= bounds.getMaxY();
	}

	public Vector getPlacedPois() {
		// Returns the live vector, which the next paint clears and refills when POIs are shown.
		return this.placedPois;
	}

	/**
	 * These static methods give same-package code access to the renderer's private style,
	 * selection tests, shared cursor and segment drawing.
	 */
	static TableStyle styleOf(MapRenderer renderer) {
		return renderer.style;
	}

	static boolean nameSelected(MapRenderer renderer, ParsedHeader segment, int tileId) {
		return renderer.isSelectedName(segment, tileId);
	}

	static boolean numberSelected(MapRenderer renderer, ParsedHeader segment, int tileId) {
		return renderer.isSelectedNumber(segment, tileId);
	}

	static Cursor iteratorOf(MapRenderer renderer) {
		return renderer.pointIterator;
	}

	/**
	 * Draws a segment for the given pass exactly as paint does.
	 */
	static void paintSegment(MapRenderer renderer, int pass, Graphics graphics, ProfileEntry lineStyle, Cursor iterator, ParsedHeader segment, AppContext data, int tileId, int segmentIndex) {
		renderer.drawSegment(pass, graphics, lineStyle, iterator, segment, data, tileId, segmentIndex);
	}
}
