/*
 * Builds a read-only form from groups of key/value rows, one "key: value" item per row, adds the
 * back command and passes it to waitForCommand.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class DetailsForm extends CommandDialog
{
    /**
     * Vector of Vectors; each inner element must be a String[] with at least two entries, key then
     * value.
     */
    private final Vector entries;

    public DetailsForm(final Vector entries)
    {
        this.entries = entries;
    }

    public void showDetails()
    {
        final Form form = new Form(StringTable.getString(25));
        final Enumeration groups = this.entries.elements();
        while (groups.hasMoreElements())
        {
            final Enumeration rows = ((Vector) groups.nextElement()).elements();
            while (rows.hasMoreElements())
            {
                final String[] pair = (String[])(String[]) rows.nextElement();
                form.append(ItemFactory.createLayoutItem(new StringBuffer().append(pair[0]).append(": ").toString(), pair[1]));
            }
            // The "--" separator goes only between groups, never after the last one.
            if (groups.hasMoreElements())
            {
                form.append(ItemFactory.createLayoutItem("--", ""));
            }
        }
        ((Displayable) form).addCommand(CommandDialog.backCommand);
        this.waitForCommand(form);
    }
}
