/*
 * Drives the menus through which the user picks, creates and manages stored points. The public
 * pickers all go through runPicker. It builds a list of LabeledValue entries from its flags and
 * the controller's state, shows it, and loops on the chosen entry until a source yields a
 * coordinate that passes the checks for that source. That coordinate is recorded in RecentPoints
 * and returned. Stored points come from the PointsSettings returned by getTimeStore, and paths
 * that add or update them then call releaseSession. List menus map rows back to points through a
 * Hashtable keyed by the row objects.
 */
package unnamed;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class LocationPicker {
    /**
     * With startPicker true and allowCoord false, the menu opens with labeledValue6 (only when
     * hasValidPosition) and labeledValue8, and there is no start coordinate to compare against.
     */
    static GpsCoordinate pickStart() {
        return runPicker(StringTable.getString(258), null, true, false, false);
    }

    /**
     * destination is passed as allowCoord, so when it is true the GPS entries are left out; start
     * is handed on to selectInteractively and isAcceptable as the reference point.
     */
    public static GpsCoordinate pickLocation(String title, GpsCoordinate start, boolean destination) {
        return runPicker(title, start, false, false, destination);
    }

    /**
     * allowMap is true here, which keeps the map entry out of the menu.
     */
    public static GpsCoordinate pickDestination() {
        return runPicker(StringTable.getString(249), null, false, true, false);
    }

    /**
     * Uses the same menu as pickDestination and wraps the result in a GeoCoordinate, or returns
     * null when the picker is cancelled.
     */
    public static GeoCoordinate pickCoordinates() {
        GpsCoordinate gpsCoordinate = runPicker(StringTable.getString(249), null, false, true, false);
        return gpsCoordinate == null ? null : new GeoCoordinate(gpsCoordinate);
    }

    /**
     * The menu order is fixed: labeledValue6 (when allowed) and labeledValue8 for a start picker,
     * then 3 and 4, then 1 unless startPicker, then 2 and 5, then the GPS entries, then the map
     * entry. labeledValue6 is added in at most one place, because the second addition is guarded
     * by !startPicker.
     */
    private static GpsCoordinate runPicker(String menuTitle, GpsCoordinate gpsCoordinate, boolean startPicker, boolean allowMap, boolean allowCoord) {
        GpsCoordinate gpsCoordinate2;
        // The loop below tells entries apart by object identity, so each choice must be its own
        // instance created in this call.
        LabeledValue labeledValue = new LabeledValue(353);
        LabeledValue labeledValue2 = new LabeledValue(350);
        LabeledValue labeledValue3 = new LabeledValue(354);
        LabeledValue labeledValue4 = new LabeledValue(351);
        LabeledValue labeledValue5 = new LabeledValue(352);
        LabeledValue labeledValue6 = new LabeledValue(347);
        LabeledValue labeledValue7 = new LabeledValue(349);
        LabeledValue labeledValue8 = new LabeledValue(346);
        LabeledValue labeledValue9 = new LabeledValue(348);
        Vector vector = new Vector();
        AppController appController = AppController.getInstance();
        if (startPicker && !allowCoord) {
            if (appController.hasValidPosition()) {
                vector.addElement(labeledValue6);
            }
            vector.addElement(labeledValue8);
        }
        vector.addElement(labeledValue3);
        vector.addElement(labeledValue4);
        if (!startPicker) {
            vector.addElement(labeledValue);
        }
        vector.addElement(labeledValue2);
        vector.addElement(labeledValue5);
        // GPS-based entries need a stored GPS receiver and are left out when allowCoord is set.
        if (!allowCoord && appController.isLoggedIn()) {
            if (!startPicker) {
                vector.addElement(labeledValue6);
            }
            if (appController.getLocationProvider().isLastPositionKnown()) {
                vector.addElement(labeledValue7);
            }
        }
        if (!allowMap && appController.getProfileStore().getSettings().getBoolean("user.bgmap_visible", true)) {
            vector.addElement(labeledValue9);
        }
        LabeledValue[] labeledValueArray = new LabeledValue[vector.size()];
        vector.copyInto(labeledValueArray);
        // After a rejected choice the loop calls getSnapshot again on this same Callback, so the
        // menu stays up until a choice yields a point or the target comes back null.
        Callback choice = appController.getScreenManager().show(menuTitle, labeledValueArray);
        boolean bl2;
        Object object;
        while ((object = choice.getSnapshot().target) != null) {
            gpsCoordinate2 = null;
            // bl2 marks results that must still pass checkAccess; list picks, interactive
            // selection, GPS fixes and map snapshots clear it.
            bl2 = true;
            if (object == labeledValue3) {
                gpsCoordinate2 = LocationPicker.selectFromList(menuTitle, null);
                bl2 = false;
            } else if (object == labeledValue4) {
                gpsCoordinate2 = LocationPrompt.loadUserLocation();
            } else if (object == labeledValue2) {
                gpsCoordinate2 = selectInteractively(menuTitle, gpsCoordinate, startPicker);
                bl2 = false;
            } else if (object == labeledValue) {
                gpsCoordinate2 = CityDialogs.newCityInfo();
            } else if (object == labeledValue5) {
                gpsCoordinate2 = CoordinateEditor.newState();
            } else if (object == labeledValue6 || object == labeledValue7) {
                LocationSource locationProvider = appController.getLocationProvider();
                if (object == labeledValue6) {
                    gpsCoordinate2 = CoordinateWaiter.obtainCoordinate(locationProvider);
                } else if (object == labeledValue7) {
                    gpsCoordinate2 = LocationPicker.lastKnownPlace(locationProvider);
                }
                bl2 = false;
            } else if (object == labeledValue9) {
                // Without a ready tile a message is shown and the menu returns without taking a
                // snapshot.
                if (!appController.getMapLayer().isTileReady()) {
                    MessageDialog.showMessageKey(263);
                    continue;
                }
                bl2 = false;
                gpsCoordinate2 = MapScreen.renderSnapshot(appController.getMapLayer(), null);
            } else if (object == labeledValue8) {
                // Ends the picker at once with new GpsCoordinate(false), skipping every check and
                // the RecentPoints entry.
                return new GpsCoordinate(false);
            }
            // A source that returns null, for example a cancelled sub-dialog, leaves the user in
            // this menu.
            if (gpsCoordinate2 == null) continue;
            // Element 1 of checkAccess being true rejects the choice. Record kinds without an
            // editor get {false, true}, so they are always rejected when bl2 is set.
            if (bl2 && LocationPicker.checkAccess(gpsCoordinate2)[1]) continue;
            // Coordinates whose isInitialized is false must pass isAcceptable, which may open a
            // further dialog.
            if (!gpsCoordinate2.isInitialized()) {
                if (!LocationPicker.isAcceptable(menuTitle, gpsCoordinate2, gpsCoordinate)) continue;
            }
            // Only coordinates that got past all checks reach the recent-points list.
            RecentPoints.recordPoint(gpsCoordinate2);
            return gpsCoordinate2;
        }
        // Reached only when the menu target is null, that is when it was dismissed.
        return null;
    }

    /**
     * A last position of exactly 0,0 counts as unknown, and a fresh fix is awaited instead.
     * Otherwise the stored position is wrapped without waiting. A null from obtainCoordinate is
     * passed through, and callers treat it like a cancelled choice.
     */
    private static GpsCoordinate lastKnownPlace(LocationSource locationProvider) {
        GpsCoordinate gpsCoordinate;
        GeoCoordinate geoCoordinate = locationProvider.getLastPosition();
        if (geoCoordinate.latitude == 0L && geoCoordinate.longitude == 0L) {
            gpsCoordinate = CoordinateWaiter.obtainCoordinate(locationProvider);
        }
        else gpsCoordinate = new GpsCoordinate(geoCoordinate);
        return gpsCoordinate;
    }

    /**
     * pickRoute copies a GPS fix into this record with copyFrom to make the marker placed ahead of
     * a stored point.
     */
    public static TypedRecord newPlaceMarker() {
        return new TypedRecord(StringTable.getString(65));
    }

    /**
     * Menu for choosing a new place to store. bl hides the CityDialogs entry, and no checkAccess
     * or isAcceptable runs here. The do-while keeps the same menu up until a source returns a
     * non-null coordinate, and only a dismissed menu returns null.
     */
    private static GpsCoordinate pickNearest(boolean bl) {
        GpsCoordinate gpsCoordinate;
        LabeledValue labeledValue = new LabeledValue(353);
        LabeledValue labeledValue2 = new LabeledValue(347);
        LabeledValue labeledValue3 = new LabeledValue(354);
        LabeledValue labeledValue4 = new LabeledValue(588);
        LabeledValue labeledValue5 = new LabeledValue(590);
        LabeledValue labeledValue6 = new LabeledValue(349);
        LabeledValue labeledValue7 = new LabeledValue(348);
        Vector vector = new Vector();
        AppController appController = AppController.getInstance();
        vector.addElement(labeledValue3);
        vector.addElement(labeledValue4);
        if (!bl) {
            vector.addElement(labeledValue);
        }
        vector.addElement(labeledValue5);
        if (appController.isLoggedIn()) {
            vector.addElement(labeledValue2);
            vector.addElement(labeledValue6);
        }
        if (appController.getProfileStore().getSettings().getBoolean("user.bgmap_visible", true)) {
            vector.addElement(labeledValue7);
        }
        LabeledValue[] labeledValueArray = new LabeledValue[vector.size()];
        vector.copyInto(labeledValueArray);
        Callback choice = appController.getScreenManager().show(StringTable.getString(602), labeledValueArray);
        do {
            Object object = choice.getSnapshot().target;
            gpsCoordinate = null;
            if (object == null) {
                return null;
            }
            if (object == labeledValue3) {
                // Passes the stored points to selectFromList, which hands them to filterOut on the
                // recent-points store before listing.
                gpsCoordinate = LocationPicker.selectFromList(StringTable.getString(602), appController.getProfileStore().getTimeStore().getPoints(false));
            } else if (object == labeledValue4) {
                gpsCoordinate = LocationPrompt.loadUserLocation();
            } else if (object == labeledValue) {
                gpsCoordinate = CityDialogs.newCityInfo();
            } else if (object == labeledValue5) {
                gpsCoordinate = CoordinateEditor.newState();
            } else if (object == labeledValue2 || object == labeledValue6) {
                LocationSource locationProvider = appController.getLocationProvider();
                if (object == labeledValue2) {
                    gpsCoordinate = CoordinateWaiter.obtainCoordinate(locationProvider);
                } else if (object == labeledValue6) {
                    gpsCoordinate = LocationPicker.lastKnownPlace(locationProvider);
                }
            } else if (object == labeledValue7) {
                gpsCoordinate = MapScreen.renderSnapshot(appController.getMapLayer(), null);
            }
        } while (gpsCoordinate == null);
        return gpsCoordinate;
    }

    /**
     * Opens the editor that matches the record's kind and returns its two flags. The cast for the
     * last kind relies on records with either of these type codes being GpsCoordinate instances.
     */
    public static boolean[] checkAccess(Record record) {
        if (record instanceof RouteEntry) {
            return LocationPrompt.askLocation(record.getName(), (RouteEntry)record);
        }
        if (record instanceof ProfileData) {
            return CityDialogs.editCity(record.getName(), (ProfileData)record);
        }
        if (record.getType() == GpsCoordinate.typeCode() || record.getType() == TypedRecord.typeCode()) {
            return CoordinateEditor.editCoordinates(record.getName(), (GpsCoordinate)record);
        }
        return new boolean[]{false, true};
    }

    /**
     * Returns true straight away when isInitialized is true. Otherwise only route entries and
     * profile data can be accepted, through their own dialogs; every other kind yields false.
     */
    public static boolean isAcceptable(String string, GpsCoordinate gpsCoordinate, GpsCoordinate gpsCoordinate2) {
        if (gpsCoordinate.isInitialized()) {
            return true;
        }
        if (gpsCoordinate instanceof RouteEntry) {
            return new RouteMenu((RouteEntry)gpsCoordinate).navigate(string);
        }
        if (gpsCoordinate instanceof ProfileData) {
            return CityDialogs.selectCity(string, (ProfileData)gpsCoordinate, gpsCoordinate2);
        }
        if (gpsCoordinate.getType() != GpsCoordinate.typeCode() && gpsCoordinate.getType() == TypedRecord.typeCode()) {
            return false;
        }
        return false;
    }

    /**
     * bl is false, so buildMenuItems skips no rows. With no rows, message 267 is shown and null is
     * returned. Otherwise the chosen row is mapped back to its point through the hashtable.
     */
    public static GpsCoordinate selectFromList(String string, GpsCoordinate[] gpsCoordinateArray) {
        AppController appController = AppController.getInstance();
        RecentPoints recentPoints = appController.getProfileStore().getMapStore();
        Hashtable hashtable = new Hashtable();
        LabeledValue[] labeledValueArray = LocationPicker.buildMenuItems(recentPoints.filterOut(gpsCoordinateArray), false, hashtable);
        if (labeledValueArray.length == 0) {
            MessageDialog.showMessageKey(267);
            return null;
        }
        Callback choice = appController.getScreenManager().show(string, labeledValueArray);
        LabeledValue labeledValue = choice.getSnapshot().target;
        return labeledValue == null ? null : (GpsCoordinate)hashtable.get(labeledValue);
    }

    /**
     * A failed save is logged with id 441 and swallowed, so callers carry on as if it had
     * succeeded.
     */
    private static void releaseSession(PointsSettings pointsSettings) {
        try {
            pointsSettings.save();
        }
        catch (WrappedIOException exception) {
            ErrorHandler.logNetworkError(exception, 441);
        }
    }

    /**
     * Replaces the record's whole name with string 256 followed by the current date and time.
     */
    private static void appendTimestamp(Record record) {
        record.setName(new StringBuffer().append(StringTable.getString(256)).append(FormatUtil.formatDateTime(new Date())).toString());
    }

    /**
     * Actions for one stored point. The entries are rename, edit through checkAccess, update, and
     * a GPS route. The route option needs GPS and the navigator, takes a fix, copies it into a new
     * marker and asks isAcceptable. On success it returns an ItemList; every other exit returns
     * null.
     */
    private static ItemList pickRoute(GpsCoordinate gpsCoordinate, int n) {
        LabeledValue labeledValue = new LabeledValue(597);
        LabeledValue labeledValue2 = new LabeledValue(583);
        LabeledValue labeledValue3 = new LabeledValue(582);
        LabeledValue labeledValue4 = new LabeledValue(580);
        AppController appController = AppController.getInstance();
        LabeledValue[] labeledValueArray = new LabeledValue[]{labeledValue, labeledValue2, labeledValue3, labeledValue4};
        Callback choice = appController.getScreenManager().show(gpsCoordinate.getName(), labeledValueArray);
        PointsSettings pointsSettings = appController.getProfileStore().getTimeStore();
        while (true) {
            Object object = choice.getSnapshot().target;
            if (object == null) {
                return null;
            }
            if (object == labeledValue) {
                // A cancelled rename leaves the menu as it is.
                if (!pointsSettings.renamePoint(gpsCoordinate)) continue;
                try {
                    pointsSettings.commit();
                    pointsSettings.save();
                }
                catch (WrappedIOException exception) {
                    ErrorHandler.logNetworkError(exception, 441);
                }
                // The menu is shown again because its title is the point's name, which the rename
                // may have changed.
                choice = appController.getScreenManager().show(gpsCoordinate.getName(), labeledValueArray);
                continue;
            }
            if (object == labeledValue2) {
                // Returns null when element 1 of the editor's result is false; otherwise the user
                // stays in this menu.
                if (!LocationPicker.checkAccess(gpsCoordinate)[1]) {
                    return null;
                }
                continue;
            }
            if (object == labeledValue3) {
                pointsSettings.updatePoint(gpsCoordinate);
                LocationPicker.releaseSession(pointsSettings);
                return null;
            }
            if (object != labeledValue4) continue;
            LocationSource locationProvider = appController.getLocationProvider();
            // When GPS or the navigator is unavailable, control goes back to the menu without a
            // message.
            if (!locationProvider.isGPSReady() || !appController.getNavigator().isAvailable()) continue;
            GpsCoordinate gpsCoordinate2 = CoordinateWaiter.obtainCoordinate(locationProvider);
            if (gpsCoordinate2 == null) continue;
            GpsCoordinate marker = LocationPicker.newPlaceMarker().copyFrom(gpsCoordinate2);
            if (!LocationPicker.isAcceptable(StringTable.getString(259), gpsCoordinate, marker)) continue;
            LocationPicker.releaseSession(pointsSettings);
            // The list holds the fresh marker first and the stored point second.
            return new ItemList(new Record[]{marker, gpsCoordinate});
        }
    }

    /**
     * Puts the buildMenuItems rows between a header at index 0 and a row holding string 577 at the
     * last index; callers detect those two rows by index. For example, three points give five
     * rows: 0 is the header, 1 to 3 are points, and 4 is the trailer. The hashtable is cleared
     * first so mappings from an earlier build don't linger.
     */
    private static LabeledValue[] buildMenuWithHeader(GpsCoordinate[] gpsCoordinateArray, boolean bl, Hashtable hashtable) {
        if (hashtable != null) {
            hashtable.clear();
        }
        Vector vector = new Vector();
        vector.addElement(new LabeledValue(new StringBuffer().append(">>").append(StringTable.getString(602)).append("<<").toString()));
        LabeledValue[] labeledValueArray = LocationPicker.buildMenuItems(gpsCoordinateArray, bl, hashtable);
        for (int i = 0; i < labeledValueArray.length; ++i) {
            vector.addElement(labeledValueArray[i]);
        }
        vector.addElement(new LabeledValue(StringTable.getString(577)));
        LabeledValue[] labeledValueArray2 = new LabeledValue[vector.size()];
        vector.copyInto(labeledValueArray2);
        return labeledValueArray2;
    }

    /**
     * When bl is true, profile data whose isInitialized is false is skipped, so the result can be
     * shorter than the input. Row indices then no longer line up with array indices; the hashtable
     * is the reliable mapping back to points.
     */
    public static LabeledValue[] buildMenuItems(GpsCoordinate[] gpsCoordinateArray, boolean bl, Hashtable hashtable) {
        // One StringBuffer is reused for every label and reset at the start of each row.
        StringBuffer stringBuffer = new StringBuffer();
        Vector vector = new Vector();
        for (int i = 0; i < gpsCoordinateArray.length; ++i) {
            GpsCoordinate gpsCoordinate = gpsCoordinateArray[i];
            if (bl && !gpsCoordinate.isInitialized() && gpsCoordinate instanceof ProfileData) continue;
            String string2 = gpsCoordinate.getName();
            stringBuffer.setLength(0);
            // Labels take the form "<name>" or, when the name is null or empty, the display name
            // plus a space, followed by a suffix for the kind. A RouteEntry named Home, for
            // example, gives "<Home>" plus string 581.
            if (string2 == null || string2.length() == 0) {
                stringBuffer.append(gpsCoordinate.getDisplayName()).append(" ");
            } else {
                stringBuffer.append('<');
                stringBuffer.append(string2);
                stringBuffer.append('>');
            }
            if (gpsCoordinate instanceof RouteEntry) {
                stringBuffer.append(StringTable.getString(581));
            } else if (gpsCoordinate instanceof ProfileData) {
                stringBuffer.append(StringTable.getString(587));
            } else if (gpsCoordinate.getType() == GpsCoordinate.typeCode() || gpsCoordinate.getType() == TypedRecord.typeCode()) {
                stringBuffer.append(StringTable.getString(584));
            }
            LabeledValue labeledValue = new LabeledValue(stringBuffer.toString());
            vector.addElement(labeledValue);
            // With a null hashtable the rows can't be mapped back to points, which suits callers
            // that look points up by index.
            if (hashtable != null) {
                hashtable.put(labeledValue, gpsCoordinate);
            }
        }
        LabeledValue[] labeledValueArray = new LabeledValue[vector.size()];
        vector.copyInto(labeledValueArray);
        return labeledValueArray;
    }

    /**
     * startPicker is passed as bl, so rows for uninitialized profile data may be skipped. start
     * serves as the reference for isAcceptable only when startPicker is true. Returns null when
     * the menu is dismissed.
     */
    private static GpsCoordinate selectInteractively(String title, GpsCoordinate start, boolean startPicker) {
        Hashtable hashtable = new Hashtable();
        AppController appController = AppController.getInstance();
        PointsSettings pointsSettings = appController.getProfileStore().getTimeStore();
        LabeledValue[] labeledValueArray = LocationPicker.buildMenuWithHeader(pointsSettings.getPoints(false), startPicker, hashtable);
        Callback choice = appController.getScreenManager().show(title, labeledValueArray);
        while (true) {
            MenuEntry menuEntry = choice.getSnapshot();
            if (menuEntry.target == null) {
                return null;
            }
            int index = menuEntry.index;
            // First entry: pick a new place and store it
            if (index == 0) {
                // A new plain coordinate gets a timestamp name before the rename dialog. The
                // rename must succeed and checkAccess must return false in element 1 before
                // acceptance is asked. If either fails, or pickNearest returns null, the current
                // menu simply continues.
                GpsCoordinate picked = LocationPicker.pickNearest(startPicker);
                if (picked != null) {
                    if (picked.getType() == GpsCoordinate.typeCode()) {
                        LocationPicker.appendTimestamp(picked);
                    }
                    if (pointsSettings.renamePoint(picked) && !LocationPicker.checkAccess(picked)[1]) {
                        if (LocationPicker.isAcceptable(title, picked, startPicker ? start : null)) {
                            pointsSettings.addPoint(picked);
                            LocationPicker.releaseSession(pointsSettings);
                            return picked;
                        }
                        // After a rejection the menu is rebuilt from getPoints and shown again.
                        labeledValueArray = LocationPicker.buildMenuWithHeader(pointsSettings.getPoints(false), startPicker, hashtable);
                        choice = appController.getScreenManager().show(title, labeledValueArray);
                    }
                }
                continue;
            }
            // Last entry: run the sync task and rebuild the menu
            if (index == labeledValueArray.length - 1) {
                // Runs task 405 with a new SyncTask, then rebuilds the menu from getPoints so it
                // shows the store as it is after the task.
                BackgroundTask.runTaskByIdSimple(405, new SyncTask());
                labeledValueArray = LocationPicker.buildMenuWithHeader(pointsSettings.getPoints(false), startPicker, hashtable);
                choice = appController.getScreenManager().show(title, labeledValueArray);
                continue;
            }
            // Point rows are resolved through the hashtable, not by index, because skipped rows
            // shift the indices.
            GpsCoordinate selected = (GpsCoordinate)hashtable.get(menuEntry.target);
            // An initialized point is returned without saving. Otherwise it goes through
            // isAcceptable, and the store is saved before it is returned.
            if (selected.isInitialized()) {
                return selected;
            }
            if (LocationPicker.isAcceptable(title, selected, startPicker ? start : null)) {
                LocationPicker.releaseSession(pointsSettings);
                return selected;
            }
        }
    }

    /**
     * Loops until the menu is dismissed, and saves the store on the way out. The menu is rebuilt
     * from getPoints on every pass with no hashtable, and bl is false so no rows are skipped.
     */
    public static void runNavigationMenu() {
        AppController appController = AppController.getInstance();
        PointsSettings pointsSettings = appController.getProfileStore().getTimeStore();
        do {
            GpsCoordinate[] gpsCoordinateArray = pointsSettings.getPoints(false);
            LabeledValue[] labeledValueArray = LocationPicker.buildMenuWithHeader(gpsCoordinateArray, false, null);
            MenuEntry menuEntry = appController.getScreenManager().show(StringTable.getString(585), labeledValueArray).getSnapshot();
            if (menuEntry.target == null) {
                LocationPicker.releaseSession(pointsSettings);
                return;
            }
            if (menuEntry.index == 0) {
                LocationPicker.acceptPlace(LocationPicker.pickNearest(false), pointsSettings);
                continue;
            }
            // The trailer row sits at points + 1; for example, three points put it at index 4.
            if (menuEntry.index == gpsCoordinateArray.length + 1) {
                BackgroundTask.runTaskByIdSimple(405, new SyncTask());
                continue;
            }
            // Because no rows are skipped, index - 1 lands directly in the array; for example, row
            // 2 maps to element 1.
            GpsCoordinate gpsCoordinate = gpsCoordinateArray[menuEntry.index - 1];
            ItemList itemList = LocationPicker.pickRoute(gpsCoordinate, menuEntry.index - 1);
            if (itemList == null) continue;
            // The store is saved before the route is enqueued. An AppException2 from enqueueItem
            // is displayed and the loop goes on.
            LocationPicker.releaseSession(pointsSettings);
            try {
                appController.getAlarms().enqueueItem(itemList);
            }
            catch (AppException2 exception) {
                exception.display();
            }
        } while (true);
    }

    /**
     * Public entry to acceptPlace, using the store returned by getTimeStore.
     */
    public static boolean selectPlace(Record record) {
        return LocationPicker.acceptPlace(record, AppController.getInstance().getProfileStore().getTimeStore());
    }

    /**
     * A null record, such as a cancelled pickNearest, returns false. The record is then renamed,
     * timestamped first if it is a plain coordinate, and checked. Only then is it added and saved.
     * The cast assumes the record is a GpsCoordinate.
     */
    private static boolean acceptPlace(Record record, PointsSettings pointsSettings) {
        if (record == null) {
            return false;
        }
        if (record.getType() == GpsCoordinate.typeCode()) {
            LocationPicker.appendTimestamp(record);
        }
        if (!pointsSettings.renamePoint(record) || LocationPicker.checkAccess(record)[1]) {
            return false;
        }
        pointsSettings.addPoint((GpsCoordinate)record);
        LocationPicker.releaseSession(pointsSettings);
        return true;
    }
}
