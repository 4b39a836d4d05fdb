/*
 * Action listener that forwards list and task events to a MapController through its static
 * accessors. Tile and route changes happen under the controller's lock and are unlocked in a
 * finally block. Checked exceptions around the locking are swallowed, while runtime ones
 * propagate. Each display update goes through the controller's callback and is skipped when that
 * callback is null.
 */
package unnamed;

import java.util.Hashtable;

class TaskListener implements ActionListener {

    private final MapController owner;

    TaskListener( final MapController owner ) { this.owner = owner; }

    /**
     * Clears the secondary and tertiary tiles, then shows two string table lines joined by a
     * newline; itemIndex is not used.
     */
    public void onIndexSelected( final int itemIndex ) {
        try {
            MapController.lockOf( owner ).lock();
                try {
                    MapController.setSecondaryTile( owner, (GameState) null );
                    MapController.setTertiaryTile( owner, null );
                } finally {
                    MapController.lockOf( owner ).unlock();
                }
        } catch (RuntimeException ignored) { throw ignored; } catch (Exception ignored) {
        }
        final TextHandler display = MapController.callbackOf( owner );
        if( display != null ) {
            final StringBuffer sb = new StringBuffer();
            sb.append( StringTable.getString( 85 ) ).append( '\n' ).append( StringTable.getString( 508 ) );
            display.showText( sb.toString() );
        }
    }

    public void onShow() {
    }

    /**
     * Inserts the samples into the tile cache as a route for this state; samples must be a
     * SizeInfo, or the cast throws ClassCastException.
     */
    public void onEvent( final GameState gameState, final Object samples ) {
        try {
            MapController.lockOf( owner ).lock();
            try {
                MapController.tileCacheOf( owner ).insertRoute( gameState, (SizeInfo)samples );
            } finally {
                MapController.lockOf( owner ).unlock();
            }
        }
        catch (RuntimeException ignored) { throw ignored; } catch (Exception ignored) { }
        final TripListener display = MapController.callbackOf( owner );
        // Setting the overlay and passing it to the display happen in one synchronized block, so
        // the display is handed the overlay just built from the state's track store.
        synchronized( MapController.syncLockOf( owner ) ) {
            MapController.setOverlay( owner, new RouteNavigator( gameState.getTrackStore() ) );
            if (display != null) {
                display.onSettingsLoaded( MapController.overlayOf( owner ) );
            }
        }
    }

    /**
     * Resets the display and clears its text, then sends a one-entry table whose key is NEW_MAP
     * and whose value is empty.
     */
    public void onHide() {
        final TripListener display = MapController.callbackOf( owner );
        if( display != null ) {
            display.resetDisplay();
            display.clearText();
            final Hashtable ht = new Hashtable(1);
            ht.put("NEW_MAP","");
            display.onDataReceived(ht);
        }
    }

    public void onClose() {
        final TripListener display = MapController.callbackOf( owner );
        if( display != null ) {
            display.close();
        }
    }

}
