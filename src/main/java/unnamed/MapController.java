package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Main controller for map navigation and tile management.
 * Handles position tracking, tile loading, route management,
 * and coordinates between UI components and map data.
 */
public class MapController implements unnamed.Filter, unnamed.DataSource, TaskObserver {

    /**
     * Factor (0.6 in fixed point) used to decide whether a point lies
     * close enough to a tile origin and to shift it otherwise.
     */
    private static final long SNAP_TOLERANCE; 

    static {
        // 6 in fixed point divided by 10 gives 0.6 in the same fixed-point scale.
        SNAP_TOLERANCE = FixedMath.toFixed(6L) / 10L;
    }

    /** Thread synchronization lock */
    private final ThreadLock lock;

    /** Map tile storage and management */
    private final SpanBuckets tileCache;
    
    /** Decides when an automatic route start may be tried again */
    private final RetryBackoff rangeIndex;
    
    /** view notified about task progress and errors */
    private volatile TripListener callback;
    
    /** route currently shown; guarded by syncLock */
    private RouteIndex routeInfo;

    /** holder returned by {@link #getBoundsHolder()} */
    private final LocationCache bounds;
    
    /** navigation overlay; guarded by syncLock */
    private RouteNavigator overlay;
    
    /** data of the route currently shown; guarded by syncLock */
    private DataBinding routeBuilder;
    
    /** Lock for the overlay and route fields */
    private final Object syncLock = new Object();
    
    /** Background task processor */
    private final TaskQueueWorker worker;
    
    /** last position passed to {@link #setStartPoint(GeoCoordinate)} */
    private GeoCoordinate startPoint;
    
    /** The initial tile. */
    private volatile GameState primaryTile;
    
    /** The current processed tile */
    private volatile GameState secondaryTile;
    
    /** tile used instead of the secondary one in mode 3 */
    private GameState tertiaryTile;
    
    /** callback for route requests and source searches */
    private final ActionListener tileListener = new RequestHandler(this);
    
    /** callback for category searches */
    private final ActionListener distanceListener = new ProgressListener(this);
    
    /** callback for map loading requests */
    private final ActionListener sourceListener = new TaskListener(this);
    
    /** callback for background map searches */
    private final ActionListener overlayListener = new LockedCallback(this);
    
    /** reference to the source data containing the
     * waypoints to use as source for navigation */
    private final WaypointStore source;
    
    /** playback controller driven by this map */
    private final PlaybackController listener;

    /**
     * builds a new controller; uses the given data source
     * the route waypoints are retrieved from.
     * 
     * @param points the data source storing waypoint locations
     */
    public MapController(WaypointStore points) {

        super();
        this.lock = new ThreadLock();

        tileCache = new SpanBuckets();
        rangeIndex = new RetryBackoff();

        // background task worker
        worker = new TaskQueueWorker(this, AppController.getInstance().getMainContext());
        this.source = points;
        bounds = new LocationCache();
        
        listener = new PlaybackController(this);
        
        worker.start();

    }

    /**
     * trigger the thread lock
     */
   public void stop() {
      lock.lock();
    }

    /* (non-Javadoc)
     *
     * @see unnamed.Filter
     *      #findItems(unnamed.Position)
     */
    @Override
    public GameState[] findItems(Position position) {
        // objects search
        if (this.isModeOne()) {
            // In mode 1 the tiles are chosen from the cache by the last time value and the start
            // point, not by the position argument.
            return this.selectTiles(this.lastTime, this.startPoint);

        }

        GameState first = this.primaryTile,
                second = null;

        if (this.isModeThree()) {
            second = this.tertiaryTile;
        }
        else {
            second = this.secondaryTile;
        }

        // The primary tile is only added once the last time is above 10 in fixed point. Below
        // that, only the secondary or tertiary tile is returned, or an empty array.
        if (this.lastTime > FixedMath
                .toFixed(10000L) / 1000L && first != null) {

            return second != null ? new GameState[]{
                first, second} : new GameState[]{
                first};
        }

        return second != null ? new GameState[]{
            second
        } : new GameState[0];
    }

    /**
     * retrieves the record currently stored in the map.
     * @return the map item; may be <code>null</code>
     */
    public RouteIndex getSnapshot() {
        return this.secondaryTile != null ? this.secondaryTile.getCurrentRecord()
                : null;
    }

    public void release() {

        this.lock.unlock();
    }

    /**
     * forwards the selection to the registered view.
     * @param idx the selected index
     */
      @Override
    public void onItemSelected(int idx) {
        SelectionListener tmp1 = this.callback;

        if (null != tmp1) {
            tmp1.onItemSelected(idx);
        }
    }

