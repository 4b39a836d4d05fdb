/*
 * Shows a form with the given text and three commands; the extra command calls itemName as a phone
 * number, while every other command falls through to the CommandDialog handler.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ConfirmDialog extends CommandDialog
{
	private final String itemName;
	private final Form form;
	private final Command okCmd2;

	public ConfirmDialog(String itemName, String text)
	{
		this.itemName = itemName;
		form = new Form(StringTable.getString(53));
		okCmd2 = new Command(StringTable.getString(171), Command.ITEM, 1);
		form.append(text);
		form.addCommand(okCmd2);
		form.addCommand(acceptCommand);
		form.addCommand(closeCommand);
	}

	public void commandAction(Command cmd, Displayable disp)
	{
		if (cmd == okCmd2)
		{
			super.platform.callPhone(itemName);
		}
		else
		{
			super.commandAction(cmd, disp);
		}
	}

	/**
	 * Returns true only when waitForCommand on the form yields acceptCommand; any other result
	 * gives false.
	 */
	public boolean isConfirmed()
	{
		return waitForCommand(form) == acceptCommand;
	}
}
