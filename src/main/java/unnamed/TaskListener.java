package unnamed;

import java.util.Hashtable;

class TaskListener implements ActionListener {

    private final MapController owner;

    TaskListener( final MapController owner ) { this.owner = owner; }

    /**
     * The lock is released in finally, and an interrupted acquire skips the reset without
     * reporting it.
     */
    public void onIndexSelected( final int itemIndex ) {
        try {
            MapController.getLock( owner ).acquire();
                try {
                    MapController.setGameState( owner, (GameState) null );
                    MapController.setProcessor( owner, null );
                } finally {
                    MapController.getLock( owner ).release();
                }
        } catch( InterruptedException ignored ) {
        }
        final TextHandler display = MapController.getDisplay( owner );
        if( display != null ) {
            final StringBuffer sb = new StringBuffer();
            sb.append( StringTable.getString( 85 ) ).append( '\n' ).append( StringTable.getString( 508 ) );
            display.showText( sb.toString() );
        }
    }

    public void onShow() {
    }

    public void onEvent( final GameState gameState, final Object samples ) {
        try {
            MapController.getLock( owner ).acquire();
            try {
                // Processing happens under the controller lock, and the display refresh happens
                // under the separate navigator lock.
                MapController.getProcessor( owner ).process( gameState, (SizeInfo)samples );
            } finally {
                MapController.getLock( owner ).release();
            }
        }
        catch( InterruptedException ignored ) { }
        final Callback display = MapController.getDisplay( owner );
        synchronized( MapController.getNavigatorLock( owner ) ) {
            MapController.setNavigator( owner, new RouteNavigator( gameState.getTrackStore() ) );
            if (display != null) {
                display.refresh( MapController.getViewData( owner ) );
            }
        }
    }

    public void onHide() {
        final Callback display = MapController.getDisplay( owner );
        if( display != null ) {
            display.reset();
            display.clear();
            final Hashtable ht = new Hashtable(1);
            // Signals the display that a new map is starting.
            ht.put("NEW_MAP","");
            display.setProperties(ht);
        }
    }

    public void onClose() {
        final Callback display = MapController.getDisplay( owner );
        if( display != null ) {
            display.close();
        }
    }

}
