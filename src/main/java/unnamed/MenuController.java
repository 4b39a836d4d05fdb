/*
 * Drives the app's menu screens, each as a loop that reads a choice from a Callback's
 * getSnapshot().target, handles it and returns when the target is null. The main menu branches to
 * an about submenu, a category list, message screens, an input prompt and a tools menu. The tools
 * menu leads to PositionReporter settings and its form for server, pins and interval. Choices are
 * told apart by identity of the LabeledValue objects built for that screen.
 */
package unnamed;

import java.util.Vector;

public class MenuController {

    // key code followed by the string ids shown for it
    private static final int[][] categoryTable = {
            { 1, 0xcf },
            { 2, 0xda, 0xd6, 0xe0 },
            { 3, 0xd2 },
            { 33, 0x18 },
            { 4, 0xcc },
            { 5, 0xdb, 0xe3, 0xd8, 0xdf },
            { 6, 0xd0 },
            { 7, 0xe1 },
            { 8, 0xde },
            { 9, 0x1a3 },
            { 10, 0x116 },
            { 0, 0xab },
            { 30, 0xab },
            { 11, 0xcd, 0xce },
            { 16, 0xdb, 0xe3, 0x166 }
    };

    private MenuController() {
    }

    public static void showMainMenu() {
        final LabeledValue actAbout = new LabeledValue(0xa0);
        final LabeledValue actCategories = new LabeledValue(0xa8);
        final LabeledValue actHelp = new LabeledValue(0xae);
        final LabeledValue actInfo = new LabeledValue(0xa9);
        final LabeledValue actSupport = new LabeledValue(0xb3);
        final LabeledValue actCall = new LabeledValue(0xa7);
        final LabeledValue actStatusInfo = new LabeledValue(0xb1);
        final LabeledValue actTools = new LabeledValue(0x183);

        final Vector items = new Vector();
        // The order of addElement calls, not of construction, sets the menu order.
        items.addElement(actAbout);
        items.addElement(actCategories);
        items.addElement(actHelp);
        items.addElement(actInfo);
        items.addElement(actTools);
        items.addElement(actSupport);
        items.addElement(actCall);
        items.addElement(actStatusInfo);
        final LabeledValue[] operations = new LabeledValue[items.size()];
        items.copyInto(operations);
        // The menu is shown once; the loop reads a new selection from the same Callback after each
        // action.
        final Callback menu = AppController.getInstance().getScreenManager().show(StringTable.getString(0x9f), operations);
        while (true) {
            final LabeledValue selected = menu.getSnapshot().target;
            if (selected == null) {
                break;
            } else if (actAbout == selected) {
                showAbout();
            } else if (actCategories == selected) {
                showCategories();
            } else if (actInfo == selected) {
                MessageDialog.showMessageKey(0xaa);

            } else if (actHelp == selected) {
                MessageDialog.showMessageKey(0xaf);

            } else if (actTools == selected) {
                showToolsMenu();

            } else if (actSupport == selected) {
                MessageDialog.showMessageKey(0xb2);

            } else if (actCall == selected) {
                // Opens an input dialog preset with a fixed number, then returns to the menu.
                InputDialog.ask("+70000000000");
            } else if (actStatusInfo == selected) {
                MessageDialog.showMessageKey(0xb0);
            }
        }
    }

    private static void showToolsMenu() {
        final LabeledValue actSettings = new LabeledValue(0x17a);
        final LabeledValue actBack = new LabeledValue(0x178);
        // Slot 1 is replaced on every pass with a freshly labelled toggle item; slots 0 and 2 stay
        // fixed.
        final LabeledValue[] items = new LabeledValue[3];
        items[0] = actSettings;
        items[2] = actBack;
        final DialogFactory dialogFactory = AppController.getInstance().getScreenManager();
        while (true) {
            items[1] = buildDeviceItem();
            // Unlike the main menu, this screen is shown again on each pass, so the toggle label
            // stays current.
            final Callback callback = dialogFactory.showResource(0x17a, items);
            final LabeledValue selected = callback.getSnapshot().target;
            if (selected == null) {
                break;
            } else if (selected == actSettings) {
                showSettings();
            } else if (selected == items[1]) {
                PositionReporter.getInstance().toggleAlwaysOn();
            } else if (selected == actBack) {
                MessageDialog.showMessageKey(0x175);
            }
        }
    }

    private static LabeledValue buildDeviceItem() {
        // The label is one of two prefix strings, chosen by the current always-on state, then a
        // space and the shared string 0x183.
        return new LabeledValue(PositionReporter.getInstance().isAlwaysOn()
                ? new StringBuffer().append(StringTable.getString(0x185)).append(' ').append(
                        StringTable.getString(0x183)).toString()
                : new StringBuffer().append(StringTable.getString(0x184)).append(' ').append(
                        StringTable.getString(0x183)).toString());
    }

