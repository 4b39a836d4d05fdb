package unnamed;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Builds form items.
 */
final class ItemFactory {
    private ItemFactory() {
    }

    /**
     * A label and text pair on a line of its own.
     */
    static StringItem createLayoutItem(String label, String text) {
        StringItem item = new StringItem(label, text);
        item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        return item;
    }
}
