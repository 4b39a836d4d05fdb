/*
 * Shows a list of MenuEntry2 items as an LCDUI form and waits for a command. It then reports how
 * many entries are still visible. show puts all entries on one form; showSequence lets the user
 * open them one at a time from a list. itemMap links each created Item back to its entry so edits
 * reach it, and it is cleared after each form closes.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

public final class ItemForm extends CommandDialog implements ItemStateListener {

    // soft keys of forms that accept their fields (left) or go back (right)
    static final Command PRIMARY_COMMAND = CommandDialog.confirmCommand;
    static final Command SECONDARY_COMMAND = CommandDialog.returnCommand;

    private final MenuEntry2[] items;
    private Command[] commands;
    private final Hashtable itemMap;
    private final String title;
    private int selectedIndex;

    /**
     * An empty item array is rejected. selectedIndex starts at -1, meaning no extra command has
     * been chosen.
     */
    public ItemForm(String title, MenuEntry2[] items) {
        itemMap = new Hashtable();
        if(items.length == 0) {
            throw new IllegalArgumentException();
        } else {
            this.title = title;
            this.items = items;
            selectedIndex = -1;
            return;
        }
    }

    public ItemForm(int stringId, MenuEntry2[] items) {
        this(StringTable.getString(stringId), items);
    }

    /**
     * Each extra label becomes an ITEM command. Its position in this array is what
     * getSelectedIndex later reports.
     */
    public ItemForm(int stringId, MenuEntry2[] items, String[] extraCommands) {
        this(stringId, items);
        int count = extraCommands.length;
        commands = new Command[count];
        for(int i = 0; i < count; i++)
            commands[i] = new Command(extraCommands[i], Command.ITEM, 1);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Only items on the form currently shown are in itemMap, so edits to other items are ignored.
     */
    public void itemStateChanged(Item item) {
        MenuEntry2 entry = (MenuEntry2)itemMap.get(item);
        if(entry != null)
            entry.show();
    }

    public int show() {
        return show(null, null);
    }

    /**
     * Missing soft keys fall back to OK and Cancel. The items are rebuilt from each entry on every
     * call, so entries must be able to create a fresh Item each time.
     */
    public int show(Command left, Command right) {
        if(left == null)
            left = CommandDialog.okCommand;
        if(right == null)
            right = CommandDialog.cancelCommand;
        itemMap.clear();
        int count = items.length;
        Form form = new Form(title);
        for(int i = 0; i < count; i++) {
            MenuEntry2 entry = items[i];
            entry.clearVisible();
            Item item = entry.createItem();
            itemMap.put(item, entry);
            form.append(item);
            String label = entry.getLabel();
            if(label != null) {
                form.append(createLabel(label));
                form.append(new Spacer(0, 10));
            }
        }

        form.setItemStateListener(this);
        form.addCommand(left);
        form.addCommand(right);
        int extraCount = commands == null ? 0 : commands.length;
        Command[] allCommands = new Command[1 + extraCount];
        allCommands[0] = left;
        if(extraCount > 0) {
            for(int i = 0; i < extraCount; i++)
                form.addCommand(commands[i]);

            System.arraycopy(commands, 0, allCommands, 1, extraCount);
        }
        // Blocks until a command fires. The form is then emptied and each entry is told whether
        // the right command was chosen.
        Command result = waitForCommand(form);
        form.deleteAll();
        itemMap.clear();
        for(int i = 0; i < count; i++)
            items[i].onVisibilityChanged(result == right);

        int extraIdx = -1;
        for(int i = 0; i < extraCount; i++)
            if(result == commands[i]) {
                extraIdx = i;
                break;
            }

        // On the left command or an extra one, selectedIndex becomes that extra's index, or -1 for
        // left, and the visible count is returned. Any other command returns -1.
        if(result == left || extraIdx != -1) {
            int visibleCount = 0;
            for(int i = 0; i < count; i++)
                if(items[i].isVisible())
                    visibleCount++;

            selectedIndex = extraIdx;
            return visibleCount;
        } else
            return -1;
    }

    private StringItem createLabel(String suffix) {
        return new StringItem(StringTable.getString(183), suffix);
    }

    public int showSequence() {
        int count = items.length;
        LabeledValue[] nodes = new LabeledValue[count];
        for(int i = 0; i < count; i++) {
            MenuEntry2 entry = items[i];
            entry.clearVisible();
            nodes[i] = new LabeledValue(entry.key);
        }

        itemMap.clear();
        // The loop runs until the screen manager's snapshot has no target. Each pass opens a
        // single-entry form for the chosen row.
        for(Callback waiter = AppController.getInstance().getScreenManager().show(title, nodes);;) {
            MenuEntry node = waiter.getSnapshot();
            if(node.target == null)
                break;
            MenuEntry2 entry = items[node.index];
            Form form = new Form((new StringBuffer()).append(title).append(" > ").append(entry.key).toString());
            Item item = entry.createItem();
            itemMap.put(item, entry);
            form.append(item);
            String label = entry.getLabel();
            if(label != null)
                form.append(createLabel(label));
            form.setItemStateListener(this);
            form.addCommand(CommandDialog.okCommand);
            Command ok = CommandDialog.cancelCommand;
            form.addCommand(ok);
            // The cancel command hides the entry. Either way, the entry hears whether it was
            // hidden.
            boolean hide = waitForCommand(form) == ok;
            form.deleteAll();
            itemMap.clear();
            if(hide)
                entry.hide();
            entry.onVisibilityChanged(hide);
        }

        int visibleCount = 0;
        for(int i = 0; i < count; i++)
            if(items[i].isVisible())
                visibleCount++;

        return visibleCount;
    }
}