    /**
     * forwards the deselection to the registered view.
     * @param idx the deselected index
     */
      @Override
    public void onItemDeselected(int idx) {
        SelectionListener targetListener = this.callback;

        if (null != targetListener) {
            targetListener.onItemDeselected(idx);
        }

    }

    /**
     * forwards the text to the registered view.
     * @param text the text to show
     */
      @Override
    public void setTitle(String text) {
        TextHandler tmp = this.callback;

        if (null != tmp) {
            tmp.setText(text);
        }
    }

    /**
     * retrieves the text of the registered view.
     * @return the text, or <code>null</code> without a view
     */
    @Override
    public String getTitle() {

        TextHandler targetListener = this.callback;
        return null != targetListener ? targetListener.getText() : null;
    }

    /**
     * shows the search text when a search task is started.
     * @param task the task that has been launched.
     */
      @Override
    public void onSearchStarted(Task task) {

        TextHandler targetListener = this.callback;

        if (task instanceof ResourceLoadTask && null != targetListener) {
            targetListener.setText(StringTable
                    .getString(548));
        }

    }

    /**
     * reacts on completed tasks.
     * @param task the finished task
     * @param completed when <code>false</code> only the view is closed
     */
      @Override
    public void onTaskResult(Task task, boolean completed) {

        TripListener t = this.callback;

        if (!completed) {

            if (null != t) {
                t.close();
            }

            return;
        }

        if (task instanceof RouteRequest2) {

            if (null != t) {
                t.close();
            }
        }
        else if (task instanceof ResourceLoadTask) {

             if (null != t) {
                t.close();
            }
        }
        else if (task instanceof RouteRequest) {
            if (null != t) {
                t.close();
                t.showStatus(StringTable.getString(339));
            }
        }
        else if (task instanceof UpdateRecordCommand) {

            // pass the saved point of interest to the view
            Hashtable binding = new Hashtable();
            ProfileData tmp = ((UpdateRecordCommand) task).getRecord();

            if (tmp != null) {
                binding.put("POI", tmp);
            }

            if (null != t) {
                t.close();

                t.onDataReceived(binding);
            }
        }
    }

/**
 * displays an error message to the user when a task fails.
 * @param task the task that caused the error
 * @param e the exception containing error details
 */
    @Override
    public void onTaskError(Task task, AppException2 e) {
       final TripListener targetListener = this.callback;

        if (null != targetListener) {
            // After an out-of-memory failure, the cache is emptied and memory is released before
            // the message is shown, and the view is finished afterwards.
            boolean outOfMemory = e.getWrapped() instanceof OutOfMemoryError;

            if (outOfMemory) {
                this.tileCache.clearBuckets();
                targetListener.releaseMemory();
            }

            targetListener.showError(e.getMessage());

            if (outOfMemory) {
                targetListener.finish();
            }
        }

    }

    /**
     * Handles exceptions that occur during task execution.
     * @param task The task that caused the exception
     * @param e The caught exception
     */
    @Override
    public void onTaskException(Task task, Throwable e) {

        TripListener t = this.callback;

        if (e instanceof OutOfMemoryError) {

            if (null != t) {

                t.showError(StringTable
                        .getString(341));
                t.finish();
            }
        }
        else if (null != t) {

            t.showError(StringTable
                    .getString(539)
                    + "");
            if (task instanceof ResourceLoadTask) {
                t.finish();
            }
        }
    }


    /**
     * processes a position unless the time is unchanged.
     * @param p the current position
     * @param course course of the user
     * @param mode the time value stored as last time
     * @param last forces processing even if the time is unchanged
     */
  public void update(GeoCoordinate p,
                          GeoCoordinate course,
                          long mode,
                          boolean last) {
       // A repeated time value is ignored unless last forces it through. The time is stored before
       // onPosition runs, because onPosition and loadRoute read lastTime.
       if (this.lastTime == mode && !last) {

            return;
        }
        this.lastTime = mode;

        this.onPosition(p, course, mode);

    }

    /**
     * the last time value passed to update.
     */
    private long lastTime = -1L;
    
    /**
     * returns <code>true</code>
     * if the mode is 1.
     * @return the mode check
     */
    private boolean isModeOne() {
        return this.mode == 1;
    }

    /**
     * returns <code>true</code>
     * if the mode is three.
     * @return the mode check
     */
    private boolean isModeThree() {
        return this.mode == 3;
    }

