/*
 * Drives the map menu: run shows a main menu and acts on the chosen option until the menu is
 * cancelled or an action leaves the map screen. Options are recognised by reference identity
 * against the fields, so every menu must be built from those instances. Point browsing loops
 * through map snapshots and per-point actions in handleItem. Map providers go through
 * showProviderMenu, which returns a small code telling run what to do next; that code is built
 * from applyProvider results and from loading a map file.
 */
package unnamed;

public class MapMenuController {

    /**
     * These are fixed option instances; run and showProviderMenu compare selections against them
     * with ==, so fresh copies would never match.
     */
    private final LabeledValue firstChoice = new LabeledValue(525);
    private final LabeledValue secondChoice = new LabeledValue(500);
    private final LabeledValue thirdChoice = new LabeledValue(530);
    private final LabeledValue fourthChoice = new LabeledValue(529);
    private final LabeledValue fifthChoice = new LabeledValue(234);
    private final LabeledValue sixthChoice = new LabeledValue(526);
    private LabeledValue[] mainChoices;
    private LabeledValue[] providerChoices;
    private final AppController app;

    public MapMenuController(AppController app) {
        this.app = app;
    }

    private Callback buildMainMenu() {
        boolean loggedIn = this.app.isLoggedIn();
        // Three base entries, plus two more for logged-in users.
        int n = 1 + 2;
        if (loggedIn) {
            n += 2;
        }
        this.mainChoices = new LabeledValue[n];
        // The menu order is third, first, fifth, followed by second and fourth for logged-in
        // users.
        this.mainChoices[0] = this.thirdChoice;
        this.mainChoices[1] = this.firstChoice;
        this.mainChoices[2] = this.fifthChoice;
        if (loggedIn) {
            this.mainChoices[3] = this.secondChoice;
            this.mainChoices[4] = this.fourthChoice;
        }
        return this.app.getScreenManager().show(StringTable.getString(528), this.mainChoices);
    }

    private Callback buildProviderMenu() {
        String[] names = this.app.getProfileStore().getRouteStore().getNames();
        // There is one entry per stored route name, in store order, so a menu index also indexes
        // the route store; sixthChoice comes last, and with no names it is the only entry.
        this.providerChoices = new LabeledValue[(1 + names.length)];
        for (int i = 0; i < names.length; i++) {
            this.providerChoices[i] = new LabeledValue(names[i]);
        }
        this.providerChoices[names.length] = this.sixthChoice;
        return this.app.getScreenManager().show(StringTable.getString(526), this.providerChoices);
    }

    private void openMap(String mapName, String fileName) {
        // The stored map record is queued for loading into the view, as the background map is.
        this.app.getMapLayer().searchBy(fileName);
    }

    private void zoomTo(GeoCoordinate p) {
        // The zoom comes from the settings key and falls back to AbstractKeyMap.TABLE.timestamp
        // when the key is unset.
        zoomTo(p, this.app.getProfileStore().getSettings().getLong("mapview.zoom2d.value.static", AbstractKeyMap.TABLE.timestamp));
    }

    private void zoomTo(GeoCoordinate p, long zoom) {
        this.app.getMapLayer().loadRoute(p, zoom);
    }

    private void showRouteTo(GpsCoordinate dst, MapController m) {
        // Without a current position nothing is shown; otherwise the view is centred on that
        // position before the route to dst is drawn.
        GpsCoordinate src = CoordinateWaiter.obtainCoordinate(this.app.getLocationProvider());
        if (src != null) {
            zoomTo(new GeoCoordinate(src));
            MapScreen.createRouteView(m, dst, true).update();
        }
    }

