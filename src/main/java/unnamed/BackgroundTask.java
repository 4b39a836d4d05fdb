/*
 * Runs a Task on a worker thread while a dialog is shown, and blocks the calling thread until a
 * result arrives. runWithDialog shows the dialog, registers itself as command listener, starts the
 * worker and waits on this object's monitor. The wait ends through setResult, called either by
 * performTask on the worker or by a user command in commandAction. Any Throwable from the task is
 * kept in failure and reported by handleResult, which subclasses call from handleCommand.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class BackgroundTask extends Worker
implements CommandListener {
    /**
     * Command that ended the wait: null when the task finished by itself, otherwise the user's
     * command or negativeCommand.
     */
    private Command result;
    private boolean done;
    private final Task task;
    private Command negativeCommand;
    private boolean cancelled;
    private Command positiveCommand;
    /**
     * Written on the worker thread and read by handleResult on the caller's thread, hence
     * volatile.
     */
    private volatile Throwable failure;
    
    BackgroundTask(final Task task, final String okLabel) {
        super("BgTask", AppController.getInstance()
        .getMainContext());
        this.task = task;
        // Without a label no positive command exists and positiveCommand stays null.
        if (okLabel != null)
        positiveCommand = new Command(okLabel, Command.ITEM, 1);
    }
    
    public final void commandAction(final Command c, final Displayable s) {
        AppController.getInstance().getGaugeHandler().startTimer();
        synchronized (this) {
            // a user command cancels the task unless it has already failed
            if (failure == null) {
                task.cancel();
            }
            setResult(c);
        }
    }
    
    private synchronized void setResult(final Command c) {
        done = true;
        result = c;
        notifyAll();
    }
    
    protected final Command runWithDialog(final Displayable dialog,
    final Command negativeCommand) {
        AppController.getInstance().setScreen(dialog);
        final Command chosen;
        synchronized (this) {
            done = false;
            result = null;
            this.negativeCommand = negativeCommand;
            dialog.setCommandListener(this);
            // start is called while holding the lock, so a worker calling setResult blocks until
            // wait releases the monitor, and its result cannot be lost before done is reset.
            start();
            try {
                while (!done) {
                    // The timeout only re-checks done; the loop keeps waiting until setResult
                    // runs.
                    wait(120000L);
                }
            } catch (final InterruptedException e) {
                // An interrupt cancels the task and turns into AppException5 for the caller.
                task.cancel();
                throw new AppException5(e.getMessage());
            }
            // Detaching the listener keeps later commands on the dialog from reaching this task.
            dialog.setCommandListener(null);
            chosen = result;
        }
        return chosen;
    }
    // only do long-running task here. must then
    // ensure synchronized access.
    public final boolean performTask() {
        failure = null;
        boolean success = true;
        try {
            // A false answer from the task counts as cancellation; a thrown error leaves success
            // true and is recorded in failure instead.
            if (!task.isAvailable()) success = false;
        } catch (final Throwable t) {
            failure = t;
        }
        // !success means cancelled
        setResult(success ? null : negativeCommand);
        return false;
    }
    public final boolean execute() {
        return handleCommand(CommandDialog.cancelCommand,
        positiveCommand);
    }
    public final boolean executeQuietly() {
        return handleCommand(CommandDialog.okCommand,
        positiveCommand);
    }
    protected abstract boolean handleCommand(Command oldCommand,
    Command newPositiveCommand);
    /**
     * Returns true only when no failure occurred and the task ended without any command; every
     * other outcome returns false.
     */
    protected final boolean handleResult(final Command oldCommand,
    final Command newPositiveCommand) {
        // a failure on the worker thread is shown to the user
        final Throwable t = failure;
        if (t != null) {
            if (t instanceof AppException2) {
                ((AppException2) t).display();
            } else {
                MessageDialog.showException("", t);
            }
            return false;
        } else if (null == oldCommand) {
            // task finished without a user command
        } else {
            if (oldCommand == newPositiveCommand) {
                return false;
            } else {
                // cancelled records whether the received command was the stored positive command.
                cancelled = oldCommand == positiveCommand;
                return false;
            }
        }
        return true;
    }
    public final boolean wasCancelled() {
        return cancelled;
    }
    public static BackgroundTask createTask(final String titleId,
    final Task task, final String okLabel) {
        return new CommandForm(titleId, task, okLabel);
    }
    public static boolean runTask(final String title,
    final Task task, final String backLabel) {
        final BackgroundTask exe = createTask(title, task, backLabel);
        return exe.execute();
    }
    public static boolean runTaskById(final int id,
    final Task task, final String backLabel) {
        return runTask(StringTable.getString(id), task, backLabel);
    }
    public static boolean runTaskSimple(final String title,
    final Task task) {
        return runTask(title, task, null);
    }
    public static boolean runTaskByIdSimple(final int id,
    final Task task) {
        return runTaskById(id, task, null);
    }
}