    /**
     * determines whether the controller is available for a request.
     * @return <code>true</code> if the controller is ready
     */
    public boolean isNotBusy() {
        GameState t = this.secondaryTile;
        // This returns true when there is no secondary tile or when that tile is not done.
        return t == null || !t.isDone();
    }

    /**
     * the current mode of operation as set by setMode.
     */
    private int mode;

    /**
     * retrieves the visible tiles.
     * @return a collection of tiles
     */

    public Vector getVisibleTiles() {
        Vector tmp = new Vector();

        GameState t = this.primaryTile;

        //default tile
        if (null != t) {
            tmp.addElement(t);
        }

        if (this.isModeOne()) {

            // add all cached tiles
            ArraySorter.appendAll(tmp,
                    this.tileCache.collectAll());
        }
        else {

            t = this.isModeThree()
                    ? this.tertiaryTile
                    : this.secondaryTile;

            if (t != null) {
                tmp.addElement(t);
            }
        }

        return tmp;
    }

    /**
     * returns the data source the current route coordinates
     * are stored in.
     * @return the related data source
     */
    private RouteCursor2 getSourceItem() {
        return this.source
                .getWaypoints();
    }

    /**
     * defines whether an automatic start is allowed regardless of the position.
     * @param locked the new flag
     */
    public void setRestricted(boolean locked) {
        this.restricted = locked;
    }

    /**
     * flag set by setRestricted.
     * @see #setRestricted(boolean)
     */
    private volatile boolean restricted;

    /**
     * returns the span for the current tile.
     * @return the span of the current tile, or a default value
     */
    public long getTravelTime() {

        GameState tile = this.secondaryTile;
        long tolerance;

        if (tile != null) {

            // An active tile takes its span from the cache. Otherwise the span is the longer side
            // of the tile bounds, and it falls back to 1000 in fixed point when no tile exists.
            tolerance = tile.isActive() ?
               this.tileCache.durationFor(tile) :
                boxSpan(tile.getNetworkInfo());

        } else {
             // get the main tile element
            tile = this.primaryTile;
            if (tile != null) {
                tolerance = boxSpan(tile
                        .getNetworkInfo());

            } else {
                tolerance = FixedMath.toFixed(1000L);
            }

        }

        return tolerance;
    }

    /**
     * clears the current primary tile content.
     */
    public void clearPrimaryTile() {
        this.primaryTile = null;
    }

    /**
     * retrieves the best matching map tiles for the
     * specified time duration and location.
     * @param duration the elapsed time
     * @param point the position, may be <code>null</code>
     * @return map tiles matching the given duration
     */
    private GameState[] selectTiles(long duration, GeoCoordinate point) {
        GameState main = this.primaryTile;

        // Past the cache threshold, only the primary tile is used, provided it exists.
        if (SpanBuckets.exceedsThreshold(duration) && main != null) {
            return new GameState[]{
                        main
                    };
        }

        Vector tmp = this.tileCache
                .bucketForDuration(duration);
        // When no tile in the duration bucket matches the point, the bucket is looked up by the
        // point instead.
        if (point != null && !this.tileCache
                .containsMatch(tmp, point)) {
            tmp = this.tileCache
                    .findBucketFor(point);
        }

        //return at least the main tile when not null
        if (tmp.isEmpty()) {
            return main != null ? new GameState[]{
                        main
                    } : new GameState[0];
        }

        GameState[] s = new GameState[tmp.size()];

        tmp.copyInto(s);
        return s;
    }

    /**
     * loads a map around a shifted point unless the point is
     * within range of the tile origin.
     * @param point the point to check
     * @param item the tile to use
     * @see #SNAP_TOLERANCE
     */
    private void snapPoint(
            GeoCoordinate point,
            GameState item) {

        GeoCoordinate gp = item
                .getOrigin();

        // check if we are in range of the tile
        if (SpanBuckets.isWithinRange(point,
                gp,
                item.getNetworkInfo().getHeightMeters(),
                SNAP_TOLERANCE)) {

            return;
        }

        // The point is copied so that the caller's coordinate, which is startPoint when called
        // from onPosition, is not moved.
        point = new GeoCoordinate(point);

        long la = point.latitude, ln = point.longitude;
        long lg = gp.latitude, lh = gp.longitude;

        // shift by 0.6 times the offset from the tile origin
        long xa = SNAP_TOLERANCE;

        // The new center is point + 0.6 * (point - origin), which moves further away from the
        // origin. For example, with origin 0 and point 10, loading happens around 16.
        la -= lg;
        ln -= lh;
        la = FixedMath.multiply(xa, la);
        ln = FixedMath.multiply(xa, ln);
        point.latitude += la;
        point.longitude += ln;
        this.loadRoute(point, this.lastTime);

    }

