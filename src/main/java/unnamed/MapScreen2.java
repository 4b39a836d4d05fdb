/*
 * Map screen for browsing a trip, with a player record holding start and end points and a travel
 * time that the clock selector controls. update() seeds the player from the owner's travel time
 * and last position, submits it to the map view, reports it to the owner and enters the run loop.
 * Key input and drags move the player, left and right step the clock, and menu choices or saved
 * trips recenter it. Each of these paths ends in updateView, which re-syncs the time from the
 * clock, tells the owner when it changed and resubmits the player.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class MapScreen2 extends GameScreen
{
    private final TimedValueSelector        clock;
    private final DistanceInfoOverlay       tracker;
    private boolean                         dragging;

    private MapScreen2(MapController owner)
    {
        super(owner);

        this.player             = new Position();

        owner.setCallback(this);

        this.clock  = new TimedValueSelector();

        this.tracker    = new DistanceInfoOverlay();
        // The order of these calls sets the order of the canvas children.
        this.canvas.addFirstChild(this.tracker);
        this.canvas.addFirstChild(this.pressTracker);
        this.canvas.addFirstChild(clock);

        // Add overlays.
        this.canvas.addFirstChild(this.mapView);
    }

    public void update()
    {
        owner.setMode(2, null);

        ServiceHub                 sst =
            AppController.getInstance().getProfileStore();
        PreferenceRegistry   prefs   = sst.getSettings();
        boolean                     dns =
            prefs.getBoolean("user.day_night_switching", true);

        if (dns)
        {
            SunCalculator    dns0    =
                AppController.getInstance().getDayNightSwitcher();
            dns0.refresh();
        }

        // Set travel time from input parameters.
        long    dur = owner.getTravelTime();
        // player.y carries the travel time, the same value the clock receives below.
        this.player.y = dur;
        this.player.browseMode = true;
        this.tracker.setVisible(true);

        this.clock.setLooping(false);
        this.clock.setEnabled(false);
        this.clock.setValueIfChanged(dur);

        GeoCoordinate   sp  = owner.getLastPosition();

        // With no last position the start point keeps its current value.
        if (sp != null)
        {
            this.player.start.copyFrom(sp);
        }
        
        // The end is derived from the start here; updateView only re-derives it when the two are
        // equal.
        GameScreen.addOffset(this.player.end, this.player.start);
        
        updateView();

        // Rerender whole display.
        mapView.resumeRendering();

        // The last argument is true here, while updateView passes false when it reports a changed
        // time.
        owner.update(this.player.start, this.player.end, this.player.y, true);
    
        runLoop();
    }

    public static MapScreen2 create(MapController owner)
    {
        return new MapScreen2(owner);
    }

    /**
     * staged must come from captureState: index 0 feeds the GPS flag, index 1 the restricted flag.
     */
    protected void restoreState(boolean[] staged)
    {
        owner.setGpsEnabled(staged[0]);
        owner.setRestricted(staged[1]);
    }

    protected boolean[] captureState()
    {
        // Records both owner flags before switching both off; restoreState reapplies them in the
        // same order.
        boolean[]   staged  = new boolean[] { owner.isGpsEnabled(), owner.isStopped() };

        owner.setGpsEnabled(false);
        owner.setRestricted(false);

        return staged;
    }

    protected boolean onAction(boolean forward)
    {
        this.appendText(StringTable.getString(509));
        return true;
    }

    private final void updateView()
    {
        // Change ending position if same as starting position.
        if (this.player.start.equals(this.player.end))
        {
            GameScreen.addOffset(player.end, player.start);
        }

        player.freeMode = false;
        player.dirty    = true;
        player.x  = 524288L;

        // Set travel time if different.
        if (player.y != this.clock.getValue())
        {
            // The clock value wins: a differing player.y is replaced and the owner is told, with
            // false as the last argument.
            player.y = this.clock.getValue();
            owner.update(player.start, player.end,
                player.y, false);
        }

        // Apply to the map view.
        this.mapView.submit(player);
    }

    /**
     * onLeft and onRight rebuild the view only when the clock step reports a change.
     */
    protected void onLeft()
    {
        if (clock.stepDown())
        {
            updateView();
        }
    }

    protected void onRight()
    {
        if (clock.stepUp())
        {
            updateView();
        }
    }

    public final void onPress(int x, int y)
    {
        // A press outside the tracker menu closes it before the base class handles the press.
        if (pressTracker.isShown() && !pressTracker.isOverMenu(x, y))
        {
            pressTracker.hide();
        }

        super.onPress(x, y);

        // Remembers whether the press began on the tracker, so onRelease only acts on arrows or
        // menu for such presses.
        dragging    = pressTracker.isOverAny(x, y);
    }

    public final void onRelease(int x, int y)
    {
        super.onRelease(x, y);

        // Checks run in order and the first match wins: the averageColor test, then a right tap on
        // the bottom bar, then the tracker parts.
        if (canvas.averageColor(x, y))
        {
            navigateBack();
        }
        else if (canvas.isBottomBarTapRight(x, y))
        {
            checkExit();
        }
        else if (dragging)
        {
           if (pressTracker.isOverArrowLeft(x, y))
           {
               onRight();
           }
           else if (pressTracker.isOverArrowRight(x, y))
           {
               onLeft();
           }
           else if (pressTracker.isOverMenu(x, y))
           {
               pressTracker.selectAt(x, y);
               dispatchMapped(16);
           }
        }
    }

    protected void applyInput(boolean left, boolean up,
        boolean right, boolean down)
    {
        // Clock values at or below fixed 2 double the step count for finer moves. Example: scaled
        // width 240 with a larger clock value gives 8 steps of 30 pixels, and with a smaller one
        // 16 steps of 15 pixels.
        long    shiftScale  =
            clock.getValue() <= FixedMath.toFixed(2L) ? 2L : 1L;
        int     numSteps    = (int) shiftScale * 8;
        int     incrx       = ((ScalingCanvas) this.canvas).getScaledWidth() / numSteps;
        int     incry       = this.canvas.getHeight() / numSteps;
        // Left beats right and up beats down when both are held.
        int     dx          = (left ? -1 : (right ? 1 : 0)) * incrx;
        int         dy          =
            (up ? -1 : (down ? 1 : 0)) * incry;

        onDrag(dx, dy);
    }

    protected void onDrag(int rdx, int rdy)
    {
        // Scroll player map.
        this.moveObject(rdx, rdy, player);

        // The owner learns the new position before updateView resubmits the player.
        owner.onPosition(player.start, player.end, player.y);

        updateView();
    }

    protected void showMenu()
    {
        Vector  dirs    = owner.getVisibleTiles();

        SelectionResolver    cid = new SelectionResolver(dirs);

        // When runSelection returns false the player is left untouched.
        if (cid.runSelection())
        {
            this.player.speedIndex  = cid.getSelectedIndex();
            this.player.zoomIndex  = cid.getResultCode();
            this.player.angleIndex  = cid.getInsertIndex();
            this.player.anchor  = cid.getResult();
            GeoCoordinate    gpp =
                this.player.anchor;

            // Either index set means a path is computed; otherwise a non-null anchor is jumped to
            // directly. updateView runs after any successful selection, even when neither branch
            // applies.
            if ((this.player.speedIndex != -1) ||
                (this.player.angleIndex != -1))
            {
                // Figure up a path to get there.
                BoundingBox gba = GameScreen.findPathTo(dirs, this.player);
                applyBounds(gba);
            }
            else if (gpp != null)
            {
                // Just jump to the chosen location.
                this.player.start.copyFrom(this.player.anchor);
                GameScreen.addOffset(player.end, player.start);

                // Get how long it takes.
                long    speed   = estimateCost(dirs, player.zoomIndex);
                this.clock.setValue(speed);
            }

            updateView();
        }
    }

    /**
     * Centers the start in the box, re-derives the end and sets the clock to the box's length.
     * Callers then run updateView to push that time to the owner.
     */
    private void applyBounds(BoundingBox ngbb)
    {
        ngbb.centerInto(this.player.start);
        GameScreen.addOffset(this.player.end, this.player.start);

        // Get how long it takes.
        this.clock.setValue(GameScreen.computeLength(ngbb));
    }

    protected void tick()
    {
        SoundPlayer   ohp =
            AppController.getInstance().getWorker();

        // getWorker may return null, so playback is only stopped when a worker exists.
        if (ohp != null)
        {
            ohp.stopPlayback();
        }
    }

    public void onSuspend()
    {
        this.mapView.clearState();
    }

    public void onSettingsLoaded(RouteNavigator led)
    {
    }

    public void onDataReceived(Hashtable params)
    {
        // This screen shows no single POI, so the task parameters are not used.
    }

    public void onTripSaved(RouteIndex gpb, ItemLoader gc, 
        RouteSearch mpc, long od, int dim)
    {
        // Feed navigation details to tracker.
        this.tracker.setDistanceAndTime(od, dim);

        // Update position.
        this.applyBounds(gpb.getBounds());
        // applyBounds changed the clock, so updateView is needed to report the new time to the
        // owner.
        updateView();
    }

    public void onHide()
    {
        // Zeroes the tracker figures that onTripSaved sets.
        this.tracker.setDistanceAndTime(0L, 0L);
    }

    public void handleExtras(Hashtable attrs)
    {
    }

    public void onMessage(String dim)
    {
    }
}