    public void run() {
        // The main menu callback is created once here, and its snapshot is read on each pass.
        Callback mainMenu = buildMainMenu();
        while (true) {
            MapController m = this.app.getMapLayer();
            LabeledValue option = mainMenu.getSnapshot().target;
            if (option == null) {
                return;
            }
            if (option == this.firstChoice || option == this.thirdChoice) {
                RouteGroups statsStore = AppController.getInstance().getProfileStore().getStatsStore();
                GeoCoordinate p = null;
                // A destination is asked for when the third option was chosen, or when the
                // background map is hidden or its tile is not ready; otherwise p stays null and
                // the snapshot uses the map as it is.
                if (option == this.thirdChoice || !this.app.getProfileStore().getSettings().getBoolean("user.bgmap_visible", true) || !m.isTileReady()) {
                    GpsCoordinate rec = LocationPicker.pickDestination();
                    if (rec == null) {
                        // Cancelling the destination picker returns to the main menu.
                        continue;
                    }
                    p = new GeoCoordinate(rec);
                    if (rec instanceof ProfileData) {
                        statsStore.setGroup(((ProfileData) rec).getSlot());
                    }
                }
                // Each point picked on the map is recorded and offered to handleItem. The stats
                // store is closed on both ways out: run exits when handleItem reports a finished
                // action, and the main menu returns when no point is picked.
                while (true) {
                    GpsCoordinate rec = MapScreen.renderSnapshot(AppController.getInstance().getMapLayer(), p);
                    if (rec == null) {
                        statsStore.close();
                        break;
                    } else {
                        RecentPoints.recordPoint(rec);
                        if (handleItem(rec)) {
                            statsStore.close();
                            return;
                        }
                    }
                }
            } else if (option == this.secondChoice) {
                GpsCoordinate src = CoordinateWaiter.obtainCoordinate(this.app.getLocationProvider());
                if (src != null) {
                    zoomTo(new GeoCoordinate(src));
                    // A null destination opens the route view from the current position alone.
                    MapScreen.createRouteView(m, null, true).update();
                }
            } else if (option == this.fourthChoice) {
                GpsCoordinate dst = LocationPicker.pickLocation(StringTable.getString(358), LocationPicker.newPlaceMarker(), true);
                if (dst != null) {
                    showRouteTo(dst, m);
                }
            } else if (option == this.fifthChoice) {
                // Provider codes: -1 after a deletion keeps the menu, and 0 on cancel calls
                // buildMainMenu again. Codes 1 and 2 open the map view with false and 3 opens it
                // with true, and then run exits; any other code throws.
                switch (showProviderMenu()) {
                    case -1:
                        break;
                    case 0:
                        buildMainMenu();
                        break;
                    case 1:
                    case 2:
                        MapScreen.createMapView(m, false).update();
                        return;
                    case 3:
                        MapScreen.createMapView(m, true).update();
                        return;
                    default:
                        throw new RuntimeException();
                }
            }
        }
    }

    /**
     * Returns true when the action takes the user away from the map (details or routing), and
     * false when cancelled or after storing or bookmarking, so run keeps offering points. Errors
     * while showing details are displayed and still count as done.
     */
    public boolean handleItem(GpsCoordinate rec) {
        AppController app2 = AppController.getInstance();
        LabeledValue showDetails = new LabeledValue(254);
        LabeledValue addToStore = new LabeledValue(602);
        LabeledValue bookmark = new LabeledValue(632);
        LabeledValue routeTo = new LabeledValue(529);
        LabeledValue[] choice = new LabeledValue[]{showDetails, addToStore, bookmark, routeTo};
        DialogFactory sm = app2.getScreenManager();
        LabeledValue selection = sm.show("", choice).getSnapshot().target;
        if (selection == null) {
            return false;
        }
        if (selection == showDetails) {
            try {
                new NavigationController(app2).presentItem(CommandFlow.createWith(rec), app2.getMapLayer());
            } catch (AppException2 e) {
                e.display();
            }
            return true;
        }
        if (selection == addToStore) {
            // Storing and bookmarking confirm success with the same message; a failure shows
            // nothing.
            if (LocationPicker.selectPlace(rec)) {
                MessageDialog.showMessageKey(612);
            }
        } else if (selection == bookmark) {
            if (CommandFlow.tryAttach(rec, app2.getProfileStore().getHintStore().getWaypoints())) {
                MessageDialog.showMessageKey(612);
            }
        } else if (selection == routeTo) {
            showRouteTo(rec, app2.getMapLayer());
            return true;
        }
        return false;
    }