    /**
     * retrieves the curent center
     * point to be used with display at zero angle.
     * @return the display center
     */
    public GeoCoordinate getViewPoint() {

        GeoCoordinate gp = null;
        GameState m = null;

        // Mode 3 uses the center of the tertiary tile's bounds as a new object. Other modes return
        // the origin of the secondary tile, falling back to the primary tile.
        if (isModeThree() && this.tertiaryTile != null) {

            // use the tile center in mode 3
            gp = new GeoCoordinate();

            this.tertiaryTile.getNetworkInfo()
                    .centerInto(gp);
            return gp;
        }

        m = this.secondaryTile;
        m = m != null ? m : this.primaryTile;

        return m != null
                ? m.getOrigin()
                : null;
    }

    /**
     * retrieves the bounds of the primary tile.
     * @return the bounds, or <code>null</code>
     */
    public BoundingBox getCurrentTile() {
        GameState t = this.primaryTile;
        return null != t ? t.getNetworkInfo() : null;
    }

    /**
     * determines whether a map tile is ready.
     * @return <code>true</code> when a map tile is available
     */
    public boolean isTileReady() {
        boolean b = false;

        // With a primary tile present this returns true at once. Without one, the background map
        // record is checked and the user may be asked before a background search is started.
        if (null == this.primaryTile) {


            try {

                b = AppController.getInstance()
                        .getServices()
                        .exists("nx.bgmap.0");
            }
            catch (WrappedIOException e) {
                // treated as not available
                ;
            }

            if (!b) {
                // The background search is cancelled if the dialog returns false or the map loader
                // is not available.
                if (!MessageDialog.askNoByKeys(104,
                        31)) {

                    return false;
                }
                if (!MapLoader.checkAvailable()) {
                    return false;
                }
            }

            return this.startSearchBg();
        }

        return true;
    }

    /**
     * connects the view to this controller.
     * @param view the view
     */
    public void setCallback(TripListener view) {

        this.callback = view;
    }

    /**
     * sets the navigation mode and registers the player.
     * @param mode the requested mode
     * @param player the associated player or <code>null</code>
     */
    public void setMode(int mode, PlayerControls player) {
        this.mode = mode;
        this.listener.setListener(player);
        TripListener t = this.callback;

        if (null == t) {

            return;
        }

        // Overlay and route fields are only read and written under syncLock. Without a callback,
        // the overlay stays untouched.
        synchronized (syncLock) {

            // render the route overlay if available
            if (routeInfo != null) {
                RouteSearch c;
                int pos = this.routeInfo.getRouteMode();

                // An existing RouteSearch overlay is reused. Only a newly created one resets the
                // listener progress to the route count.
                if (this.overlay instanceof RouteSearch) {
                    c = (RouteSearch) this.overlay;
                }
                else {

                    c = new RouteSearch(
                            this.routeInfo,
                            this.routeBuilder,
                            this.listener);

                    this.listener
                            .setProgress(pos);

                    this.overlay = c;
                }

                t.onSettingsLoaded(this.overlay);

                t.onTripSaved(this.routeInfo,
                        this.routeBuilder.getResources(),
                        c,
                        this.routeInfo.getDuration(0),
                        pos);
            }
            else if (this.overlay != null) {
                t.onSettingsLoaded(this.overlay);
            }
            else if (mode == 1 && this.overlay == null && null != this.primaryTile) {
                // create an overlay for the primary tile
                this.overlay = new RouteNavigator(
                        this.primaryTile
                        .getTrackStore());
            }
        }
    }

    /**
     * stores the position and, in mode 1, loads or shifts the map
     * around it.
     * @param p the current position
     * @param course the current course
     * @param duration the time used to select the cached tiles
     */
    public void onPosition(GeoCoordinate p, GeoCoordinate course, long duration) {

        this.setStartPoint(p);

        if (isModeOne()) {
            // In mode 1, once the last time passes the cache threshold, no tile loading is done;
            // the start point is still stored.
            if (SpanBuckets.exceedsThreshold(lastTime)) {
                return;
            }

            Vector nearTiles = this.tileCache
                    .bucketForDuration(duration);

            GameState tile = SpanBuckets
                    .findMatch(startPoint,
                    nearTiles);

            if (null == tile) {

                // load a new map for the point
                this.loadRoute(startPoint, this.lastTime);
            }
            else {

                this.snapPoint(startPoint, tile);
            }

        }
    }

