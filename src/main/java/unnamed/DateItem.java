/*
 * Keeps the given date as a reset value and a separate working copy. createItem shows the working
 * copy in a DateField, onShow copies the field's date back into it, and onHide restores the
 * initial value.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Item;

// Menu item that edits a date through a DateField
public class DateItem extends MenuEntry2
{
    private final int inputMode;
    protected final Date initialDate;
    protected final Date currentDate;
    private DateField dateField;

    public DateItem(String label, Date date, int inputMode)
    {
        super(label);
        long l = date.getTime();

        this.inputMode = inputMode;
        initialDate = date;
        currentDate = new Date(l);
    }

    void onShow()
    {
        // Needs createItem to have run first, since dateField is only assigned there.
        currentDate.setTime(dateField.getDate().getTime());
    }

    Item createItem()
    {
        dateField = new DateField("", inputMode);
        dateField.setDate(new Date(currentDate.getTime()));
        return dateField;
    }

    void onHide()
    {
        currentDate.setTime(initialDate.getTime());
    }

    public Date getDate()
    {
        return new Date(currentDate.getTime());
    }
}
