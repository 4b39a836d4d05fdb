/*
 * A menu entry that edits text through an LCDUI TextField. currentText keeps the value between
 * forms. createItem builds a new field from it, onShow copies the field's text back, and onHide
 * restores the initial text. onShow reads field, so it needs createItem to have run first.
 */
package unnamed;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class TextInputItem extends MenuEntry2 {

    private int constraints;
    private final String initialStr;
    private final int maxSize;
    private String currentText;
    private TextField field;

    public TextInputItem(int stringId, String text, int maxSize) {
        this(StringTable.getString(stringId), text, maxSize);
    }

    public TextInputItem(String key, String text, int maxSize) {
        // With no constraints given, 0 is used.
        this(key, text, maxSize, 0);
    }

    public TextInputItem(int stringId, String text, int maxSize, int constraints) {
        this(StringTable.getString(stringId), text, maxSize, constraints);
    }

    public TextInputItem(String key, String text, int maxSize, int constraints) {
        super(key);
        initialStr = text;
        currentText = text;
        this.maxSize = maxSize;
        this.constraints = constraints;
    }

    void onHide() {
        currentText = initialStr;
    }

    /**
     * A new field is built each time, so a constraint change takes effect on the next form.
     */
    Item createItem() {
        field = new TextField(key, currentText, maxSize, constraints);
        return field;
    }

    void onShow() {
        currentText = field.getString();
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public String getText() {
        return currentText;
    }
}