    /**
     * sets the start point defined as position
     * @param pos the current location
     */
    public void setStartPoint(GeoCoordinate pos) {

        if (pos == null) {
            // reset case
            this.startPoint = null;
        }
        else if (null != this.startPoint) {
            // update case
            this.startPoint.copyFrom(pos);
        }
        else {
            // new case
            this.startPoint = new GeoCoordinate(pos);
        }
    }

    /**
     * indicates if the map is attached
     * to a waypoints source or not.
     * @return <code>true</code> if a source is available
     */
    public boolean hasSource() {

        RouteCursor2 points = this
                .getSourceItem();

        return points != null;
    }

    /**
     * starts a route from a copy of the current source.
     * @param pos the start position
     */
    public void startFromIndex(int pos) {
        this.startFromIndex(pos, null);
    }

    /**
     * starts a route from a copy of the current source.
     * @param pos the start position
     * @param p the position reader to use, or <code>null</code>
     * for the default one
     * @see #startFromIndex(int)
     */
    public void startFromIndex(int pos, LocationSource p) {

        if (!this.hasSource()) {
            return;
        }

        RouteCursor2 points = this
                .getSourceItem();

        // duplicate the route to keep the original instance safe
        points = new RouteCursor2(
                points);

        points.setRepeating(true);
        CommandFlow.finishCopy(points);

        this.source.clearTimestamp();
        this.startCursor(points, pos, p);
    }

    /**
     * starts a route if no task is running, the retry delay has
     * passed and the start is allowed.
     * @param duration the current time value
     * @param point  the current map location
     * @return <code>true</code> if a route was started or a task is running
     */
    public boolean tryStart(long duration, GeoCoordinate point) {

        // Starts only when no blocking task runs, the backoff is due, and either the restricted
        // flag is set or GPS is enabled and the connection manager covers the point. The return
        // value is then true when a blocking task is running.
        if (!worker.isCurrentTaskBlocking() && rangeIndex.isDue(duration)
                && (this.restricted || this.gpsEnabled && AppController.getInstance().
                getConnectionManager().containsPoint(point))) {

            this.startFromIndex(0);
            return true;
        }

        return worker.isCurrentTaskBlocking();
    }

    /**
     * cancels the blocking tasks of the worker.
     * @return <code>true</code> if tasks were cancelled
     */
    public boolean processQueue() {
        if (this.worker.cancelBlockingTasks()) {
            // The backoff is only advanced when tasks were actually cancelled.
            this.rangeIndex.advance();

            return true;
        }

        return false;
    }

    /**
     * resets queued tasks.
     */
    public void stopWorker() {
        this.worker
                .clear();
    }

    /**
     * defines whether the GPS can be used.
     * @param enable if <code>true</code> the GPS will be used.
     */
    public void setGpsEnabled(boolean enable) {
        this.gpsEnabled = enable;
    }

    /**
     * returns the GPS enabled state.
     * @return <code>true</code> if the GPS is enabled.
     */
    public boolean isGpsEnabled() {
        return this.gpsEnabled;
    }

    /**
     * flag defining whether GPS is enabled for navigation.
     */
    private volatile boolean gpsEnabled;

    /**
     * sets the given points as source and starts a route.
     * @param points the new source
     * @param pos the start position
     */
    public void startWith(RouteCursor2 points, int pos) {
        // set the points as the current source
        this.source.setWaypoints(points);

        this.startCursorNoGps(points, pos);
    }

    /**
     * starts the given route.
     * @param pts the route points
     * @param pos the starting position
     * @see #startCursor(RouteCursor2, int, LocationSource)
     */
    private void startCursorNoGps(RouteCursor2 pts, int pos) {

        this.startCursor(pts, pos, null);
    }

