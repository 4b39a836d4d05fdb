package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A list menu whose choice is read as an index. Built with the factory alone it is the main
 * menu: navigation, map, places, settings, help and exit, labelled with the titles of the menus
 * they open.
 */
public class ChoiceScreen extends CommandDialog2 {
    /** Index returned for exit, and for back/cancel, so the exit confirmation is shown. */
    private static final int EXIT = 5;

    private static final int[] MAIN_ENTRIES = { 241, 528, 585, 402, 159, 48 };

    public ChoiceScreen(DialogFactory factory) {
        this(factory, AppController.getInstance().getBrandName(), mainEntries());
    }

    ChoiceScreen(DialogFactory factory, String title, LabeledValue[] items) {
        super(factory, title, items, new Command(StringTable.getString(358).trim(), Command.OK, 0),
                new Command(StringTable.getString(30).trim(), Command.CANCEL, 1), null);
    }

    private static LabeledValue[] mainEntries() {
        LabeledValue[] items = new LabeledValue[MAIN_ENTRIES.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new LabeledValue(MAIN_ENTRIES[i]);
        }
        return items;
    }

    /**
     * Preselects the entry at index.
     */
    public void setChoice(int index) {
        setLevel(index);
    }

    /**
     * Shows the menu and blocks until an entry is picked; returns its index, or the exit index on
     * back.
     */
    public int getChoice() {
        MenuEntry entry = getSnapshot();
        if (entry == null || entry.target == null) {
            return EXIT;
        }
        return entry.index;
    }

    public MenuEntry getResult() {
        return getSnapshot();
    }
}