    /**
     * Returns 0 on cancel, 1 after a map file is loaded, or any nonzero code from applyProvider; a
     * zero from applyProvider rebuilds the list and asks again.
     */
    private int showProviderMenu() {
        Callback menu = buildProviderMenu();
        while (true) {
            MenuEntry m = menu.getSnapshot();
            if (m.target == null) {
                return 0;
            }
            if (m.target == this.sixthChoice) {
                String[] mapInfo = showFileMenu();
                if (mapInfo == null) {
                    // Cancelling the file menu returns to a freshly built provider list.
                    menu = buildProviderMenu();
                } else {
                    openMap(mapInfo[0], mapInfo[1]);
                    return 1;
                }
            } else {
                int idx = m.index;
                MapList store = this.app.getProfileStore().getRouteStore();
                String name = m.target.getName();
                // The menu index is passed to isEnabled, which relies on the order set by
                // buildProviderMenu.
                int result = applyProvider(name, store.getKeyForName(name), store.isEnabled(idx));
                if (result != 0) {
                    return result;
                }
                menu = buildProviderMenu();
            }
        }
    }

    private String[] showFileMenu() {
        ResourceTableLoader tableLoaderTask = new ResourceTableLoader();
        // The list is loaded by background task 511; if that fails, null is returned.
        if (!BackgroundTask.runTaskByIdSimple(511, tableLoaderTask)) {
            return null;
        }
        String[] paths = tableLoaderTask.getKeys();
        String[] descriptions = tableLoaderTask.getValues();
        int[] binSizes = tableLoaderTask.getFlags();
        if (paths.length == 0) {
            MessageDialog.showMessageKey(515);
            return null;
        }
        LabeledValue[] choices = new LabeledValue[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // Each label is the description plus the size divided by 1024 and truncated, so 5000
            // bytes shows "4" followed by the unit text.
            choices[i] = new LabeledValue(new StringBuffer().append(descriptions[i]).append(" (").append(binSizes[i] / 1024).append(StringTable.getString(512)).append(')').toString());
        }
        Callback menu = this.app.getScreenManager().show(StringTable.getString(516), choices);
        // Ask again until a map has been loaded or the menu is cancelled
        while (true) {
            MenuEntry m = menu.getSnapshot();
            if (m.target == null) {
                return null;
            }
            int idx = m.index;
            MapLoader load = MapLoader.createTileMap(paths[idx], descriptions[idx], binSizes[idx], new NoopListener(this));
            // A failed load shows the same file menu again; a successful one returns the loaded
            // map's name and file name.
            if (BackgroundTask.runTaskSimple(new StringBuffer().append(StringTable.getString(86)).append(": ").append(descriptions[idx]).toString(), load)) {
                return new String[]{load.getMapName(), load.getFileName()};
            }
        }
    }

    private int applyProvider(String name, String key, boolean canDelete) {
        LabeledValue showOnly = new LabeledValue(499);
        LabeledValue showOnGps = new LabeledValue(500);
        LabeledValue showContent = new LabeledValue(498);
        LabeledValue delete = new LabeledValue(494);
        // The flag only decides whether the GPS option is offered; delete appears in both lists.
        LabeledValue[] choice = canDelete ? new LabeledValue[]{showOnly, showOnGps, showContent, delete} : new LabeledValue[]{showOnly, showContent, delete};
        DialogFactory sm = this.app.getScreenManager();
        Callback menu = sm.show(new StringBuffer().append(StringTable.getString(496)).append(" \"").append(name).append('\"').toString(), choice);
        ServiceHub props = this.app.getProfileStore();
        while (true) {
            LabeledValue m = menu.getSnapshot().target;
            if (m == null) {
                return 0;
            }
            if (m == showOnly) {
                openMap(name, key);
                return 2;
            }
            if (m == showOnGps) {
                LocationSource provider = this.app.getLocationProvider();
                // When GPS is not ready or no position arrives, the menu is shown again.
                if (provider.isGPSReady() && CoordinateWaiter.obtainCoordinate(provider) != null) {
                    openMap(name, key);
                    return 3;
                }
            } else if (m == showContent) {
                // Shows the stored value of "map.provider.<name>", or "?" when that setting is
                // absent.
                String p = props.getSettings().getString(new StringBuffer().append("map.provider.").append(name).toString(), null);
                if (p == null) {
                    p = "?";
                }
                if (p != null) {
                    MessageDialog.showMessage(new StringBuffer().append(StringTable.getString(497)).append(": ").append(p).toString());
                }
            } else if (m == delete) {
                try {
                    // -1 is returned whether or not the removal succeeded; a failure only adds a
                    // warning.
                    props.getRouteStore().removeByName(name);
                } catch (WrappedIOException e) {
                    MessageDialog.showWarningKey(495);
                }
                return -1;
            } else {
                continue;
            }
        }
    }
}
