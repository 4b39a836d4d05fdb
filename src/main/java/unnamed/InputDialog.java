/*
 * Shows a form holding one text field, prefilled with the given string, and blocks in ask until a
 * command is handled. OK with non-empty text passes the text to platform.callPhone and records the
 * confirmation.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class InputDialog extends CommandDialog {
	private final Form form;
	private final TextField textField;
	private final Command okCommand;
	private volatile boolean confirmed;

	private InputDialog(final String s) {
		this.form = new Form(StringTable.getString(171));
		// Up to 12 characters. Constraint 3 is TextField.PHONENUMBER.
		this.form.append(this.textField = new TextField(StringTable.getString(173), s, 12, 3));
		this.form.addCommand(this.okCommand = new Command(StringTable.getString(83), 4, 0));
		this.form.addCommand(CommandDialog.backCommand);
	}

	public void commandAction(final Command command, final Displayable displayable) {
		if (command == this.okCommand) {
			final String string = this.textField.getString();
			// With empty text neither the call nor the superclass handling runs for OK.
			if (string.length() > 0) {
				super.platform.callPhone(string);
				this.confirmed = true;
				super.commandAction(command, displayable);
			}
		}
		else {
			super.commandAction(command, displayable);
		}
	}

	/**
	 * Returns true only if OK was accepted with non-empty text. Back leaves the flag false.
	 */
	public static boolean ask(final String s) {
		final InputDialog inputDialog = new InputDialog(s);
		inputDialog.waitForCommand(inputDialog.form);
		return inputDialog.confirmed;
	}
}
