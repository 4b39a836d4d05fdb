/*
 * Immutable record tying a menu position to its target value and the LCDUI command that selects
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class MenuEntry {

    public final int index;
    public final LabeledValue target;
    public final Command command;

    public MenuEntry(int idx, LabeledValue t, Command cmd) {
        index = idx;
        target = t;
        command = cmd;
    }

}
