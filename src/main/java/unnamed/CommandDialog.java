package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** Base for dialogs that show a screen and block until the user picks a
 * command.
 */
abstract class CommandDialog implements CommandListener {
	/** The cancel command. */
	public static final Command cancelCommand = new Command(
			StringTable.getString(44),
			Command.CANCEL, 1);

	/** The back command. */
	static final Command backCommand = new Command(
			StringTable.getString(30),
			Command.BACK, 1);

	/** The ok command. */
	public static final Command okCommand = new Command(
			StringTable.getString(270),
			Command.OK, 0);

	/** The accept command. */
	static final Command acceptCommand = new Command(
			StringTable.getString(686),
			Command.OK, 0);

	/** The close command. */
	static final Command closeCommand = new Command(
			StringTable.getString(262),
			Command.CANCEL, 1);

	/** The confirm command. */
	public static final Command confirmCommand = new Command(
			StringTable.getString(126),
			Command.OK, 0);

	/** The return command. */
	public static final Command returnCommand = new Command(
			StringTable.getString(30),
			Command.BACK, 1);

	/** The selected command. */
	private Command selectedCommand;

	/** The wait lock. */
	private final Object waitLock = new Object();

	/** The platform instance. */
	protected final AppController platform;

	/** Instantiates a new command dialog. */
	protected CommandDialog() {
		platform = AppController.getInstance();
	}

	/**
	 * Called when a Command has been invoked.
	 *
	 * @param command
	 *            the Command that was invoked.
	 * @param screen
	 *            the Displayable where the command was invoked.
	 */
	public void commandAction(Command command, Displayable screen) {
		// The timer is restarted before the lock is taken, so every command, including ones that
		// arrive after a selection, restarts it.
		platform.getGaugeHandler().startTimer();
		synchronized (waitLock) {
			// Only the first command after waitForCommand cleared the field is kept; later ones
			// are dropped until the next wait.
			if (selectedCommand == null) {
				selectedCommand = command;
				waitLock.notify();
			}
		}
	}

	/**
	 * Shows the given screen and waits until a command is selected on it.
	 *
	 * @param screen
	 *            the main form to show.
	 * @return the command selected by the user.
	 */
	protected final Command waitForCommand(Displayable screen) {
		try {
			// The screen is shown before the listener is attached, so a command fired in between
			// is not delivered to this dialog.
			platform.setScreen(screen);
			synchronized (waitLock) {
				// Cleared under the lock so a command left over from an earlier wait cannot end
				// this one.
				selectedCommand = null;
				screen.setCommandListener(this);
				try {
					while (selectedCommand == null) {
						// The timeout only re-checks the field; the loop keeps waiting until a
						// command arrives, so this can block indefinitely.
						waitLock.wait(120000L);
					}
					// Detaching the listener keeps later commands on this screen from reaching the
					// dialog between waits.
					screen.setCommandListener(null);
					return selectedCommand;
				} catch (InterruptedException e) {
					throw new AppException5(e.getMessage());
				}
			}
		} catch (Throwable thrown) {
			// Checked exceptions from setScreen are rethrown unchanged without a throws clause.
			throw sneakyThrow(thrown);
		}
	}

	/** Rethrows the given exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked, so the original throwable reaches the caller with its own type.
		throw (T) thrown;
	}
}
