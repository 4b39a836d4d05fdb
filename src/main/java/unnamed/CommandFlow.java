package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public class CommandFlow {

    /** Shows the actions for one flow entry; returns true if the flow was changed. */
    private static boolean handleEntry(int index, RouteCursor2 flow) {
        // The entry object is kept so it can be re-inserted or edited even after it is removed
        // from the flow below.
        Record entry = flow.get(index);
        LabeledValue itemEdit   = new LabeledValue(635);
        LabeledValue itemInsert = new LabeledValue(643);
        LabeledValue itemMove   = new LabeledValue(649);
        LabeledValue itemDelete = new LabeledValue(634);

        boolean changed = false;
        LabeledValue[] menu = {itemEdit, itemInsert, itemMove, itemDelete};
        Callback menuForm = AppController.getInstance().getScreenManager().
            	show(StringTable.getString(640), menu);

        // The menu stays open after an edit; only cancel, move, insert or delete leave the loop,
        // and cancel reports whether an edit happened.
        while (true) {
            LabeledValue item = menuForm.getSnapshot().target;
            if (item == null) return changed;

            if (item == itemEdit) {
                // The first flow entry is passed as the reference for the check; it is null only
                // for an empty flow.
                checkEntry(entry, (flow.size() > 0? ((GpsCoordinate)flow.get(0)): null));
                changed = true;

            } else if (item == itemMove) {
                // Moving only sets the flow position to this entry; the entries themselves keep
                // their order.
                flow.setPosition(index);
                return true;

            } else if (item == itemInsert) {
                // let the user pick the new position
                GpsCoordinate[] aRefs = toArray(flow);
                int pos = chooseIndex(aRefs);
                if (pos == -1) return changed;    // cancelled

                // Remove first, put it back at the old index if the insert fails
                flow.removeAt(index);
                // Removing the entry shifts every later index down by one, so a target to the
                // right must be shifted too: entry 2 moved to slot 5 lands at 4.
                if (pos > index) --pos;		// shift left if moving right

                if (flow.insertIfDistinct(entry, pos)) {
                    return true;
                } else {
                    MessageDialog.showMessageKey(7);
                    // Putting the entry back at its old index restores the flow to how it was
                    // before the failed insert.
                    flow.insert(entry, index);
                    return false;
                }
            } else if (item == itemDelete) {
                // Only delete if the flow allows it
                if (flow.isRemovable(index)) {
                    flow.removeAt(index);
                    return true;
                } else {
                    MessageDialog.showMessageKey(7);
                    return false;
                }
            }
        }
    }

    /** Asks how to copy the flow and returns the prepared copy, or null. */
    private static RouteCursor2 buildCopy(RouteCursor2 flow) {
        // An empty flow has no current entry to show in the reverse choice, so it is refused
        // before the menu is built.
        if (flow.size() == 0) {
            MessageDialog.showWarningKey(644);
            return null;
        }

        LabeledValue itemReverse   = new LabeledValue(StringTable.getString(648) + " (" + flow.current().getDisplayName() + ')');
        LabeledValue itemCircuit   = new LabeledValue(647);
        // All changes go to a copy so the caller's flow is left as it was if the user cancels.
        RouteCursor2 copy = new RouteCursor2(flow);
        LabeledValue item;

        // At position 0 both choices would give the same copy, so the circuit choice is taken
        // without asking.
        if (copy.getPosition() == 0) {
            item = itemCircuit;
        } else {
            // Show menu, sync call
            LabeledValue[] menu = {itemReverse, itemCircuit};
            Callback menuForm = AppController.getInstance().getScreenManager().
  		        	show(StringTable.getString(637), menu);

            item = menuForm.getSnapshot().target;
        }

        if (item == null) {
            return null;

        } else if (item == itemReverse) {
            copy.setRepeating(true);
            finishCopy(copy);
            return copy;

        } else if (item == itemCircuit) {
            copy.setRepeating(true);
            // Unlike the reverse choice, the circuit restarts from the first entry instead of the
            // current position.
            copy.setPosition(0);
            finishCopy(copy);
            return copy;
        }

        // Reached only if the menu returns a choice other than the two offered.
        return null;
    }

    /** Checks every entry of the flow. */
    private static boolean checkAll(RouteCursor2 flow) {
        return checkEach(flow);
    }

    /** Launches a series of menus allowing user to edit the flow entries. */
    private static boolean pickLoop(RouteCursor2 flow) {
        boolean changed = false;

        while (true) {
            int pos = flow.getPosition();

            // The menu is rebuilt on each pass so it shows edits made by the previous pass.
            LabeledValue[] items = LocationPicker.buildMenuItems(toArray(flow), false, new Hashtable());

            // Mark the entries before the current position
            for (int i = 0; i < pos; i++) {
                items[i] = new LabeledValue("X " + items[i].getName());
            }

            if (items.length == 0) {
                MessageDialog.showMessageKey(267);
                return changed;
            }

            MenuEntry result = AppController.getInstance().getScreenManager().
                	show(StringTable.getString(641), items).getSnapshot();
            if (result.target == null) return changed;    // cancelled flow

            // A change from any earlier edit is kept, so it is still reported after later
            // cancelled edits.
            if (handleEntry(result.index, flow)) changed = true;
        } // loop displaying flow
    }

    private static boolean checkEach(RouteCursor2 flow) {
        for (int i = 0; i < flow.size(); i++) {
            GpsCoordinate entry = (GpsCoordinate) flow.get(i);
            // Date markers are not checked, so they never block the flow.
            if (entry instanceof TypedRecord) continue;	// skip markers
            if (entry.isInitialized()) continue;	// entry is fine

            // Warn about the entry and let the user edit it
            MessageDialog.showMessage(StringTable.getString(651) +
                               entry.getDisplayName() + ". " +
                               StringTable.getString(652));
            // Once the user fixes the entry the scan goes on; one entry left bad stops it with
            // false.
            if (checkEntry(entry, (flow.size() > 0? ((GpsCoordinate)flow.get(0)): null))) continue;

            MessageDialog.showMessageKey(653);
            return false;
        }

        // All entries are okay
        return true;
    }

    private static boolean checkEntry(Record entry, GpsCoordinate prev) {
        boolean[] check = LocationPicker.checkAccess(entry);
        // Access is checked first; if the second flag is set the entry is rejected without asking.
        if (!check[1]) return LocationPicker.isAcceptable(entry.getDisplayName(),(GpsCoordinate) entry, prev);
        return false;
    }

    public static RouteCursor2 runFlow(RouteCursor2 flow) {
        WaypointStore store = AppController.getInstance().getProfileStore().getWaypointStore();

        // Never return this object, it's just a temporary holder
        RouteCursor2 tempFlow = new RouteCursor2(flow);
        stripMarkers(tempFlow);

        // These hold constant names
        final LabeledValue i_add   = new LabeledValue(629);
        final LabeledValue i_edit  = new LabeledValue(630);
        final LabeledValue i_path  = new LabeledValue(641);
        final LabeledValue i_clear = new LabeledValue(645);
        final LabeledValue i_copy  = new LabeledValue(637);
        final LabeledValue i_time  = new LabeledValue(639);

        LabeledValue i;  // value returned by menu
        boolean changed = false;
        int pos = 0;   // preserve selection across iterations

        while (true) {
            // The menu is rebuilt on each pass, the clear item only shows for a non-empty flow
            Vector choices = new Vector();
            choices.addElement(i_add);
            choices.addElement(i_edit);
            choices.addElement(i_path);
            // Clear is left out of an empty flow, so menu indexes shift and pos must be read from
            // the result, not from a fixed item.
            if (tempFlow.size() > 0) choices.addElement(i_clear);
            choices.addElement(i_copy);
            choices.addElement(i_time);

            LabeledValue[] menu = new LabeledValue[choices.size()];
            choices.copyInto(menu);

            Command cmd = new Command(StringTable.getString(44), Command.CANCEL, 1);
            Callback deleteMenuForm = AppController.getInstance().getScreenManager().
                	showWithOk(StringTable.getString(642), menu, cmd);
            // Restores the last selected row so the user returns to the same menu item.
            deleteMenuForm.setLevel(pos);
            MenuEntry result = deleteMenuForm.getSnapshot();
            i = result.target;
            if (i != null) pos = result.index;

            if (i == null) {
                // cancel out of the flow menu
                if (changed == false || MessageDialog.askNo("", StringTable.getString(631))) {
                    return null; // COMMAND SAVE CANCELLED
                }
                continue;  // go back into the menu
            }

            if (i == i_add) {
                if (addCurrent(tempFlow)) changed = true;
                continue;

            } else if (i == i_edit) {
                Record entry = findTarget(tempFlow);
                if (entry == null) continue;

                // Commit result immediately or skip
                if (tempFlow.pushUnique(entry)) {
                    changed = true;
                } else {
                    MessageDialog.showMessageKey(7);
                }
                continue;

            } else if (i == i_time || i == i_copy) {
                RouteCursor2 writeTo = tempFlow;  // this is temporary and changed inside this block

                if (i == i_copy) {
                    writeTo = buildCopy(tempFlow);
                    // Copying drops the stored timestamp, so the copy starts without one.
                    if (writeTo != null) store.clearTimestamp();
                } else if (i == i_time) {
                    // A timed flow needs a start and at least one more entry.
                    if (tempFlow.size() < 2) {
                        MessageDialog.showMessageKey(650);
                        continue;
                    }

                    writeTo.setPosition(0);

                    // Display the UI to type in the string
                    String bts = DateText.parseDate(store.getTimestamp());
                    if (bts == null) continue;

                    store.setTimestamp(bts);
                }

                // A null copy means the user cancelled; the main menu is shown again and the flow
                // counts as changed.
                if (writeTo != null && checkAll(writeTo)) {
                    return writeTo;  // FORM COMPLETE, no more direct returns
                }
                changed = true;

            } else if (i == i_clear) {
                if (MessageDialog.askNoByKeys(645, 646)) {
                    tempFlow.clear();
                    changed = true;
                }
                continue;
            } else if (i == i_path) {
                if (pickLoop(tempFlow)) changed = true;
            }
        } // loop displaying MAIN flow menu
    }

    private static boolean addCurrent(RouteCursor2 flow) {
        return tryAttach(findTarget(flow), flow);
    }

    public static boolean tryAttach(Record entry, RouteCursor2 flow) {
        if (entry == null) return false;    // border case
        boolean added = false;
        GpsCoordinate[] refs = toArray(flow);

        // Pick a position to insert the new entry into
        while (!added) {
            int pos = chooseIndex(refs);
            if (pos == -1) return false;

            added = flow.insertIfDistinct(entry, pos);
            if (!added) MessageDialog.showMessageKey(7);
        }

        return true;
    }

    private static Record findTarget(RouteCursor2 flow) {
        return LocationPicker.pickLocation(StringTable.getString(632), (flow.size() > 0? ((GpsCoordinate)flow.get(0)): null), false);
    }

    private static int chooseIndex(GpsCoordinate[] refs) {
        LabeledValue itemCancel = new LabeledValue(636);
        Vector v = new Vector();
        LabeledValue[] entriesMenu = LocationPicker.buildMenuItems(refs, false, null);
        for (int i = 0; i < entriesMenu.length; i++) {
            v.addElement(entriesMenu[i]);
        }
        v.addElement(itemCancel);

        entriesMenu = new LabeledValue[v.size()];
        v.copyInto(entriesMenu);
        Callback choiceMerge = AppController.getInstance().getScreenManager().
        	show(StringTable.getString(633), entriesMenu);
        MenuEntry result = choiceMerge.getSnapshot();
        if (result.target == null) return -1;	// cancelled
        return result.index;
    }

    /** Copies the list entries into an array. */
    private static GpsCoordinate[] toArray(ItemList list) {
        GpsCoordinate[] refs = new GpsCoordinate[list.size()];
        for (int i = 0; i < list.size(); i++) {
            refs[i] = (GpsCoordinate) list.get(i);
        }
        return refs;
    }

    /** Removes DateRecords from flow. */
    public static void stripMarkers(RouteCursor2 flow) {
        for (int i = 0; i < flow.size(); i++) {
            Record entry = flow.get(i);
            if (entry instanceof TypedRecord) flow.removeAt(i);
        }
    }

    /** Strips out markers, then inserts a new place marker at the current position. */
    public static void finishCopy(RouteCursor2 flow) {
        stripMarkers(flow);
        // The new marker goes at the current position, so entries before it count as already
        // passed.
        flow.insertIfDistinct(LocationPicker.newPlaceMarker(), flow.getPosition());
    }

    private static final int ASK_DONE      = 0;
    private static final int ASK_MANUAL    = 1;
    private static final int ASK_BACK      = 2;
    private static final int ASK_CANCEL    = 3;

    private static byte askAction(RouteCursor2 flow, int index, GpsCoordinate first) {
        LabeledValue itemFinish = new LabeledValue(259);
        LabeledValue itemJumpIn = new LabeledValue(StringTable.getString(252) + (index + 1));
        LabeledValue itemCancel = new LabeledValue(253);

        LabeledValue[] entriesMenu;

        // The manual choice is offered only while fewer than 20 entries have been added.
        if (index < 20) {
            entriesMenu = new LabeledValue[] {itemFinish, itemJumpIn, itemCancel};
        } else {
            entriesMenu = new LabeledValue[] {itemFinish, itemCancel};
        }
        Callback menuForm = AppController.getInstance().getScreenManager().
        	show(StringTable.getString(257), entriesMenu);

        // Local state
        GpsCoordinate result;

        while (true) {
            LabeledValue item = menuForm.getSnapshot().target;
            if (item == null) return ASK_BACK;    // cancelled out of menu
            if (item == itemCancel) return ASK_CANCEL;

            result = LocationPicker.pickLocation(item.getName(), first, false);
            if (result != null) {
                // Try to register selection
                if (flow.pushUnique(result)) {
                	// An added entry with no matching choice keeps the loop and menu going.
                	if (item == itemJumpIn) return ASK_MANUAL;
                    if (item == itemFinish) return ASK_DONE;
                } else {
                    MessageDialog.showMessageKey(7);
                }
            }
        }
    }

    /** Returns a new flow holding a place marker and one location picked by the user. */
    public static RouteCursor2 createEmpty() {
        RouteCursor2 flow = new RouteCursor2();
        flow.add(LocationPicker.newPlaceMarker());

        GpsCoordinate candidate;

        do {
            // The loop repeats until a distinct location is added or the user backs out with null.
            candidate = LocationPicker.pickLocation(StringTable.getString(259), null, true);
            if (candidate == null) return null;    // navigated away

            // Try to register selection
            if (flow.pushUnique(candidate)) {
                return flow;
            } else {
                MessageDialog.showMessageKey(7);
            }
        } while (true);
    }

    public static RouteCursor2 buildFromPrompt(AppController app) {
        byte action;
        boolean select = true;
        int index = 0;
        GpsCoordinate first;

        // First item of the flow
        first = LocationPicker.pickLocation(StringTable.getString(260), null, false);
        if (first == null) return null;    // okay to exit from here

        RouteCursor2 localFlow = new RouteCursor2();
        localFlow.add(first);

        main: do {
            action = askAction(localFlow, index, first);
            switch (action) {
            case ASK_MANUAL:
                ++index;
                break;

            case ASK_BACK:
                // Backing out from the first page drops the whole flow; otherwise the entry from
                // the last pass is dropped.
                if (--index < 0) return null;    // pop down to original first page
                localFlow.removeLast();    // drop the entry added on the last pass
                break;

            case ASK_CANCEL:
                return null;    // bail out

            case ASK_DONE:
            	String bts = DateText.formatNow();    // step 3: prompt time

                // Without a time the last added entry is dropped and the action menu is shown
                // again.
                if (bts == null) {
                    localFlow.removeLast();
                    continue main;
                }
                app.getProfileStore().getWaypointStore().setTimestamp(bts);

                select = false;	// step 4: done
                break;
            }
        } while (select && (index >= 0));

        return localFlow;
    }

    /**
     * Unlike createEmpty, this adds selItem without checking it is distinct or non-null.
     */
    public static RouteCursor2 createWith(GpsCoordinate selItem) {
        RouteCursor2 mutable = new RouteCursor2();
        mutable.add(LocationPicker.newPlaceMarker());
        mutable.add(selItem);
        return mutable;
    }

}
