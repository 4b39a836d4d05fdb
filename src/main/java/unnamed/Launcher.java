/*
 * Drives the account activation menu and its dialogs. runLoop shows a command list built from
 * whether the profile session has values, acts on the chosen command and repeats until a command
 * ends it or none is chosen. Activation paths collect a code from the user or from a background
 * task, then meet in validateAndActivate, which logs in, may upload contact fields and finishes
 * with device, settings, sync and map steps. Each network step is a BackgroundTask run by numeric
 * id. Byte results share one convention: -1 for cancelled or failed, 1 for activated, 2 for
 * activated with openSession already called, and 0 from checkActivationStatus when already active.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class Launcher {   
    /**
     * runLoop compares the chosen item with these six instances by reference, so each command must
     * stay a single object.
     */
    private final LabeledValue okCommand = new LabeledValue(251);
    private final LabeledValue cancelCommand = new LabeledValue(344);
    private final LabeledValue helpCommand = new LabeledValue(25);
    private final LabeledValue settingsCommand = new LabeledValue(287);
    private final LabeledValue aboutCommand = new LabeledValue(97);
    private final LabeledValue errorCommand = new LabeledValue(465);
    
    private Launcher() {}
        
    public static void start() {
        new Launcher().runLoop();
    }
    
    private void runLoop() {
        Callback menu = buildMenu();
        
        while ( true ) {
            // The active state is read again on each pass because an activation inside the loop
            // can change it.
            LabeledValue command = menu.getSnapshot().target;
            ServiceHub hub = AppController.getInstance().getProfileStore();
            boolean isActive = hub.getSession().hasValues();

            // A null choice means no command was picked and ends the loop.
            if(command == null)
            {
                return;
            }

            if (okCommand == command) {
                // When a session already has values, the dialog must return true before
                // reactivating; otherwise the menu shows again.
                if ( isActive && !MessageDialog.askNoByKeys(53, 250) ) {
                    continue;
                }
                
                activateWithCode();
                // The menu is rebuilt because a successful activation adds the four session
                // commands.
                menu = buildMenu();
            } else if ( cancelCommand == command ) {
                if ( isActive && !MessageDialog.askNoByKeys(53, 343) ) {
                    continue;
                }
                
                // -1 goes back to the menu, and 2 returns at once because finishActivation already
                // called openSession. Any other result opens the session here and then leaves.
                switch(activateFromSelection()) {
                    case -1: 
                        continue;
                    case 2:
                        return;
                }
                
                openSession();
                return;
            } else if ( helpCommand == command ) {
                openSession();
                continue;
            } else if ( settingsCommand == command ) {
                isActivated();
            } else if ( aboutCommand == command ) {
                enterSerialNumber();
            } else if( errorCommand == command )
            {
                // Shows the session's first value after the label from string 687.
                MessageDialog.showMessage(StringTable.getString(687) + ": " + hub.getSession().getFirstValue());
            } else {
                continue;
            }
        }
    }
    
    public static boolean isActivated() {
        return checkNetwork();
    }
    
    /**
     * The details form is built only when the loader task under id 127 succeeds; on failure
     * nothing is shown.
     */
    public static void openSession() {
        VectorLoader task = new VectorLoader();
        if ( BackgroundTask.runTaskByIdSimple(127, task) ) {
            DetailsForm form = new DetailsForm(task.getVectors());
            form.showDetails();
        }
    }
    
    /**
     * Asks permission, reads contact fields, fetches a name and code under task 64, and makes the
     * user retype that code before activating. Each refusal or failure returns -1.
     */
    public static byte activateWithCode() {
        if ( !checkPermission() ) {
            return -1;
        }
                    
        String[][] contactInfo = (String[][])null;
        contactInfo = ContactInfo.getContactFields();
        if ( contactInfo == null ) {
            return -1;
        }

        CredentialsFetcher verification = new CredentialsFetcher();
        if ( !BackgroundTask.runTaskByIdSimple(64, verification) ) {
            return -1;
        }
        
        String name = verification.getName();
        String code = verification.getAddress();
        
        if ( !promptForCode(name, code) ) {
            return -1;
        }

        return validateAndActivate(name, code, contactInfo);
    }

    /**
     * Shows a three-field form until it gets valid input or is cancelled, and returns the
     * ten-character combined first two fields and the eight-character third field.
     */
    private static String[] readCodeInput() {
        for ( String initial = null; ; ) {
            String prefixA = "";
            String prefixB = "";

            // After a rejected entry, the previous combined text is split back at five characters
            // to refill the first two fields.
            if (initial != null) {
                prefixA = initial.substring(0, 5);
                prefixB = initial.substring(5);
            }

            TextInputItem fieldA = new TextInputItem(130, prefixA, 5);
            TextInputItem fieldB = new TextInputItem(131, prefixB, 5);
            TextInputItem fieldC = new TextInputItem(132, "", 8);

            fieldA.setConstraints(262146);
            fieldB.setConstraints(262146);
            fieldC.setConstraints(262146);
            fieldC.setLabelRes(0x154);

            ItemForm form = new ItemForm(0x145, new MenuEntry2[]{fieldA, fieldB, fieldC});
            // A show result of zero or below counts as cancel, so the method returns null.
            if (form.show() <= 0) {
                return null;
            }

            String partA = FormatUtil.padLeft(fieldA.getText(), '0', 5);
            String partB = FormatUtil.padLeft(fieldB.getText(), '0', 5);
            initial = new StringBuffer().append(partA).append(partB).toString();

            // A combined text longer than 10 means a field was too long. A warning is shown and
            // the loop reopens the form.
            if (initial.length() > 10) {
                MessageDialog.showWarningKey(0x80);
                continue;
            }

            String partC = FormatUtil.padLeft(fieldC.getText(), '0', 8);
            // A third part longer than 8 characters gets the other warning and the form opens
            // again.
            if (partC.length() <= 8) {
                return new String[]{initial, partC};
            }

            MessageDialog.showWarningKey(0x81);
        }
    }
    
    /**
     * Repeats code entry until validateAndActivate returns something other than -1 or the form is
     * cancelled. No contact fields are sent on this path.
     */
    public static byte activateByInput() {
        if ( !checkPermission() ) {
            return -1;
        }

        for ( byte result; ; ) {
            String[] parts = readCodeInput();
            if ( parts == null ) {
                return -1;
            }

            result = validateAndActivate(parts[0], parts[1], (String[][])null);
            if ( result != -1 ) {
                return result;
            }
        }
    }
    
    /**
     * Unlike activateWithCode, this asks permission only after the code has been entered.
     */
    public static byte activateFromSelection() {
        String[][] contactInfo = ContactInfo.getContactFields();
        if ( contactInfo == null ) {
            return -1;
        }
        
        String[] parts = readCodeInput();
        if ( parts == null || !checkPermission() ) {
            return -1;
        }

        return validateAndActivate(parts[0], parts[1], contactInfo);
    }

    /**
     * Returns 2 when the device id check under task 318 succeeded and openSession ran, and 1 when
     * it did not. Either way, failure of the sync or map steps returns -1, even after a session
     * was opened.
     */
    private static byte finishActivation() {
        boolean ready = false;
        // With no device id, the check is skipped and the result can be at most 1.
        String imei = DeviceInfo.getImei();

        if (imei != null) {
            BooleanRequest req = BooleanRequest.forTrue(imei);
            if ( BackgroundTask.runTaskByIdSimple(318, req) && req.getResult() ) {
                ready = true;
                openSession();
            }
        }

        // A failed settings load only shows a message and does not stop activation.
        if (!checkSettings()) {
            MessageDialog.showMessageKey(0x48);
        }

        if ( !BackgroundTask.runTaskByIdSimple(90, new SyncRequestHandler()) ) {
            return -1;
        }

        if ( !MapLoader.checkAvailable() ) {
            return -1;
        }

        return ready ? (byte) 2 : (byte) 1;
    }

    /**
     * Returns 0 without any dialog when the session already has values. Otherwise it explains,
     * asks for confirmation and returns -1 on refusal.
     */
    public static byte checkActivationStatus() {
        ServiceHub hub = AppController.getInstance().getProfileStore();
        AccountManager session = hub.getSession();

        if ( session.hasValues() ) {
            return 0;
        }
        
        MessageDialog.showMessageKey(0x144);

        if ( !MessageDialog.askNoByKeys(53, 343) ) {
            return -1;
        }

        return activateFromSelection();
    }
    
    /**
     * With session values, the menu lists help, settings, about and error before ok and cancel;
     * without them, only ok and cancel appear.
     */
    private Callback buildMenu() {
        Vector vector = new Vector();
        AppController screen = AppController.getInstance();
        ServiceHub hub = screen.getProfileStore();
        AccountManager session = hub.getSession();
        
        if ( session.hasValues() ) {
            vector.addElement(helpCommand);
            vector.addElement(settingsCommand);
            vector.addElement(aboutCommand);
            vector.addElement(errorCommand);
        }
        
        vector.addElement(okCommand);
        vector.addElement(cancelCommand);
        
        LabeledValue[] values = new LabeledValue[vector.size()];
        vector.copyInto(values);
        
        DialogFactory manager = screen.getScreenManager();
        return manager.show(StringTable.getString(325), values);
    }
    
    public static boolean checkPermission() {
        return MessageDialog.askNoByKeys(53, 0x148);
    }

    /**
     * Fetches the record tree under task 127 and returns false when the task fails.
     */
    private static boolean checkNetwork() {
        ResponseReader task = new ResponseReader();
        if ( BackgroundTask.runTaskByIdSimple(127, task) ) {
            return processRecords(task.getResult());
        } else {
            return false;
        }
    }

    /**
     * Lets the user pick a record under the title from string 287, then runs one task under id 289
     * for each of its entries. It returns false if nothing is picked, the record is empty or any
     * task fails, and the rest are skipped.
     */
    private static boolean processRecords(Attributed records) {
        OfferDetails record = findRecord(StringTable.getString(287), records, false);
        if ( record == null || !record.hasNext() ) {
            return false;
        }

        // The emptiness check above has already probed the cursor, so it is reset to start from
        // the first entry.
        record.reset();
        while ( record.hasNext() ) {
            String[] entry = record.next();
            // Entry fields go to TaskFactory.create in reverse order: index 1 first, then index 0.
            Task notifier = TaskFactory.create(entry[1], entry[0]);
            if ( !BackgroundTask.runTaskByIdSimple(289, notifier) ) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * Shows the name and code, then asks for the code until the typed text matches exactly or the
     * form returns -1. A zero result or a mismatch repeats with the text from string 0x2ad put in
     * front.
     */
    public static boolean promptForCode(String name, String code) {
        String prefix = "";
        String message = "";
        message += StringTable.getString(687) + ": " + name + "\n";
        message += StringTable.getString(688) + ": " + code + "\n";
        message += StringTable.getString(356);

        for ( ; ; ) {
            MessageDialog.showMessage(prefix + message);

            TextInputItem field = new TextInputItem(688, "", 8);
            field.setConstraints(262146);
            field.setLabelRes(96);

            int result = new ItemForm(53, new MenuEntry2[]{field}).show();
            if ( result == -1 ) {
                return false;
            } else if ( result > 0 && code.equals(field.getText()) ) {
                return true;
            }

            prefix = "" + StringTable.getString(0x2ad) + '\n';
        }
    }
    
    /**
     * Results 0 and 1 show warning 99 and repeat, as does a combined text over 14 characters.
     * Result 2 submits the text under task 95; when that fails, the form repeats without a
     * warning. Result -1 returns false.
     */
    public static boolean enterSerialNumber() {
        while ( true ) {
            TextInputItem fieldA = new TextInputItem(100, "", 7);
            TextInputItem fieldB = new TextInputItem(101, "", 7);

            fieldA.setConstraints(262146);
            fieldB.setConstraints(262146);
            fieldB.setLabelRes(98);

            int result = new ItemForm(97, new MenuEntry2[]{fieldA, fieldB}).show();
            if ( result == -1 ) {
                return false;
            }

            switch ( result ) {
                case 0:
                case 1:
                    break;
                case 2:
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(FormatUtil.padLeft(fieldA.getText(), '0', 7));
                    buffer.append(FormatUtil.padLeft(fieldB.getText(), '0', 7));

                    if ( buffer.length() > 14 ) {
                        break;
                    }

                    // On success, the extra dialog only decides whether openSession runs; the
                    // method returns true either way.
                    BooleanRequest request = BooleanRequest.forFalse(buffer.toString());
                    if ( BackgroundTask.runTaskByIdSimple(95, request) ) {
                        if ( MessageDialog.askNoByKeys(396, 0x66) ) {
                            openSession();
                        }

                        return true;
                    }
                    continue;
                default:
                    continue;
            }

            MessageDialog.showWarningKey(99);
        }
    }
    
    /**
     * Runs the login under task 318 and, when contactInfo is not null, uploads it under task 677;
     * either failure returns -1 before finishActivation.
     */
    public static byte validateAndActivate(String first, String second, String[][] contactInfo) {
        LoginTask login = new LoginTask(first, second);

        if ( !BackgroundTask.runTaskByIdSimple(318, login) ) {
            return -1;
        }

        if ( contactInfo != null ) {
            SendStringArraysCommand sender = new SendStringArraysCommand(contactInfo);
            if ( !BackgroundTask.runTaskByIdSimple(677, sender) ) {
                return -1;
            }
        }

        return finishActivation();
    }
    
    /**
     * Both steps run under id 546, and the second is built from the session the first one loaded,
     * so their order is fixed.
     */
    private static boolean checkSettings() {
        LoadSessionTask loadTask = new LoadSessionTask();
        if ( !BackgroundTask.runTaskByIdSimple(546, loadTask) ) {
            return false;
        }

        RouteCursor2 session = loadTask.getSession();
        RouteRequest2 setup = new RouteRequest2(session);
        if ( !BackgroundTask.runTaskByIdSimple(546, setup) ) {
            return false;
        }

        return true;
    }
    
    /**
     * Non-empty price and message are each followed by a blank line; empty parts are left out, so
     * a record with neither gives an empty text.
     */
    private static boolean showRecord(OfferDetails record) {
        StringBuffer message = new StringBuffer();

        if (record.getPrice().length() > 0) {
            message.append(record.getPrice()).append("\n\n");
        }

        if (record.getMessage().length() > 0) {
            message.append(record.getMessage()).append("\n\n");
        }

        return MessageDialog.askNo(record.getFriendlyName(), message.toString());
    }
    
    /**
     * An empty type passes without any dialog; any other type needs the user to confirm it.
     */
    private static boolean matchesFilter(String filter, String type) {
        return "".equals(type) || MessageDialog.askYes(filter, type);
    }

    /**
     * Walks a tree of named attributes. Nested tables are searched recursively under the chosen
     * name, and a record must be confirmed in showRecord. When a branch yields nothing and the
     * node has just one attribute, null is returned, because that lone attribute would be picked
     * again without asking.
     */
    private static OfferDetails findRecord(String title, Attributed node, boolean allowEmpty) {
        if ( !matchesFilter(title, node.getType()) ) {
            return null;
        }

        for ( ; ; ) {
            LabeledValue selected = collectItems(title, allowEmpty, node);
            if ( selected == null ) {
                return null;
            }         
            
            Object entry = node.getAttribute(selected.getName());
            
            if ( entry instanceof KeyedRecordTable ) {
                OfferDetails res = findRecord(selected.getName(), (Attributed) entry, false);
                if ( res == null ) {
                    if ( node.getAttributeCount() == 1 ) {
                        return null;
                    }                    
                } else {
                    return res;
                }
            } else if ( entry instanceof OfferDetails ) {
                OfferDetails record = (OfferDetails) entry;
                if ( record != null && showRecord(record) ) {
                    return record;
                }

                if ( node.getAttributeCount() == 1 ) {
                    return null;
                }
            }
        }            
    }
    
    /**
     * With two or more names, or when force is set, the user picks from a dialog. A single name is
     * returned without asking, and an empty node shows a message and returns null.
     */
    private static LabeledValue collectItems(String title, boolean force, Attributed node) {
        LabeledValue[] values = new LabeledValue[node.getAttributeCount()];

        Enumeration keys = node.getAttributeNames();
        for ( int index = 0; keys.hasMoreElements(); ++index ) {
            values[index] = new LabeledValue((String) keys.nextElement());
        }
        
        if (values.length == 0) {
            MessageDialog.showMessageKey(0x10b);
            return null;
        }

        if ( !force && values.length <= 1 ) {
            return values[0];
        }

        DialogFactory screen = AppController.getInstance().getScreenManager();
        return screen.show(title, values).getSnapshot().target;
    }
}