    /**
     * starts the given route.
     * @param pts the route points
     * @param pos the start position
     * @param p the position reader to use, or <code>null</code>
     */
    private void startCursor(RouteCursor2 pts, int pos, LocationSource p) {
        // get the first member of the data source
        GpsCoordinate current = (GpsCoordinate) pts
                .current();
        GeoCoordinate a = null;

        // Only typed records are replaced by the live position. Other records are queued unchanged
        // with no direction.
        if (current instanceof TypedRecord) {

            a = new GeoCoordinate();
            GeoCoordinate tmp = new GeoCoordinate();

            boolean[] bindings = new boolean[2];

            // An explicit reader is used if one is given; otherwise the application location
            // provider is used.
            if (p == null) {
                // use the default position reader
                p = AppController.getInstance()
                        .getLocationProvider();

            }

            // A result of 1 means a value was obtained. Without a position, an error is shown and
            // no task is queued. Without a direction, the direction passed is null.
            bindings[0] = p.getCurrentCoordinate(tmp) == 1;
            bindings[1] = p.getDirection(a) == 1;

            if (!bindings[0]) {
                // no position: dont start the task
                TripListener targetListener = this.callback;

                if (null != targetListener) {
                    targetListener.showError(StringTable
                            .getString(638));
                }

                return;
            }

            if (!bindings[1]) {
                a = null;
            }

            // A repeating cursor has its current point overwritten in place, while others get a
            // new coordinate substituted.
            if (pts.isRepeating()) {
                // use the current
                // position as start point
                current.setFromCoordinate(tmp);

            }
            else {
                pts.replace(
                        current,
                   
                        new GpsCoordinate(
                        tmp));

            }
        }

        // the start task
        this.worker.enqueue(new RouteRequest2(
                pts,
                a,
                pos,
                this.tileListener));

       
    }

    /**
     * queues the given task.
     * @param e the task, ignored if <code>null</code>
     */
    public void enqueue(Task e) {

        if (null != e) {
            this.worker.enqueue(e);
        }
    }

    public void loadRoute(GeoCoordinate point, long time) {
        this.loadRoute(point, time, false);
    }

    /**
     * queues loading of a map around the given point.
     * @param point the center point
     * @param time the time value passed to the loader
     * @param reset if <code>true</code> no filter is passed to the worker
     */
    public void loadRoute(GeoCoordinate point, long time, boolean reset) {

        StringBuffer buf = new StringBuffer(StringTable
                .getString(89));

        // Unless reset is set, this controller is passed as the filter, so accept can drop loads
        // near a cached tile.
        this.worker.enqueueWithCallback(MapLoader
                .createRouteMap(buf.toString(),
                point,
                time,
                this.sourceListener),
                reset ? null : this);

    }

    /**
     * queues loading of a map around the given point and moves the view there.
     * @param point the new center
     * @param time the time value passed to the loader
     * @param reset if <code>true</code> no filter is passed to the worker
     */
    public void centerOn(GeoCoordinate point, long time, boolean reset) {

        this.loadRoute(point, time, reset);
        TripListener t = this.callback;

        if (null != t) {
            t.moveTo(point);
        }
    }

    /**
     * saves the given user-edited point of interest.
     * @param e the point of interest to save
     */
    public void saveRecord(ProfileData e) {
        this.worker.enqueue(
                new UpdateRecordCommand(e));
    }

    public void requestSearch(String v) {
        // The search is only queued when there is no secondary tile.
        if (this.secondaryTile == null) {
            // the request task
            this.worker.enqueue(new ResourceLoadTask(
                    StringTable.getString(548),
                    v,
                    this.tileListener,
                    this.getSourceItem()));
        }
    }

    /**
     * Search for locations within the given string.
     * @param cat the location category
     * @param v the location name to search
     */
    public void search(String cat, String v) {
        StringBuffer buf1 = new StringBuffer(
                StringTable
                .getString(523));
        buf1.append(' ').append(cat);

        this.worker.enqueue(new ResourceLoadTask(
                buf1.toString(),
                v,
                this.distanceListener,
                null));
    }

     public void searchBy(String v) {
        this.worker.enqueue(new ResourceLoadTask(
                StringTable
                .getString(523),
                v,
                this.overlayListener,
                null));
    }

    /**
     * runs the background map search.
     * @return the result of the background task launcher
     */
    public boolean startSearchBg() {
        return BackgroundTask.runTaskByIdSimple(523,
                new ResourceLoadTask(StringTable
                .getString(523),
                "nx.bgmap.0",
                this.overlayListener,
                null));
    }

    /**
     * checks if the map location contains the given point.
     * @param p the point to use
     * @return <code>true</code> if the point is contained
     * within the current map
     */
    public boolean containsPoint(GeoCoordinate p) {
        GameState tmp = this.secondaryTile;

        tmp = tmp == null ? this.primaryTile : tmp;

        return tmp != null
                ? tmp.getNetworkInfo().containsPoint(p)
                : false;
    }

    /**
     * stores the center of the current map into the given point.
     * @param p the point receiving the center
     * @return <code>true</code> if a map is available
     */
    public boolean centerInto(GeoCoordinate p) {
        GameState tmp = this.secondaryTile;
        tmp = tmp == null ? this.primaryTile : tmp;
        if (tmp != null) {
            tmp.getNetworkInfo().centerInto(p);
            return true;
        }

        return false;
    }