    public static void showSettings() {
        final PositionReporter reporter = PositionReporter.getInstance();

        final LabeledValue enableItem = new LabeledValue(0x184);
        final LabeledValue disableItem = new LabeledValue(0x185);

        final LabeledValue configureItem = new LabeledValue(0x17f);
        final LabeledValue operationList[] = {enableItem, disableItem, configureItem};
        while (true) {

            // Recomputed each pass so the title follows the reporter's latest paused state and
            // status text.
            final String titleCaption = reporter.isPaused()
                    ? StringTable.getString(0x17b)
                    : new StringBuffer().append(StringTable.getString(0x17c))
                    .append(reporter.getStatusText()).toString();

            final Callback callback = AppController.getInstance().getScreenManager().show(titleCaption, operationList);
            final LabeledValue selected = callback.getSnapshot().target;
            if (selected == null) {
                break;
            } else if (selected == enableItem) {
                // Enable and disable act at once, and the loop then shows the menu again with a
                // fresh title.
                reporter.enableAlwaysOn();
            } else if (selected == disableItem) {
                reporter.disableAlwaysOn();
            } else if (selected == configureItem) {
                applySettings(reporter);
            }
        }
    }

    private static void applySettings(final PositionReporter reporter) {
        // fillServerNames fills the array sized by serverCount and returns the index to preselect.
        final String[] servers = new String[reporter.serverCount()];
        final int selectedServer = reporter.fillServerNames(servers, true);

        final MenuEntry2 serverSelector = new ChoiceOption(0x182, servers, selectedServer);
        final TextInputItem pin1Input = new TextInputItem(0x17d, reporter.getPin1(), 7, 2);
        final TextInputItem pin2Input = new TextInputItem(0x17e, reporter.getPin2(), 7, 2);
        // The interval is edited in whole seconds: 30000 ms shows as 30 and is stored back as
        // 30000, while 1500 ms shows as 1 and comes back as 1000.
        final IntegerField intervalInput = new IntegerField(0x179, reporter.getInterval() / 1000);
        intervalInput.setLabelRes(0x180);
        final MenuEntry2[] formItems = {serverSelector, pin1Input, pin2Input, intervalInput};

        final int command = new ItemForm(0x17a, formItems).show();
        // Only a positive command applies the form, and each setting is written only when its
        // field reports visible.
        if (command > 0) {
            if (serverSelector.isVisible()) {
                reporter.setServer(servers[((ChoiceOption) serverSelector).getSelected()]);
            }
            if (pin1Input.isVisible()) {
                reporter.setPin1(pin1Input.getText());
            }
            if (pin2Input.isVisible()) {
                reporter.setPin2(pin2Input.getText());
            }
            if (intervalInput.isVisible()) {
                reporter.setInterval(1000 * intervalInput.getValue());
            }
        }
    }

    public static void showAbout() {
        final AppController appCtrl = AppController.getInstance();
        final LabeledValue actCredits = new LabeledValue(0xa3);
        final LabeledValue actAd = new LabeledValue(0xa1);
        final LabeledValue actEula = new LabeledValue(0xa5);
        final Callback menu = appCtrl.getScreenManager().show(StringTable.getString(0xa0), new LabeledValue[]{actCredits, actAd, actEula});
        while (true) {
            final LabeledValue selected = menu.getSnapshot().target;
            if (selected == null) {
                break;
            } else if (actCredits == selected) {
                // The credits text joins one string-table entry with the localized version, a
                // space, the full device name, a newline and the revision.
                MessageDialog.showMessage(new StringBuffer()
                        .append(StringTable.getString(0xa4))
                        .append(appCtrl.getLocalized("naviexpert.version"))
                        .append(' ')
                        .append(appCtrl.getLocalized("device.name.full"))
                        .append('\n')
                        .append(appCtrl.getLocalized("timestamp.revision"))
                        .toString());
            } else if (actAd == selected) {
                MessageDialog.showMessageKey(0xa2);

            } else if (actEula == selected) {
                MessageDialog.showMessageKey(0xa6);

            }
        }
    }

    /**
     * Each row becomes its key label, " - ", then its string ids joined by "| "; row {2, 0xda,
     * 0xd6, 0xe0} gives the key label for 2 followed by three strings.
     */
    private static void showCategories() {
        final int cnt = categoryTable.length;
        final LabeledValue[] items = new LabeledValue[cnt];
        for (int i = 0; i < cnt; i++) {
            final int[] category = categoryTable[i];
            final StringBuffer label = new StringBuffer();
            label.append(GraphicsUtils.keyLabel(category[0])).append(" - ").append(StringTable.getString(category[1]));
            for (int j = 2; j < category.length; j++) {
                label.append('|').append(' ').append(StringTable.getString(category[j]));
            }
            items[i] = new LabeledValue(label.toString());
        }
        // Shown once and read repeatedly, like the main menu.
        final Callback categoryList = AppController.getInstance().getScreenManager().show(StringTable.getString(0xa8), items);
        while (true) {
            final LabeledValue selected = categoryList.getSnapshot().target;
            if (selected == null) {
                break;
            }
            // Selecting any entry shows its own label as a message; break leaves only this search
            // loop, so the list stays open.
            for (int i = 0; i < items.length; i++) {
                if (selected == items[i]) {
                    MessageDialog.showMessage(selected.getName());
                    break;
                }
            }
        }
    }
}
