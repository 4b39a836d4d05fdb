package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public class CommandFlow {

    /** Shows the actions for one flow entry; returns true if the flow was changed. */
    private static boolean handleEntry(int index, GraphNode flow) {
        // The entry object is kept so it can be re-inserted or edited even after it is removed
        // from the flow below.
        EntryFactory entry = flow.get(index);
        Choice itemEdit   = new Choice(635);
        Choice itemInsert = new Choice(643);
        Choice itemMove   = new Choice(649);
        Choice itemDelete = new Choice(634);

        boolean changed = false;
        Choice[] menu = {itemEdit, itemInsert, itemMove, itemDelete};
        MenuDialog menuForm = AppContext.getInstance().getScreenManager().
            	showMenu(Strings.getString(640), menu);

        // The menu stays open after an edit; only cancel, move, insert or delete leave the loop,
        // and cancel reports whether an edit happened.
        while (true) {
            Choice item = menuForm.getResult().target;
            if (item == null) return changed;

            if (item == itemEdit) {
                // The first flow entry is passed as the reference for the check; it is null only
                // for an empty flow.
                checkEntry(entry, (flow.size() > 0? ((IntRecord)flow.get(0)): null));
                changed = true;

            } else if (item == itemMove) {
                // Moving only sets the flow position to this entry; the entries themselves keep
                // their order.
                flow.setPosition(index);
                return true;

            } else if (item == itemInsert) {
                // let the user pick the new position
                IntRecord[] aRefs = toArray(flow);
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
                    Logger.showMessageKey(7);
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
                    Logger.showMessageKey(7);
                    return false;
                }
            }
        }
    }

    /** Asks how to copy the flow and returns the prepared copy, or null. */
    private static GraphNode buildCopy(GraphNode flow) {
        // An empty flow has no current entry to show in the reverse choice, so it is refused
        // before the menu is built.
        if (flow.size() == 0) {
            Logger.showWarningKey(644);
            return null;
        }

        Choice itemReverse   = new Choice(Strings.getString(648) + " (" + flow.current().getDisplayName() + ')');
        Choice itemCircuit   = new Choice(647);
        // All changes go to a copy so the caller's flow is left as it was if the user cancels.
        GraphNode copy = new GraphNode(flow);
        Choice item;

        // At position 0 both choices would give the same copy, so the circuit choice is taken
        // without asking.
        if (copy.getPosition() == 0) {
            item = itemCircuit;
        } else {
            // Show menu, sync call
            Choice[] menu = {itemReverse, itemCircuit};
            MenuDialog menuForm = AppContext.getInstance().getScreenManager().
  		        	showMenu(Strings.getString(637), menu);

            item = menuForm.getResult().target;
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
    private static boolean checkAll(GraphNode flow) {
        return checkEach(flow);
    }

    /** Launches a series of menus allowing user to edit the flow entries. */
    private static boolean pickLoop(GraphNode flow) {
        boolean changed = false;

        while (true) {
            int pos = flow.getPosition();

            // The menu is rebuilt on each pass so it shows edits made by the previous pass.
            Choice[] items = LocationPicker.buildMenuItems(toArray(flow), false, new Hashtable());

            // Mark the entries before the current position
            for (int i = 0; i < pos; i++) {
                items[i] = new Choice("X " + items[i].getName());
            }

            if (items.length == 0) {
                Logger.showMessageKey(267);
                return changed;
            }

            MenuResult result = AppContext.getInstance().getScreenManager().
                	showMenu(Strings.getString(641), items).getResult();
            if (result.target == null) return changed;    // cancelled flow

            // Only the result of the last edit is kept, so an earlier change can be reported as
            // false.
            changed = handleEntry(result.index, flow);
        } // loop displaying flow
    }

    private static boolean checkEach(GraphNode flow) {
        for (int i = 0; i < flow.size(); i++) {
            IntRecord entry = (IntRecord) flow.get(i);
            // Date markers are not checked, so they never block the flow.
            if (entry instanceof DateRecord) continue;	// skip markers
            if (entry.computeHash()) continue;	// entry is fine

            // Warn about the entry and let the user edit it
            Logger.showMessage(Strings.getString(651) +
                               entry.getDisplayName() + ". " +
                               Strings.getString(652));
            // Once the user fixes the entry the scan goes on; one entry left bad stops it with
            // false.
            if (checkEntry(entry, (flow.size() > 0? ((IntRecord)flow.get(0)): null))) continue;

            Logger.showMessageKey(653);
            return false;
        }

        // All entries are okay
        return true;
    }

    private static boolean checkEntry(EntryFactory entry, IntRecord prev) {
        boolean[] check = LocationPicker.checkAccess(entry);
        // Access is checked first; if the second flag is set the entry is rejected without asking.
        if (!check[1]) return LocationPicker.isAcceptable(entry.getDisplayName(),(IntRecord) entry, prev);
        return false;
    }

    public static GraphNode runFlow(GraphNode flow) {
        WaypointStore store = AppContext.getInstance().getProfileStore().getWaypointStore();

        // Never return this object, it's just a temporary holder
        GraphNode tempFlow = new GraphNode(flow);
        stripMarkers(tempFlow);

        // These hold constant names
        final Choice i_add   = new Choice(629);
        final Choice i_edit  = new Choice(630);
        final Choice i_path  = new Choice(641);
        final Choice i_clear = new Choice(645);
        final Choice i_copy  = new Choice(637);
        final Choice i_time  = new Choice(639);

        Choice i;  // value returned by menu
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

            Choice[] menu = new Choice[choices.size()];
            choices.copyInto(menu);

            Command cmd = new Command(Strings.getString(44), Command.CANCEL, 1);
            MenuDialog deleteMenuForm = AppContext.getInstance().getScreenManager().
                	showMenu(Strings.getString(642), menu, cmd);
            // Restores the last selected row so the user returns to the same menu item.
            deleteMenuForm.setLevel(pos);
            MenuResult result = deleteMenuForm.getResult();
            i = result.target;
            if (i != null) pos = result.index;

            if (i == null) {
                // cancel out of the flow menu
                if (changed == false || Logger.askNo("", Strings.getString(631))) {
                    return null; // COMMAND SAVE CANCELLED
                }
                continue;  // go back into the menu
            }

            if (i == i_add) {
                if (addCurrent(tempFlow)) changed = true;
                continue;

            } else if (i == i_edit) {
                EntryFactory entry = findTarget(tempFlow);
                if (entry == null) continue;

                // Commit result immediately or skip
                if (tempFlow.pushUnique(entry)) {
                    changed = true;
                } else {
                    Logger.showMessageKey(7);
                }
                continue;

            } else if (i == i_time || i == i_copy) {
                GraphNode writeTo = tempFlow;  // this is temporary and changed inside this block

                if (i == i_copy) {
                    writeTo = buildCopy(tempFlow);
                    // Copying drops the stored timestamp, so the copy starts without one.
                    store.clearTimestamp();
                } else if (i == i_time) {
                    // A timed flow needs a start and at least one more entry.
                    if (tempFlow.size() < 2) {
                        Logger.showMessageKey(650);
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
                if (Logger.askNoByKeys(645, 646)) {
                    tempFlow.clear();
                    changed = true;
                }
                continue;
            } else if (i == i_path) {
                changed = pickLoop(tempFlow);
            }
        } // loop displaying MAIN flow menu
    }

    private static boolean addCurrent(GraphNode flow) {
        return tryAttach(findTarget(flow), flow);
    }

    public static boolean tryAttach(EntryFactory entry, GraphNode flow) {
        if (entry == null) return false;    // border case
        boolean added = false;
        IntRecord[] refs = toArray(flow);

        // Pick a position to insert the new entry into
        while (!added) {
            int pos = chooseIndex(refs);
            if (pos == -1) return false;

            added = flow.insertIfDistinct(entry, pos);
            if (!added) Logger.showMessageKey(7);
        }

        return true;
    }

    private static EntryFactory findTarget(GraphNode flow) {
        return LocationPicker.pickLocation(Strings.getString(632), (flow.size() > 0? ((IntRecord)flow.get(0)): null), false);
    }

    private static int chooseIndex(IntRecord[] refs) {
        Choice itemCancel = new Choice(636);
        Vector v = new Vector();
        Choice[] entriesMenu = LocationPicker.buildMenuItems(refs, false, null);
        for (int i = 0; i < entriesMenu.length; i++) {
            v.addElement(entriesMenu[i]);
        }
        v.addElement(itemCancel);

        entriesMenu = new Choice[v.size()];
        v.copyInto(entriesMenu);
        MenuDialog choiceMerge = AppContext.getInstance().getScreenManager().
        	showMenu(Strings.getString(633), entriesMenu);
        MenuResult result = choiceMerge.getResult();
        if (result.target == null) return -1;	// cancelled
        return result.index;
    }

    /** Copies the list entries into an array. */
    private static IntRecord[] toArray(ItemList list) {
        IntRecord[] refs = new IntRecord[list.size()];
        for (int i = 0; i < list.size(); i++) {
            refs[i] = (IntRecord) list.get(i);
        }
        return refs;
    }

    /** Removes DateRecords from flow. */
    public static void stripMarkers(GraphNode flow) {
        for (int i = 0; i < flow.size(); i++) {
            EntryFactory entry = flow.get(i);
            if (entry instanceof DateRecord) flow.removeAt(i);
        }
    }

    /** Strips out markers, then inserts a new place marker at the current position. */
    public static void finishCopy(GraphNode flow) {
        stripMarkers(flow);
        // The new marker goes at the current position, so entries before it count as already
        // passed.
        flow.insertIfDistinct(LocationPicker.newPlaceMarker(), flow.getPosition());
    }

    private static final int ASK_DONE      = 0;
    private static final int ASK_MANUAL    = 1;
    private static final int ASK_BACK      = 2;
    private static final int ASK_CANCEL    = 3;

    private static byte askAction(GraphNode flow, int index, IntRecord first) {
        Choice itemFinish = new Choice(259);
        Choice itemJumpIn = new Choice(Strings.getString(252) + (index + 1));
        Choice itemCancel = new Choice(253);

        Choice[] entriesMenu;

        // The manual choice is offered only while fewer than 20 entries have been added.
        if (index < 20) {
            entriesMenu = new Choice[] {itemFinish, itemJumpIn, itemCancel};
        } else {
            entriesMenu = new Choice[] {itemFinish, itemCancel};
        }
        MenuDialog menuForm = AppContext.getInstance().getScreenManager().
        	showMenu(Strings.getString(257), entriesMenu);

        // Local state
        IntRecord result;

        while (true) {
            Choice item = menuForm.getResult().target;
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
                    Logger.showMessageKey(7);
                }
            }
        }
    }

    /** Returns a new flow holding a place marker and one location picked by the user. */
    public static GraphNode createEmpty() {
        GraphNode flow = new GraphNode();
        flow.add(LocationPicker.newPlaceMarker());

        IntRecord candidate;

        do {
            // The loop repeats until a distinct location is added or the user backs out with null.
            candidate = LocationPicker.pickLocation(Strings.getString(259), null, true);
            if (candidate == null) return null;    // navigated away

            // Try to register selection
            if (flow.pushUnique(candidate)) {
                return flow;
            } else {
                Logger.showMessageKey(7);
            }
        } while (true);
    }

    public static GraphNode buildFromPrompt(AppContext app) {
        byte action;
        boolean select = true;
        int index = 0;
        IntRecord first;

        // First item of the flow
        first = LocationPicker.pickLocation(Strings.getString(260), null, false);
        if (first == null) return null;    // okay to exit from here

        GraphNode localFlow = new GraphNode();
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
    public static GraphNode createWith(IntRecord selItem) {
        GraphNode mutable = new GraphNode();
        mutable.add(LocationPicker.newPlaceMarker());
        mutable.add(selItem);
        return mutable;
    }

}