    /**
     * indicates whether the result of a task shall be accepted.
     * @param task the task to check
     * @return <code>false</code> for a map load whose point is
     * within range of a cached tile
     */
    public boolean accept(Task task) {

        if (task instanceof MapLoader) {

            MapLoader rb = (MapLoader) task;

            GeoCoordinate p = new GeoCoordinate(
                    rb.getSource());
            GameState tmp = SpanBuckets
                .findMatch(p,
                        this.tileCache
                        .bucketForDuration(rb.getMapId()));

            if (tmp != null) {
                BoundingBox box = tmp
                        .getNetworkInfo();

                // A load is rejected when its point lies within 0.6 of the cached tile's height
                // from that tile's origin, the same test that snapPoint uses.
                return !SpanBuckets
                        .isWithinRange(p,
                        tmp.getOrigin(),
                        box.getHeightMeters(),
                        SNAP_TOLERANCE);

            }
        }

        return true;
    }

    /**
     * retrieves the maximum distance for the bounding box.
     * @param b the box instance to use
     * @return the <em>longer</em> side distance
     */
    public static long boxSpan(BoundingBox b) {
        // Measures the taller side along the min X meridian and otherwise the wider side along min
        // Y; on a tie, the width is used.
        return b.getHeight() > b.getWidth()
                ? GeoMath.approxDistance(b
                        .getMinY(),
                b.getMinX(), b.getMaxY(), b.getMinX()) : GeoMath
                .approxDistance(b
                        .getMinY(), b.getMinX(), b
                        .getMinY(), b.getMaxX());

    }

    /**
     * retrieves the bounds holder.
     * @return the bound holder
     */
    public LocationCache getBoundsHolder() {

        return this.bounds;
    }

    /**
     * updates the overlay with the current navigation state.
     * 
     * @param p the current point
     * @param c the current course
     * @param d the time value
     * @param t an additional point
     * @return <code>true</code> if the overlay is available
     */
    public boolean updateOverlay(GeoCoordinate p,
            GeoCoordinate c,
            long d,
            GeoCoordinate t) {
        synchronized (syncLock) {

            if (null != this.overlay) {
                this.overlay.update(
                        p,
                        c,
                        d,
                        t);

                return true;
            }

            return false;
        }
    }

    /**
     * Recreates the navigation overlay, keeping its listener.
     */
    public void resetOverlay() {
        synchronized (syncLock) {
            if (null != this.overlay) {

                StatusListener c = this.overlay
                        .getListener();

                // The new navigator is built from the current route data, which may be null after
                // resetState; the previous listener is carried over.
                this.overlay = new RouteNavigator(
                        this.routeBuilder);
                this.overlay.setListener(c);
            }
        }
    }

    /**
     * Resets all cached state and clears internal storage.
     */
    public void resetState() {

        // Route fields are cleared under syncLock and tiles under the thread lock, one after the
        // other, so the two locks are never held together. The primary tile is kept.
        synchronized (this.syncLock) {
            this.overlay = null;
            this.routeInfo = null;
            this.routeBuilder = null;
            this.tileCache.clearBuckets();
        }

        this.lock.lock();
        try {
            this.secondaryTile = null;
            this.tertiaryTile = null;
        }
        finally {
            this.lock.unlock();
        }
    }

    /**
     * retrieves the registered callback.
     * @return the listener instance
     */
    public TripListener getListener() {

        return this.callback;
    }

    /**
     * indicates if a route has been delivered for guidance.
     * @return <code>true</code> while route information is held
     */
    public boolean hasRoute() {
        synchronized (this.syncLock) {
            return this.routeInfo != null;
        }
    }

    /**
     * retrieves the position last stored with setStartPoint.
     * @return the position, or <code>null</code> if none is known
     */
    public GeoCoordinate getLastPosition() {
        return this.startPoint;
    }

    /**
     * retrieves a copy of the last source point; one should
     * first ensure that a source is available using the
     * {@link #hasSource()} method.
     * @return the last point, or <code>null</code> without a source
     */
    public GeoCoordinate getSourceBounds() {
        GeoCoordinate p = null;

        if (this.hasSource()) {
            p = new GeoCoordinate(
                    this.getSourceItem().getLast());

        }

        return p;
    }

    /**
     * retrieves the name of the current source location.
     * @return the source name
     */
    public String getSourceName() {
        RouteCursor2 points = this
                .getSourceItem();
        // This advances the shared source cursor, so calling it moves the current position; it
        // assumes a source exists.
        points.advance(true, true);
        return points.current()
                .getDisplayName();

    }

    /**
     * checks the source state.
     * @return the result of the source check
     */
    public boolean isSourceLocked() {
        RouteCursor2 points = this
                .getSourceItem();
        return points.hasFollowingRegular();
    }

    /**
     * replaces the source listeners by the given one.
     * @param replace also registers the waypoint store when true
     * @param l the listener to register
     */
    public void setListener(boolean replace,
            PositionListener l) {
        RouteCursor2 points = this
                .getSourceItem();

        // Any listeners already on the source are dropped, not only earlier ones set here.
        points.clearListeners();
        points.addListener(l);

        if (replace) {
            points.addListener(this.source);

        }

    }

    /**
     * unregisters a given listener.
     * @param l the object to unregister
     */
    public void removeListener(PositionListener l) {
        this.getSourceItem()
                .removeListener(l);
    }

    /**
     * runs the garbage collector and drops the primary tile
     * if not enough memory is free.
     * @param inMaxFree memory subtracted from the free memory
     * @param expectedFree the free memory expected
     * @return <code>true</code> if the primary tile was dropped
     */
    private boolean ensureMemory(int inMaxFree, int expectedFree) {
        boolean b = false;

        // Five gc calls 50 ms apart give collection a chance before free memory is measured.
        for (int i = 0; i < 5; i++) {
            System.gc();

            try {
                Thread.sleep(50);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The primary tile is dropped when free memory minus inMaxFree is below expectedFree. For
        // example, with 900000 free, 200000 and 800000, 700000 < 800000, so it is dropped.
        if (Runtime.getRuntime().freeMemory() - inMaxFree < expectedFree) {

            this.clearPrimaryTile();
            b = true;

            for (int i = 0; i < 5; i++) {
                System.gc();
                try {
                    Thread.sleep(50);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Runtime.getRuntime()
                    .freeMemory();

        }

        return b;

    }

    /**
     * retrieves the flag set by setRestricted.
     * @return the flag
     */
    public boolean isStopped() {
        return restricted;
    }

    /**
     * updates the position and course over the current route overlay.
     * @param p the current <code>position</code>
     * @param course the selected map <code>course</code>
     * @param time the <code>time</code> value
     */
    public void moveOverlay(GeoCoordinate p,
                            GeoCoordinate course,
                            long time) {

        // The overlay is read without syncLock; the local copy keeps the null check and the call
        // on the same object.
        RouteNavigator virt = this.overlay;
        if (null != virt) {
            virt.onPosition(p, course, time);

        }

    }

    // accessors used by the task callbacks

    static ThreadLock lockOf(MapController controller) {
        return controller.lock;
    }

    static GameState setSecondaryTile(MapController controller, GameState tile) {
        controller.secondaryTile = tile;
        return tile;
    }

    static SpanBuckets tileCacheOf(MapController controller) {
        return controller.tileCache;
    }

    static boolean ensureMemoryFor(MapController controller, int inMaxFree, int expectedFree) {
        return controller.ensureMemory(inMaxFree, expectedFree);
    }

    static TripListener callbackOf(MapController controller) {
        return controller.callback;
    }

    static Object syncLockOf(MapController controller) {
        return controller.syncLock;
    }

    static WaypointStore sourceOf(MapController controller) {
        return controller.source;
    }

    static RouteIndex setRouteInfo(MapController controller, RouteIndex info) {
        controller.routeInfo = info;
        return info;
    }

    static DataBinding setRouteBuilder(MapController controller, DataBinding builder) {
        controller.routeBuilder = builder;
        return builder;
    }

    static RouteIndex routeInfoOf(MapController controller) {
        return controller.routeInfo;
    }

    static DataBinding routeBuilderOf(MapController controller) {
        return controller.routeBuilder;
    }

    static PlaybackController listenerOf(MapController controller) {
        return controller.listener;
    }

    static RouteNavigator setOverlay(MapController controller, RouteNavigator overlay) {
        controller.overlay = overlay;
        return overlay;
    }

    static RouteNavigator overlayOf(MapController controller) {
        return controller.overlay;
    }

    static GameState setTertiaryTile(MapController controller, GameState tile) {
        controller.tertiaryTile = tile;
        return tile;
    }

    static GameState setPrimaryTile(MapController controller, GameState tile) {
        controller.primaryTile = tile;
        return tile;
    }
}
